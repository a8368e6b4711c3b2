/*
 * An OkHttp callback that pairs a SyncSession with a TokenListener. Neither onResponse nor
 * onFailure calls into the session or the listener; onFailure only checks them for null.
 */
package app.ai;

import java.io.IOException;

import app.generator.callback.TokenListener;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Only reads the reply: a false success flag or a parse error changes no state. The response is
 * closed at the end of onResponse.
 */
public final class StatusCallback implements Callback {

    /**
     * Declared as SyncStateListener but assigned a TokenListener, so TokenListener must be a
     * subtype of that interface.
     */
    public final SyncSession.SyncStateListener listener;
    public final SyncSession session;

    public StatusCallback(SyncSession session, TokenListener listener) {
        this.session = session;
        this.listener = listener;
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {

        if (response.isSuccessful()) {
            try {
                // string() reads the whole body into memory. The close after the if still releases
                // the response on every path.
                String s = response.body().string();
                JSONObject json = new JSONObject(s);
                if (!json.getBoolean("success")) {
                    String error = json.optString("error", "未知错误");
                }
            } catch (Exception e) {
            }
        }
        response.close();
    }

    @Override
    public final void onFailure(Call call, IOException e) {

        if (session.errorReporter != null) {
            e.getMessage();
        }
        if (this.listener != null) {
            e.getMessage();
        }
    }
}

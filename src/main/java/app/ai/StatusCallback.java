package app.ai;

import java.io.IOException;

import app.generator.callback.TokenListener;

import n5.x_2;

import org.json.JSONObject;

/**
 * Only reads the reply: a false success flag or a parse error changes no state. The response is
 * closed at the end of b.
 */
public final class StatusCallback implements n5.e_2 {

    public final SyncSession.SyncStateListener listener;
    public final SyncSession session;

    public StatusCallback(SyncSession session, TokenListener listener) {
        this.session = session;
        this.listener = listener;
    }

    @Override
    public final void b(r5.e_2 call, x_2 response) {

        if (response.s()) {
            try {
                String s = response.g.u();
                JSONObject json = new JSONObject(s);
                if (!json.getBoolean("success")) {
                    String error = json.optString("error", "未知错误");
                }
            } catch (Exception e) {
                String s = e.getMessage();
            }
        }
        response.close();
    }

    /**
     * Network failures reach neither the error reporter nor the listener, which are only
     * null-checked here.
     */
    @Override
    public final void c(r5.e_2 call, IOException e) {

        String s = e.getMessage();
        if (session.errorReporter != null) {
            e.getMessage();
        }
        if (this.listener != null) {
            e.getMessage();
        }
    }
}

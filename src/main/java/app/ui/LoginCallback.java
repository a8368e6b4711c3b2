/*
 * Passes OkHttp login results to the login activity's UI thread: a response becomes a
 * LoginResultTask with its body text, and a transport failure becomes a NetworkErrorRunnable with
 * the exception.
 */
package app.ui;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import com.welvalia.generator.LoginActivity;

import java.io.IOException;

public final class LoginCallback implements Callback {
    public final LoginActivity activity;

    public LoginCallback(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override // okhttp3.Callback
    public final void onResponse(Call httpCall, Response httpResponse) throws IOException {
        // The body is read here, off the UI thread, because string() does blocking I/O; a missing
        // body gives null.
        String body = httpResponse.body() != null ? httpResponse.body().string() : null;
        this.activity.runOnUiThread(new LoginResultTask(this, httpResponse, body));
    }

    @Override // okhttp3.Callback
    public final void onFailure(Call httpCall, IOException iOException) {
        this.activity.runOnUiThread(new NetworkErrorRunnable(this, iOException));
    }
}

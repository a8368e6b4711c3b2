package app.ui;

import app.net.HttpCall;
import app.net.HttpResponse;
import app.net.ResponseCallback;
import com.welvalia.generator.LoginActivity;

import java.io.IOException;

public final class LoginCallback implements ResponseCallback {
    public final LoginActivity activity;

    public LoginCallback(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    /**
     * Both success and failure are handed to the activity with runOnUiThread, so LoginResultTask
     * and NetworkErrorRunnable run on the UI thread, not the calling thread.
     */
    @Override // app.net.ResponseCallback
    public final void onResponse(HttpCall httpCall, HttpResponse httpResponse) {
        this.activity.runOnUiThread(new LoginResultTask(this, httpResponse));
    }

    @Override // app.net.ResponseCallback
    public final void onFailure(HttpCall httpCall, IOException iOException) {
        this.activity.runOnUiThread(new NetworkErrorRunnable(this, iOException));
    }
}

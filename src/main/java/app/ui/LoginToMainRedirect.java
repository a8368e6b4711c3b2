/*
 * Runnable that opens MainActivity from LoginActivity and then finishes the login screen, so
 * pressing back on the main screen does not return to login.
 */
package app.ui;

import android.content.Intent;

import com.welvalia.generator.LoginActivity;
import com.welvalia.generator.MainActivity;

public final class LoginToMainRedirect implements Runnable {
    public final LoginActivity activity;

    public LoginToMainRedirect(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}

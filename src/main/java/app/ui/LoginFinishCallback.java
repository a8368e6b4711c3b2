/*
 * Dialog action that closes LoginActivity when the user confirms, by calling finish on the held
 * activity.
 */
package app.ui;

import app.ui2.DialogUtils.DialogAction;

import com.welvalia.generator.LoginActivity;

public final class LoginFinishCallback implements DialogAction {
    public final LoginActivity activity;

    public LoginFinishCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConfirm() {
        activity.finish();
    }
}

/*
 * Text watcher for LoginActivity fields that asks LoginActivity.updateLoginButton to recompute the
 * login button after every edit; the before- and on-change hooks deliberately do nothing.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.welvalia.generator.LoginActivity;

public final class LoginTextWatcher implements TextWatcher {
    public final LoginActivity activity;

    public LoginTextWatcher(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        LoginActivity.updateLoginButton(activity);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}
}

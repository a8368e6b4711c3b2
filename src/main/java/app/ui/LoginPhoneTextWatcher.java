/*
 * Watches the phone field on LoginActivity. After each edit it enables the get-code button only
 * when the trimmed number passes PhoneValidator and no countdown is running, then refreshes the
 * login button.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import app.ui2.PhoneValidator;

import com.welvalia.generator.LoginActivity;

public final class LoginPhoneTextWatcher implements TextWatcher {
    public final LoginActivity activity;

    public LoginPhoneTextWatcher(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        String text = s.toString().trim();
        boolean isValid = PhoneValidator.isValidPhone(text);
        // A countdown counts as active only when the count is positive and its task exists, so
        // editing the number mid-countdown keeps the button disabled.
        boolean hasActiveCountdown = activity.countdown > 0 && activity.countdownTask != null;
        activity.getCodeButton.setEnabled(isValid && !hasActiveCountdown);
        LoginActivity.updateLoginButton(activity);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}
}

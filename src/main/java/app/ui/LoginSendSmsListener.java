/*
 * On a tap of the get-code button, plays a pulse animation and then checks, in order, the stored
 * device_blocked flag, the agreement checkbox and the phone format. It stops with a toast at the
 * first failure. When all pass, it disables the button, starts a 60-step countdown by posting a
 * CountdownRunnable to the activity's handler, and posts {"phone": ...} to the SMS send endpoint,
 * with LoginCallback2 handling the reply.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.welvalia.generator.api.ApiClient;
import app.ui2.PhoneValidator;
import app.ui2.UserPrefs;

import com.welvalia.generator.LoginActivity;
import com.welvalia.generator.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginSendSmsListener implements View.OnClickListener {
    public final LoginActivity activity;

    public LoginSendSmsListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int defaultValue = LoginActivity.DEFAULT_VALUE;

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.button_pulse);
        v.startAnimation(animation);

        LoginActivity loginActivity = activity;

        UserPrefs userPrefs = UserPrefs.getInstance(loginActivity);
        // device_blocked defaults to false when it was never stored, so a fresh install is not
        // treated as blocked.
        boolean isDeviceBlocked = userPrefs.prefs.getBoolean("device_blocked", false);

        if (isDeviceBlocked) {
            loginActivity.showToast("设备已被限制，无法发送验证码");
        } else if (!loginActivity.agreementCheck.isChecked()) {
            loginActivity.showToast("请先阅读并同意《用户协议》和《隐私政策》");
        } else {
            String phone = loginActivity.phoneEdit.getText().toString().trim();
            boolean phoneValid = PhoneValidator.isValidPhone(phone);

            if (phoneValid) {
                // The button is turned off and the countdown started before the request goes out,
                // so the button stays off while the request is in flight; countdownTask being set
                // is also what LoginPhoneTextWatcher checks.
                loginActivity.getCodeButton.setEnabled(false);
                loginActivity.countdown = 60;
                loginActivity.countdownTask = new CountdownRunnable(loginActivity);
                loginActivity.handler.post(loginActivity.countdownTask);

                try {
                    JSONObject json = new JSONObject();
                    json.put("phone", phone);

                    ApiClient.getInstance(loginActivity)
                            .post(
                                    "/api/v1/sms/send",
                                    json.toString(),
                                    new LoginCallback2(loginActivity)
                            );

                } catch (JSONException e) {
                    // If building the JSON fails, no request is sent and resetCountdown undoes the
                    // countdown started above.
                    loginActivity.showToast("请求参数错误");
                    loginActivity.resetCountdown();
                }

            } else {
                // For an invalid number the toast text comes from getPhoneError, and the button
                // and countdown are left as they were.
                loginActivity.showToast(PhoneValidator.getPhoneError(phone));
            }
        }
    }
}

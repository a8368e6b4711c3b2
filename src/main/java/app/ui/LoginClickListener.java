/*
 * Handles the login button: it plays a pulse animation, then checks conditions in order. Either
 * the first failing check's message is shown as a toast, or the trimmed phone and code are posted
 * as JSON to the SMS verify endpoint, with a LoginCallback handling the reply.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.welvalia.generator.LoginActivity;
import com.welvalia.generator.R;

import org.json.JSONException;
import org.json.JSONObject;

import com.welvalia.generator.api.ApiClient;
import app.ui2.PhoneValidator;
import app.ui2.UserPrefs;

public final class LoginClickListener implements View.OnClickListener {

    public final LoginActivity activity;

    public LoginClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Animation scaleAnim = AnimationUtils.loadAnimation(activity, R.anim.button_pulse);
        view.startAnimation(scaleAnim);
        String message;
        // Checks run in a fixed order: blocked-device flag, agreement checkbox, phone format, then
        // code length. Only the first problem found is reported.
        if (UserPrefs.getInstance(activity).prefs.getBoolean("device_blocked", false)) {
            message = "设备已被限制，无法登录";
        } else if (!activity.agreementCheck.isChecked()) {
            message = "请先阅读并同意《用户协议》和《隐私政策》";
        } else {
            String phone = activity.phoneEdit.getText().toString().trim();
            String code = activity.codeEdit.getText().toString().trim();
            if (PhoneValidator.isValidPhone(phone)) {
                // A code shorter than four characters after trimming is rejected locally, and no
                // request is sent.
                if (code.isEmpty() || code.length() < 4) {
                    message = "请输入正确的验证码";
                } else {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("phone", phone);
                        body.put("code", code);
                        ApiClient.getInstance(activity).post("/api/v1/sms/verify", body.toString(),
                                new LoginCallback(activity));
                        // Returns so that no toast follows, because LoginCallback handles the
                        // server's reply.
                        return;
                    } catch (JSONException e) {
                        // JSONObject.put throws JSONException, which is reported as a
                        // request-parameter error toast instead of the shared message path.
                        activity.showToast("请求参数错误");
                        return;
                    }
                }
            } else {
                message = PhoneValidator.getPhoneError(phone);
            }
        }
        activity.showToast(message);
    }
}

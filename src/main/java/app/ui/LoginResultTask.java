/*
 * Runs on the UI thread once a login request finishes and reads the response body as JSON. When
 * the HTTP status is successful and the JSON reports success, it stores the token, user id and
 * entered phone in preferences and in ApiClient, shows a toast and posts a redirect one second
 * later. Any other outcome shows the code-error alert. Any exception, such as unparsable JSON or a
 * missing key, shows the system-error alert instead.
 */
package app.ui;

import com.welvalia.generator.api.ApiClient;
import okhttp3.Response;
import app.ui2.DialogUtils;
import app.ui2.UserPrefs;

import com.welvalia.generator.LoginActivity;

import org.json.JSONObject;

/**
 * Handles the login response on the UI thread.
 */
public final class LoginResultTask implements Runnable {

    public final LoginCallback owner;
    public final Response response;
    public final String body;

    public LoginResultTask(LoginCallback owner, Response response, String body) {
        this.owner = owner;
        this.response = response;
        this.body = body;
    }

    @Override
    public final void run() {
        try {
            // A null response or a non-2xx status skips parsing and falls through to the
            // code-error alert.
            boolean success = (response != null && response.isSuccessful());

            if (success) {
                JSONObject json = new JSONObject(body);
                // getBoolean throws when the key is absent, which lands in the catch block.
                boolean loginSuccess = json.getBoolean("success");

                if (loginSuccess) {
                    String token = json.getString("token");
                    long userId = json.getLong("userId");

                    // Save login state
                    String phone = owner.activity.phoneEdit.getText().toString().trim();
                    // The phone comes from the edit field at the moment this task runs.
                    UserPrefs.getInstance(owner.activity).prefs.edit().putString("auth_token", token)
                            .putLong("user_id", userId).putString("phone", phone)
                            .putString("last_login_phone", phone).apply();

                    // Also save to ApiClient
                    ApiClient.getInstance(owner.activity).saveToken(token);

                    boolean isNewUser = json.getBoolean("isNewUser");

                    // Show success message
                    owner.activity.showToast("登录成功" + (isNewUser ? "（新用户）" : ""));

                    // Redirect to main page
                    LoginActivity activity = owner.activity;
                    // The 1000 ms delay lets the toast show before the redirect.
                    activity.handler.postDelayed(new LoginToMainRedirect(activity), 1000);
                    // Returning here keeps the success path from reaching the failure alert below.
                    return;
                }
            }

            // Login failed
            DialogUtils.showDangerAlert(owner.activity, "登录失败", "验证码错误，请重新输入", "确定", null);
        } catch (Exception e) {
            DialogUtils.showDangerAlert(owner.activity, "登录失败", "系统错误，请稍后重试", "确定", null);
        }
    }
}

/*
 * Interprets the verification-code response on the UI thread: a successful status with success
 * true confirms the send and updates the login button, and every other outcome shows an error
 * toast and resets the countdown.
 */
package app.ui;

import com.welvalia.generator.LoginActivity;

import org.json.JSONObject;

/**
 * 短信发送结果处理任务
 */
public final class SmsSendResultRunnable implements Runnable {
    public final LoginCallback2 owner;
    public final okhttp3.Response response;
    public final String body;
    public final int code;
    
    public SmsSendResultRunnable(LoginCallback2 owner, okhttp3.Response response, String body, int code) {
        this.owner = owner;
        this.response = response;
        this.body = body;
        this.code = code;
    }
    
    @Override
    public void run() {
        LoginActivity activity = owner.activity;
        try {
            if (response != null && response.isSuccessful()) {
                JSONObject json = new JSONObject(body);
                // getBoolean throws when success is missing or not a boolean, and the outer catch
                // turns that into a failure toast with a countdown reset.
                if (json.getBoolean("success")) {
                    activity.showToast("验证码已发送至您的手机");
                    activity.agreed = true;
                    LoginActivity.updateLoginButton(activity);
                } else {
                    String error = json.optString("error", "未知错误");
                    activity.showToast("验证码发送失败: " + error);
                    activity.resetCountdown();
                }
            } else {
                String message = "验证码发送失败";
                // A known server error code in the body chooses the message; a body that is not
                // JSON is ignored, and the status code decides instead.
                if (!body.isEmpty()) {
                    try {
                        JSONObject errorJson = new JSONObject(body);
                        String errorCode = errorJson.optString("error", "");
                        if (errorCode.equals("SMS_SEND_LIMIT_EXCEEDED")) {
                            message = "发送验证码次数过多，请稍后重试";
                        } else if (errorCode.equals("SMS_SEND_TOO_FREQUENT")) {
                            message = "发送频率过快，请稍后重试";
                        }
                    } catch (Exception ignored) {}
                }
                // The status code is only consulted when the body gave no known code; for example,
                // status 429 with body error SMS_SEND_TOO_FREQUENT shows the too-frequent message,
                // while an empty body with status 503 shows 验证码发送失败(503).
                if (message.equals("验证码发送失败")) {
                    if (code == 429) {
                        message = "发送验证码次数过多，请稍后重试";
                    } else if (code == 401) {
                        message = "认证失败,请检查服务器配置";
                    } else if (code == 500) {
                        message = "服务器忙,请稍后再试";
                    } else {
                        message = "验证码发送失败(" + code + ")";
                    }
                }
                activity.showToast(message);
                activity.resetCountdown();
            }
        } catch (Exception e) {
            activity.showToast("验证码发送失败: " + e.getMessage());
            activity.resetCountdown();
        }
    }
}

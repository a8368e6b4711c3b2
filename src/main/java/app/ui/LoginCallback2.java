/*
 * Receives the result of the verification-code request on OkHttp's callback thread and posts the
 * handling to the UI thread: a response goes to SmsSendResultRunnable with its body and status
 * already read, and a failure goes to NetworkErrorRunnable2.
 */
package app.ui;

import com.welvalia.generator.LoginActivity;

import java.io.IOException;

/**
 * 登录验证码回调
 */
public final class LoginCallback2 implements okhttp3.Callback {
    public final LoginActivity activity;
    
    public LoginCallback2(LoginActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
        String body = (response.body() != null) ? response.body().string() : "";
        int code = response.code();
        activity.runOnUiThread(new SmsSendResultRunnable(this, response, body, code));
    }
    
    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        activity.runOnUiThread(new NetworkErrorRunnable2(this, e));
    }
}

package app.ui;

import com.welvalia.generator.LoginActivity;

import java.io.IOException;

/**
 * 登录验证码回调
 */
public final class LoginCallback2 implements n5.e_2 {
    public final LoginActivity activity;
    
    public LoginCallback2(LoginActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void b(r5.e_2 call, n5.x_2 response) throws IOException {
        // The body is read here, before the hop to the UI thread, and becomes an empty string when
        // that field is null, so the runnable never receives a null body.
        String body = (response.g != null) ? response.g.u() : "";
        int code = response.d;
        activity.runOnUiThread(new SmsSendResultRunnable(this, response, body, code));
    }
    
    @Override
    public void c(r5.e_2 call, IOException e) {
        // Every IOException goes to the shared network-error mapping.
        activity.runOnUiThread(new NetworkErrorRunnable2(this, e));
    }
}

/*
 * Drives the verification-code button's countdown: each run shows the remaining seconds,
 * decrements the activity's counter and reposts itself one second later until the counter reaches
 * zero.
 */
package app.ui;

import com.welvalia.generator.LoginActivity;

/**
 * 倒计时任务
 */
public final class CountdownRunnable implements Runnable {
    public final LoginActivity activity;
    
    public CountdownRunnable(LoginActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        if (activity.countdown > 0) {
            activity.getCodeButton.setText(activity.countdown + "s");
            activity.countdown--;
            activity.handler.postDelayed(this, 1000);
        } else {
            activity.getCodeButton.setText("获取验证码");
            activity.getCodeButton.setEnabled(true);
        }
    }
}

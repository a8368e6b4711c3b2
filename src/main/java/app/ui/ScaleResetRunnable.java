/*
 * Restores a view pressed down to 0.95 by the WeChat option listener to full scale over 100 ms.
 */
package app.ui;

import android.view.View;

/**
 * 恢复缩放动画任务
 */
public final class ScaleResetRunnable implements Runnable {
    public final View view;

    public ScaleResetRunnable(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
    }
}

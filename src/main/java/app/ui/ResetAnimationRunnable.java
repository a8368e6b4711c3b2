/*
 * Second step of the input shake: moves the view to +15 over 50 ms, then hands off to
 * DialogClickListener.ShakeRunnable for the next step.
 */
package app.ui;

import android.view.View;

/**
 * 抖动动画任务
 */
public final class ResetAnimationRunnable implements Runnable {
    public final View view;
    
    public ResetAnimationRunnable(View view) {
        this.view = view;
    }
    
    @Override
    public void run() {
        view.animate().translationX(15).setDuration(50)
                .withEndAction(new DialogClickListener.ShakeRunnable(view)).start();
    }
}

/*
 * Gives a view press feedback: it shrinks to 95% on touch down and animates back to full size on
 * up or cancel, over 100 ms each time.
 */
package app.ui2;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * 缩放触摸监听器
 */
public final class ScaleTouchListener implements View.OnTouchListener {
    // 所有取值下的行为相同
    public final int variant;

    public ScaleTouchListener(int variant) {
        this.variant = variant;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float scale = 1.0f;
        ViewPropertyAnimator animator;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scale = 0.95f;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                break;
            default:
                return false;
        }
        animator = v.animate();
        animator.scaleX(scale).scaleY(scale).setDuration(100).start();
        // Returning false leaves the event unconsumed, so the view's own touch and click handling
        // still runs.
        return false;
    }
}

/*
 * Scrolls the preview of GenerateFragment to its end by scrolling to the height of the scroll
 * view's first child.
 */
package app.backup;

import android.view.View;

public final class ScrollToBottomTask implements Runnable {
    public final GenerateFragment fragment;

    public ScrollToBottomTask(GenerateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // scrollView must already be bound; an empty scroll view has no child and keeps its
        // position.
        View child = fragment.scrollView.getChildAt(0);
        if (child != null) {
            fragment.scrollView.scrollTo(0, child.getHeight());
        }
    }
}

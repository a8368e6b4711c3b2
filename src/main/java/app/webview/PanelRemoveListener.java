/*
 * Waits for a panel's animation to end, then removes the panel view from the container. It
 * releases the panel's tag in the container's tagRegistry and clears the animating flag.
 */
package app.webview;

import android.view.animation.Animation;

public final class PanelRemoveListener extends OverlayContainer.BaseAnimationListener {
    public final OverlayContainer container;
    public final OverlayPanel panel;
    public final String tag;

    public PanelRemoveListener(OverlayContainer container, OverlayPanel panel, String tag) {
        this.container = container;
        this.panel = panel;
        this.tag = tag;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        this.container.removeView(this.panel);
        // Releases the tag only after the view is gone, and clears the flag last.
        this.container.tagRegistry.release(this.tag);
        this.container.animating = false;
    }
}

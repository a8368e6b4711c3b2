/*
 * Waits for a panel's animation to end, then hides the panel and clears the container's animating
 * flag. The flag therefore stays set for the whole animation.
 */
package app.webview;

import android.view.animation.Animation;

public final class PanelHideListener extends OverlayContainer.BaseAnimationListener {
    public final OverlayContainer container;
    public final OverlayPanel panel;

    public PanelHideListener(OverlayContainer container, OverlayPanel panel) {
        this.container = container;
        this.panel = panel;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        this.panel.hide();
        this.container.animating = false;
    }
}

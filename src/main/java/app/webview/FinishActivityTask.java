/*
 * Runnable that calls finish() on the owning OverlayContainer's activity whenever it runs.
 */
package app.webview;

public final class FinishActivityTask implements Runnable {
    public final OverlayContainer owner;

    public FinishActivityTask(OverlayContainer container) {
        this.owner = container;
    }

    @Override
    public final void run() {
        this.owner.activity.finish();
    }
}

/*
 * Posts a generation error to the main screen: the outline result's message is shown in the
 * progress area behind a warning sign, and generating mode is switched off. Both kinds take the
 * same path, so kind does not change the outcome.
 */
package app.ui;

import app.ui2.OutlineLoader;

import com.welvalia.generator.MainActivity;

public final class ActivityErrorRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final OutlineLoader.OutlineResult state;

    public ActivityErrorRunnable(MainActivity mainActivity, OutlineLoader.OutlineResult outlineResult, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.state = outlineResult;
    }

    /**
     * Progress text is set before generating is cleared; the message is appended as is, so a null
     * message reads as the text null.
     */
    private static void showError(MainActivity activity, OutlineLoader.OutlineResult state) {
        boolean z = MainActivity.debugMode;
        activity.showProgress("\u26a0\ufe0f " + state.message);
        activity.setGenerating(false);
    }

    private static void updateState(MainActivity activity, OutlineLoader.OutlineResult state) {
        boolean z = MainActivity.debugMode;
        activity.showProgress("\u26a0\ufe0f " + state.message);
        activity.setGenerating(false);
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                showError(this.activity, this.state);
                return;
            default:
                updateState(this.activity, this.state);
                return;
        }
    }
}

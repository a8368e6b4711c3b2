/*
 * Confirm action for a dialog on the main screen. Mode 2 writes the next three chapters. Any other
 * mode turns off automatic continuation and tells the user to carry on manually from the
 * workbench.
 */
package app.ui;

import com.welvalia.generator.MainActivity;

import app.ui2.DialogUtils;

public final class MainModeCallback implements DialogUtils.DialogAction {
    public final int mode;
    public final MainActivity activity;

    public MainModeCallback(MainActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void onConfirm() {
        switch (mode) {
            case 2:
                activity.generateChapters(3);
                return;
            default:
                this.activity.autoContinue = false;
                this.activity.showToast("已退出一键智写模式，您可以在工作台手动进行操作。");
        }
    }
}

/*
 * Confirm action for a chapter-range dialog; the mode is the last constructor argument. Mode 0
 * writes content for chapters fromChapter through toChapter. Any other mode shows the range in a
 * toast and starts outline generation with the fixed argument 3.
 */
package app.ui;

import com.welvalia.generator.MainActivity;

import app.ui2.DialogUtils;

public final class OutlinePlanCallback implements DialogUtils.DialogAction {
    public final int mode;
    public final MainActivity activity;
    public final int fromChapter;
    public final int toChapter;

    public OutlinePlanCallback(MainActivity mainActivity, int i, int i2, int i3) {
        this.mode = i3;
        this.activity = mainActivity;
        this.fromChapter = i;
        this.toChapter = i2;
    }

    @Override
    public final void onConfirm() {
        switch (mode) {
            case 0:
                this.activity.generateChapterContent(this.fromChapter, this.toChapter);
                return;
            default:
                int i = this.fromChapter;
                int i2 = this.toChapter;
                activity.showToast("🚀 魔法继续：正在规划 " + i + "-" + i2 + " 章大纲");
                activity.startOutlineGeneration(3);
        }
    }
}

/*
 * Dialog confirm action that passes the chosen chapter range start..end to the activity. Kind 0
 * asks it to confirm outline generation, and any other kind generates the outline directly.
 */
package app.ui;

import com.welvalia.generator.MainActivity;

import app.ui2.DialogUtils;

/**
 * 对话框确认回调：按 kind 对 start-end 章节范围执行大纲操作
 */
public final class MainActivityCallback implements DialogUtils.DialogAction {

    public final int kind;

    public final MainActivity activity;
    public final int start;
    public final int end;

    public MainActivityCallback(MainActivity activity, int start, int end, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.start = start;
        this.end = end;
    }

    @Override
    public void onConfirm() {
        switch (kind) {
            case 0: {
            // The count is inclusive, so start 4 and end 6 pass 3.
            activity.confirmOutlineGeneration(start, end, end - start + 1);
                return;
            }
            default: {
            activity.generateOutline(start, end);
                return;
            }
        }
    }
}

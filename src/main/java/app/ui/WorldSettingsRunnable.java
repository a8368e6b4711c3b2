/*
 * Runs a step-completion prompt on the main screen: kind 1 announces the finished world settings
 * and offers the plot-skeleton step, while every other kind shows the outline-ready dialog.
 */
package app.ui;

import app.ui2.DialogUtils;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;

public final class WorldSettingsRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public WorldSettingsRunnable(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    private static void onWorldGenerated(MainActivity activity) {
        // Skips the dialog when the activity is finishing or destroyed, since showing one there
        // would fail.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Confirming runs MainActionCallback with kind 0.
        DialogUtils.showConfirmWithIcon(activity, "✨ 世界设定生成完成", "您的世界设定已成功构建！接下来，建议继续第 2 步：构建剧情骨架，AI 将协助您规划小说大纲和各章要点（默认生成 3 章）。", "开始构建骨架", "稍后再说", new MainActionCallback(activity, 0), null, R.drawable.ic_text);
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                onWorldGenerated(this.activity);
                return;
            default:
                MainActivity.showOutlineReadyDialog(this.activity);
                return;
        }
    }
}

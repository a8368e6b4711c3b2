/*
 * UI-thread task picked by kind. Kind 0 reports a finished outline batch and schedules the next
 * step. Kind 1 sets the chapter range from index and the activity's selected index. Any other kind
 * offers to continue with the next three chapters.
 */
package app.ui;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;

import app.ui2.DialogUtils;

/**
 * MainActivity 的 UI 任务：大纲完成提示、章节范围设置、阶段完成对话框
 * 
 */
public final class MainActivityRunnable implements Runnable {

    public final int kind;

    public final MainActivity activity;
    public final int index;
    public MainActivityRunnable(MainActivity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
            activity.showProgress(String.format("✅ 大纲生成完成!\n📝 已生成: 第%d-%d章 (共%d章)", 
                activity.batchStart, activity.batchSize, index));
            activity.setGenerating(false);
            activity.showToast("大纲已保存");
            // When autoContinue is set, MainUiUpdater runs after 1000 ms; otherwise
            // WorldSettingsRunnable runs after 500 ms.
            if (activity.autoContinue) {
                activity.handler.postDelayed(new MainUiUpdater(activity, 4), 1000);
            } else {
                activity.handler.postDelayed(new WorldSettingsRunnable(activity, 2), 500);
            }
                return;
            }
            case 1: {
            activity.setChapterRange(index, activity.selectedIndex);
                return;
            }
            default: {
            // No dialog is shown once the activity is finishing or destroyed.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                int nextStart = index + 1; // 本轮 3 章结束于 index，下一阶段从 index+1
                // For index 6, the next stage covers chapters 7 to 9.
                int nextEnd = index + 3;
                    // Confirming starts outline planning for that range with OutlinePlanCallback
                    // kind 1. Declining hands control to MainModeCallback with kind 3.
                    DialogUtils.showConfirmWithIcon(activity, 
                    "🎉 阶段性自动写作完成",
                    "本轮 3 章节的内容已全部生成并保存！\n\n" +
                    "当前进度：第 " + index + " 章\n" +
                    "系统可以继续为您自动规划下一阶段（" + nextStart + "-" + nextEnd + " 章）的大纲并撰写正文。\n\n" +
                    "是否继续一键智写？",
                    "继续写作",
                    "休息一下",
                    new OutlinePlanCallback(activity, nextStart, nextEnd, 1),
                    new MainModeCallback(activity, 3),
                    R.drawable.ic_generate
                );
            }
                return;
            }
        }
    }
}

/*
 * Runs a confirmed dialog action on the main activity, chosen by an integer code.
 */
package app.ui;

import com.welvalia.generator.MainActivity;

import app.ui2.DialogUtils;

/**
 * 主活动操作回调
 */
public final class MainActionCallback implements DialogUtils.DialogAction {
    public final int action;
    public final MainActivity activity;
    
    public MainActionCallback(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
    
    @Override
    public void onConfirm() {
        switch (action) {
            case 0:
                // Code 0 starts outline generation with argument 3; every other code falls to the
                // default branch, which re-creates a novel from the last message with a null
                // second argument.
                activity.startOutlineGeneration(3);
                return;
            default:
                // 存在待处理输入时重新处理
                String pending = activity.lastMessage;
                if (pending != null && !pending.isEmpty()) {
                    activity.createNovel(activity.lastMessage, null);
                }
                return;
        }
    }
}

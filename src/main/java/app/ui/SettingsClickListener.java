/*
 * Click handler for the settings page. Kind 0 closes it, kind 1 runs an update check, and any
 * other kind asks for confirmation before account deletion.
 */
package app.ui;

import android.view.View;

import com.welvalia.generator.SettingsActivity;

import app.ui2.DialogUtils;
import app.ui2.UpdateManager;
import listener.LogoutConfirmListener;

/**
 * 设置页面点击监听器
 * 关闭设置界面、检查更新或确认注销账号
 * 
 */
public final class SettingsClickListener implements View.OnClickListener {

    public final SettingsActivity activity;

    public final int kind;
    public SettingsClickListener(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
            activity.finish();
                return;
            }
            case 1: {
            UpdateManager.getInstance(activity).checkUpdate(activity, true);
                return;
            }
            default: {
            // The listener passed is LogoutConfirmListener with kind 2, bound to this activity,
            // and it acts on the user's confirmation.
            DialogUtils.showConfirm(activity,
                "⚠️ 注销账号确认",
                "您确定要注销此账号吗？\n\n注销后，您的个人信息、创作的小说及云备份数据将在 7 天后被永久清除且不可恢复。",
                "确认注销",
                "取消",
                new LogoutConfirmListener(2, activity));
                return;
            }
        }
    }
}

/*
 * Handles two settings buttons: kind 0 asks the user to exempt the app from battery optimization,
 * and any other kind confirms logout. Each opens a confirm dialog whose positive action is a
 * separate callback object built with the settings activity.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.ui2.BatteryOptimizationAction;
import app.ui2.DialogUtils;

import com.welvalia.generator.R;
import com.welvalia.generator.SettingsActivity;

public final class SettingsClickListener2 implements View.OnClickListener {
    public final int kind;
    public final SettingsActivity activity;

    public SettingsClickListener2(SettingsActivity settingsActivity, int i) {
        this.kind = i;
        this.activity = settingsActivity;
    }

    private static void showBatteryOptimizationDialog(SettingsActivity activity, View view) {
        int i = SettingsActivity.SETTINGS_CONSTANT;
        // Confirming runs BatteryOptimizationAction with kind 0 on this activity.
        DialogUtils.showConfirm(activity, "🚀 后台运行优化", "为了保证在切换到其他应用时，AI创作不会因为系统省电策略而中断，建议您将本应用设为“不限制”后台运行。\n\n操作步骤：\n1. 点击下方按钮跳转\n2. 找到本应用\n3. 选择“不优化”或“无限制”", "去设置", "暂不设置", new BatteryOptimizationAction(activity, 0));
    }

    private static void confirmLogout(SettingsActivity activity, View it) {
        int i = SettingsActivity.SETTINGS_CONSTANT;
        // The press animation plays on the tapped view before the logout dialog opens; the battery
        // branch has no animation.
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.button_press);
        it.startAnimation(anim);
        // Confirming hands off to DialogCallback with kind 1 for the logout itself.
        DialogUtils.showConfirm(activity, "🚪 确认退出登录", "确定要退出当前账号吗？\n\n您将返回到登录页面。", "退出登录", "取消", new DialogCallback(1, activity));
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                showBatteryOptimizationDialog(this.activity, view);
                return;
            default:
                confirmLogout(this.activity, view);
                return;
        }
    }
}

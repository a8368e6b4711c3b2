/*
 * Groups two dialog button listeners: one closes the recharge dialog with its animation, and the
 * other records privacy-policy consent on the splash screen and lets startup continue.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.welvalia.generator.MemberRechargeActivity;
import com.welvalia.generator.SplashActivity;

import app.ui2.UserPrefs;

/**
 * 隐私协议弹窗点击监听器
 */
public interface PrivacyDialogClickListener {

    /** 充值弹窗关闭点击监听器 */
    static final class DialogRechargeClickListener implements View.OnClickListener {
        public final MemberRechargeActivity activity;
        public final Dialog dialog;

        public DialogRechargeClickListener(MemberRechargeActivity activity, Dialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            MemberRechargeActivity.dismissDialogAnimated(dialog);
        }
    }

    /** 隐私协议弹窗点击监听器 */
    static final class PrivacyDialogClickListener2 implements View.OnClickListener {
        public final SplashActivity activity;
        public final Dialog dialog;

        public PrivacyDialogClickListener2(SplashActivity activity, Dialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // The consent flag is written with apply(), which updates the in-memory preferences at
            // once and writes to disk in the background; then the dialog is closed and the splash
            // activity's skip countdown starts.
            UserPrefs.getInstance(activity).prefs.edit().putBoolean("privacy_agreed", true).apply();
            dialog.dismiss();
            activity.startSkipCountdown();
        }
    }

}

/*
 * Click handler for agreement links on the about page. Kind 0 opens the user agreement from a
 * configurable URL, and any other kind opens the bundled membership agreement asset.
 */
package app.ui;

import android.view.View;

import com.welvalia.generator.AboutActivity;
import com.welvalia.generator.WebViewActivity;

import app.ui2.UserPrefs;
import androidx.activity.Helpers;

/**
 * 协议条款的点击监听器
 * 打开 WebView 加载带时间戳的用户协议页或本地会员协议页
 *
 */
public final class UserAgreementClickListener implements View.OnClickListener {

    public final AboutActivity activity;
    public final int kind;

    public UserAgreementClickListener(AboutActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            // The default branch is written first but still matches only kinds other than 0,
            // because the order of cases does not affect matching.
            default: {
                WebViewActivity.launch(activity, "会员协议", "file:///android_asset/membership_agreement.html");
                return;
            }
            case 0: {
                // The URL comes from the user_agreement_url preference or its default. The current
                // time in milliseconds is appended after ?t=, so each open uses a distinct URL.
                WebViewActivity.launch(activity,
                    "用户协议",
                    Helpers.builder(UserPrefs.getInstance(activity).prefs
                            .getString("user_agreement_url", "https://app.example/html/user_agreement.html")).append("?t=")
                            .append(System.currentTimeMillis()).toString()
                );
                return;
            }
        }
    }
}

/*
 * Click handler for the about page. Kind 0 closes the activity, and any other kind opens the
 * privacy policy in WebViewActivity.
 */
package app.ui;

import android.view.View;

import com.welvalia.generator.AboutActivity;
import com.welvalia.generator.WebViewActivity;

import app.ui2.UserPrefs;
import androidx.activity.Helpers;

/**
 * 关于页点击监听器
 * 关闭页面，或打开 WebView 加载带时间戳的隐私政策 HTML 页
 *
 */
public final class PrivacyPolicyClickListener implements View.OnClickListener {

    public final AboutActivity activity;

    public final int kind;
    public PrivacyPolicyClickListener(AboutActivity activity, int kind) {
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
            default: {
            // The URL comes from the privacy_policy_url preference, with a built-in default. A ?t=
            // millisecond timestamp is appended, so each click requests a distinct URL, such as
            // ...privacy_policy.html?t=1234567890123.
            WebViewActivity.launch(activity,
                "隐私政策",
                Helpers.builder(UserPrefs.getInstance(activity).prefs
                        .getString("privacy_policy_url", "https://app.example/html/privacy_policy.html")).append("?t=")
                        .append(System.currentTimeMillis()).toString()
            );
                return;
            }
        }
    }
}

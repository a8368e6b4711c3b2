/*
 * Handles clicks on the profile screen's menu entries, with one listener per entry and the branch
 * chosen by the action code given at construction. Codes 0 and 1 open the membership recharge
 * screen when payments are enabled. Otherwise they show a one-button notice that purchasing is
 * closed during a free trial. Code 2 starts a customer-service connection through a WebView kept
 * on the fragment, and any other code opens the about screen.
 */
package app.backup;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.task.DispatchRunnable;
import app.ui2.DialogUtils;
import app.ui2.UserPrefs;

import com.welvalia.generator.AboutActivity;
import com.welvalia.generator.MemberRechargeActivity;
import com.welvalia.generator.R;

public final class MenuClickListener2 implements View.OnClickListener {
    /**
     * Picks the branch in onClick: 0, 1 and 2 have their own cases, and every other value falls
     * through to the about screen.
     */
    public final int action;
    public final ProfileFragment owner;

    public MenuClickListener2(ProfileFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        switch(this.action) {
            case 0:
                // Unlike code 1, this branch also plays the button-press animation on the clicked
                // view before it opens the recharge screen.
                if (UserPrefs.getInstance(this.owner.getContext()).isPaymentEnabled()) {
                    view.startAnimation(AnimationUtils.loadAnimation(this.owner.getContext(), R.anim.button_press));
                    Intent rechargeIntent = new Intent(this.owner.getActivity(), MemberRechargeActivity.class);
                    this.owner.startActivity(rechargeIntent);
                } else {
                    DialogUtils.showSingleButton(this.owner.getContext(), "上线庆典", "为庆祝 App 正式上线，目前处于限时免费体验阶段。我们已暂时关闭会员购买通道，所有用户均可直接体验核心功能。祝您创作愉快！", "我知道了", null, R.drawable.ic_member_recharge);
                }
                break;
            case 1:
                Intent intent;
                if (!UserPrefs.getInstance(this.owner.getContext()).isPaymentEnabled()) {
                    DialogUtils.showSingleButton(this.owner.getContext(), "上线庆典", "为庆祝 App 正式上线，目前处于限时免费体验阶段。我们已暂时关闭会员购买通道，所有用户均可直接体验核心功能。祝您创作愉快！", "我知道了", null, R.drawable.ic_member_recharge);
                } else {
                    intent = new Intent(this.owner.getActivity(), MemberRechargeActivity.class);
                    this.owner.startActivity(intent);
                }
                break;
            case 2:
                // Nothing happens when the fragment has no context, as is the case once it is
                // detached.
                if (this.owner.getContext() != null) {
                    // A loading dialog that is already showing is reused, so repeated taps do not
                    // stack dialogs; the fragment's dialog field holds the one on screen.
                    if (this.owner.dialog == null || !this.owner.dialog.isShowing()) {
                        this.owner.dialog = DialogUtils.showLoading(this.owner.getContext(), "正在连接客服...");
                    }

                    (new Handler(Looper.getMainLooper())).postDelayed(new androidx.activity.UiAction(17,this.owner), 5000L);
                    // The WebView is built only once per fragment, from the application context,
                    // and kept in owner.webView. Later taps reuse it with its clients already
                    // attached, and both delayed tasks go to the main looper.
                    if (this.owner.webView == null) {
                        this.owner.webView = new WebView(this.owner.getContext().getApplicationContext());
                        WebSettings settings = this.owner.webView.getSettings();
                        settings.setJavaScriptEnabled(true);
                        settings.setDomStorageEnabled(true);
                        settings.setMixedContentMode(0);

                        this.owner.webView.setWebViewClient(new WebNavigationClient(this.owner));
                        this.owner.webView.setWebChromeClient(new WebProgressClient(this.owner));
                    }

                    (new Handler(Looper.getMainLooper())).postDelayed(new DispatchRunnable(this.owner, 16,"https://work.weixin.qq.com/kfid/KF_ID_PLACEHOLDER"), 500L);
                }
                break;
            default:
                this.owner.startActivity(new Intent(this.owner.getActivity(), AboutActivity.class));
        }

    }
}

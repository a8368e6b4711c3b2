/*
 * Shows the profile screen. The member card and menu rows are bound, each row gets a
 * MenuClickListener or MenuClickListener2 with an index, and refreshMemberUi fills the card from
 * UserPrefs. onResume repeats that refresh from stored state and then requests fresh user status,
 * passing this fragment to ApiResponseCallback. onDestroy and dismissDialog release the public
 * webView and dialog fields, and openDeepLink hands non-web links to another app.
 */
package app.backup;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welvalia.generator.api.UserApiService;
import app.ui2.UserPrefs;

import com.welvalia.generator.R;

/**
 * 个人中心界面
 */
public class ProfileFragment extends Fragment {
    public static int stateFlag;

    public TextView titleView;
    public TextView descView;
    public Button actionButton;
    public LinearLayout personalInfoLayout;
    public LinearLayout rechargeLayout;
    public LinearLayout consumptionLayout;
    public LinearLayout contactLayout;
    public LinearLayout settingsLayout;
    public LinearLayout aboutLayout;
    public WebView webView;
    public Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        titleView = view.findViewById(R.id.tvMemberTitle);
        descView = view.findViewById(R.id.tvMemberDesc);
        actionButton = view.findViewById(R.id.btnOpenMember);
        personalInfoLayout = view.findViewById(R.id.layoutPersonalInfo);
        rechargeLayout = view.findViewById(R.id.layoutMemberRecharge);
        consumptionLayout = view.findViewById(R.id.layoutConsumptionRecord);
        contactLayout = view.findViewById(R.id.layoutContactService);
        settingsLayout = view.findViewById(R.id.layoutSettings);
        aboutLayout = view.findViewById(R.id.layoutAboutUs);

        // Runs only after the views are bound, since refreshMemberUi writes into them.
        refreshMemberUi();

        // The rows are split between two listener classes, and each class gets its own index
        // sequence: 0 to 3 for MenuClickListener2 and 0 to 2 for MenuClickListener.
        if (actionButton != null)
            actionButton.setOnClickListener(new MenuClickListener2(this, 0));

        if (personalInfoLayout != null)
            personalInfoLayout.setOnClickListener(new MenuClickListener(this, 0));

        if (rechargeLayout != null)
            rechargeLayout.setOnClickListener(new MenuClickListener2(this, 1));

        if (consumptionLayout != null)
            consumptionLayout.setOnClickListener(new MenuClickListener(this, 1));

        if (contactLayout != null)
            contactLayout.setOnClickListener(new MenuClickListener2(this, 2));

        if (settingsLayout != null)
            settingsLayout.setOnClickListener(new MenuClickListener(this, 2));

        if (aboutLayout != null)
            aboutLayout.setOnClickListener(new MenuClickListener2(this, 3));

        return view;
    }

    @Override
    public void onDestroy() {
        // The WebView is stopped and stripped before destroy; any exception is swallowed, and the
        // field is cleared either way.
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.getSettings().setJavaScriptEnabled(false);
                webView.clearHistory();
                webView.removeAllViews();
                webView.destroy();
            } catch (Exception e) {
                e.getMessage();
            }
            webView = null;
        }
        // Unlike dismissDialog, this clears the field only when the dialog was showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    /**
     * Used as a Toast duration, where 0 is the value of Toast.LENGTH_SHORT.
     */
    private static final int ZERO_1 = 0;

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing from stored prefs first puts texts on screen before the network status call
        // returns.
        refreshMemberUi();
        if (getContext() != null) {
            new UserApiService(getContext()).getUserStatus(new ApiResponseCallback(this));
        }
    }

    /**
     * The field is cleared even when dismiss throws, so later calls see no dialog.
     */
    public void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {

        }
        dialog = null;
    }

    /**
     * Does nothing while getContext() is null. Members always see the VIP texts whatever the
     * payment switch says; the other texts depend on that switch.
     */
    public void refreshMemberUi() {
        if (getContext() == null) {
            return;
        }
        UserPrefs prefs = UserPrefs.getInstance(getContext());
        prefs.prefs.getString("phone", null);
        boolean isMember = prefs.isMember();
        boolean paymentEnabled = (getContext() != null && UserPrefs.getInstance(getContext()).isPaymentEnabled());
        if (isMember) {
            if (titleView != null) {
                titleView.setText("VIP会员");
            }
            if (descView != null) {
                descView.setText("已开通会员");
            }
            if (actionButton != null) {
                actionButton.setText("续费");
            }
        } else {
            if (titleView != null) {
                titleView.setText(paymentEnabled ? "💎 会员尊享特权" : "💎 上线庆典特权");
            }
            if (descView != null) {
                descView.setText(paymentEnabled ? "升级解锁全部功能" : "限时免费开放使用");
            }
            if (actionButton != null) {
                actionButton.setText(paymentEnabled ? "立即开通" : "限时免费");
            }
        }
        // 根据付费功能开关控制UI元素的显隐
        if (getContext() != null) {
            // The payment switch hides the button and the recharge row for members too. For
            // example, a non-member with payment off gets the free-launch texts, including 限时免费 on
            // a button that is then hidden.
            boolean canPay = UserPrefs.getInstance(getContext()).isPaymentEnabled();

            if (actionButton != null) {
                actionButton.setVisibility(canPay ? View.VISIBLE : View.GONE);
            }

            if (rechargeLayout != null) {
                rechargeLayout.setVisibility(canPay ? View.VISIBLE : View.GONE);
            }
        }
    }

    // 非 http(s) 链接交给外部应用处理
    public static boolean openDeepLink(ProfileFragment fragment, String url) {
        // Returns true only if startActivity succeeded, and the dialog is closed on success too. A
        // null URL or an activity that cannot be started lands in the catch, which closes the
        // dialog, shows a short toast when a context exists and returns false.
        boolean ok = false;
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fragment.startActivity(intent);
            ok = true;
            fragment.dismissDialog();
        } catch (Exception e) {
            e.getMessage();
            fragment.dismissDialog();
            if (fragment.getContext() != null) {
                Toast.makeText(fragment.getContext(), "无法启动微信，请检查是否安装", ZERO_1).show();
            }
        }
        return ok;
    }

}

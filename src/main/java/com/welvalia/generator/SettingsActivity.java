/*
 * Settings screen that looks up its rows and buttons, gives each one a click listener tagged with
 * an int code, and shows two status values: whether the app is exempt from battery optimization,
 * and the installed version name. refreshBatteryStatus runs after setup in onCreate and again on
 * every onResume, so both values are read again whenever the screen comes back to the front. Any
 * view reference can be null if the layout lacks that id, and each use checks for that first.
 */
package com.welvalia.generator;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.Helpers;

import app.task.BaseActivity;
import app.ui.SettingsClickListener;
import app.ui.SettingsClickListener2;

/**
 * 设置 Activity（统一处理所有设置相关功能）
 * 包含：电池优化、版本信息、返回/登出、注销账号等
 */
public class SettingsActivity extends BaseActivity {
    public static final int SETTINGS_CONSTANT = 0;
    public LinearLayout backgroundOptimizationLayout;
    public TextView backgroundStatusText;
    public LinearLayout appUpdateLayout;
    public TextView versionText;
    public View backButton;
    public Button logoutButton;
    public LinearLayout accountDeletionLayout;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // initViews must run before setupClickListeners and refreshBatteryStatus, because both
        // read the fields it fills.
        initViews();
        setupClickListeners();
        refreshBatteryStatus();
    }

    private void initViews() {
        backgroundOptimizationLayout = findViewById(R.id.layoutBackgroundOptimization);
        backgroundStatusText = findViewById(R.id.tvBackgroundStatus);
        appUpdateLayout = findViewById(R.id.layoutAppUpdate);
        versionText = findViewById(R.id.tvVersion);
        backButton = findViewById(R.id.btnBack);
        logoutButton = findViewById(R.id.btnLogout);
        accountDeletionLayout = findViewById(R.id.layoutAccountDeletion);
    }

    private void setupClickListeners() {
        if (backButton != null) {
            // One listener class serves several views, and the second argument (0, 1 or 2) selects
            // which case it handles, so each code must stay matched to its view.
            backButton.setOnClickListener(new SettingsClickListener(this, 0));
        }
        if (backgroundOptimizationLayout != null) {
            backgroundOptimizationLayout.setOnClickListener(new SettingsClickListener2(this, 0));
        }
        if (appUpdateLayout != null) {
            appUpdateLayout.setOnClickListener(new SettingsClickListener(this, 1));
        }
        if (logoutButton != null) {
            logoutButton.setOnClickListener(new SettingsClickListener2(this, 1));
        }
        if (accountDeletionLayout != null) {
            accountDeletionLayout.setOnClickListener(new SettingsClickListener(this, 2));
        }
    }

    /**
     * Plays the scale-out animation on the logout button, then posts a follow-up action to the
     * button's queue 300 ms later, after the animation has had that long to run; if the button is
     * missing, nothing happens.
     */
    public final void playLogoutAnimation() {
        if (logoutButton != null) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.dialog_scale_out);
            logoutButton.startAnimation(anim);
            logoutButton.postDelayed(new androidx.activity.UiAction2(9, this), 300L);
        }
    }

    public final void refreshBatteryStatus() {
        if (backgroundStatusText != null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager counts as already exempt, so the status then shows the first
            // state.
            boolean ignoringBatteryOptimizations = (pm != null) ? pm.isIgnoringBatteryOptimizations(getPackageName()) : true;
            // Exempt shows one label and color; not exempt shows the prompt label in a second
            // color.
            if (ignoringBatteryOptimizations) {
                backgroundStatusText.setText("已优化");
                backgroundStatusText.setTextColor(Color.parseColor("#4CAF50"));
            } else {
                backgroundStatusText.setText("去设置");
                backgroundStatusText.setTextColor(Color.parseColor("#FF9800"));
            }
        }
        if (versionText != null) {
            StringBuilder version = Helpers.builder("V");
            // This fallback is kept if the package lookup throws.
            String versionName = "1.0.0";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (Exception e) {
                // 读取失败时保留默认版本号
            }
            // The result is "V" followed by the version name, e.g. "V2.3" for version name "2.3".
            versionText.setText(version.append(versionName).toString());
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reads the exemption state again on each return to this screen, e.g. after the user has
        // left to change it elsewhere.
        refreshBatteryStatus();
    }
}

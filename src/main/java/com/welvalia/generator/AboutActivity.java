/*
 * Shows the About screen: it hides the action bar, wires four buttons to agreement and policy
 * click listeners, and prints the installed version name after a "版本 " prefix.
 */
package com.welvalia.generator;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.Helpers;

import androidx.appcompat.app.ActionBar;
import app.task.BaseActivity;

import app.ui.PrivacyPolicyClickListener;
import app.ui.UserAgreementClickListener;

public class AboutActivity extends BaseActivity {

    public static final int DEFAULT_VALUE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // 隐藏操作栏
        if (getSupportActionBar() != null) {
            // hide() checks whether the bar is already hidden first, so no update is repeated.
            ActionBar abh = getSupportActionBar();
            abh.hide();
        }

        // btnBack and btnPrivacyPolicy both get PrivacyPolicyClickListener, and the two agreement
        // buttons both get UserAgreementClickListener. Within each pair, only the int argument (0
        // or 1) tells them apart.
        findViewById(R.id.btnBack).setOnClickListener(new PrivacyPolicyClickListener(this, 0));
        findViewById(R.id.btnUserAgreement).setOnClickListener(new UserAgreementClickListener(this, 0));
        findViewById(R.id.btnPrivacyPolicy).setOnClickListener(new PrivacyPolicyClickListener(this, 1));
        findViewById(R.id.btnMembershipAgreement).setOnClickListener(new UserAgreementClickListener(this, 1));

        TextView tvVersion = findViewById(R.id.tvVersion);
        if (tvVersion != null) {
            // This text is shown whenever the package lookup below throws.
            String versionName = "1.0.0";
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pi.versionName;
            } catch (Exception e) {
                // use default
            }
            tvVersion.setText(Helpers.builder("版本 ").append(versionName).toString());
        }
    }
}

/*
 * Launch screen that gates first use behind a privacy dialog and otherwise runs a four-second
 * skippable countdown before leaving for the main or login screen. The "privacy_agreed" preference
 * picks the path: false shows a non-cancelable dialog whose agree and decline buttons are wired to
 * listeners, and true calls startSkipCountdown directly. goToNextScreen is the exit shown here; it
 * cancels the shared countDownTimer first, so a tap on skip and the timer's own finish cannot both
 * navigate, and onDestroy cancels the timer as well.
 */
package com.welvalia.generator;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.task.BaseActivity;
import app.ui.PrivacyPolicySpan;
import app.ui.UserAgreementSpan;
import app.ui.ActionClickListener2;
import app.ui.PrivacyDialogClickListener;

import app.ui2.DialogButtonListener;
import app.ui2.UserPrefs;

/**
 * 入口页（启动页）
 * 功能：首次启动需同意隐私政策；4秒跳过倒计时，点击跳过直接进入主页或登录页
 */
public class SplashActivity extends BaseActivity {
    public static final int SPLASH_CONSTANT = 0;

    public CountDownTimer countDownTimer;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView tvSkip = findViewById(R.id.tvSkip);

        boolean privacyAgreed = UserPrefs.getInstance(this).prefs.getBoolean("privacy_agreed", false);
        if (!privacyAgreed) {
            // The skip label stays hidden while the dialog is up; startSkipCountdown makes it
            // visible again.
            tvSkip.setVisibility(View.GONE);

            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.dialog_privacy_policy, null);
            TextView tvContent = dialogView.findViewById(R.id.tv_privacy_content);
            Button btnAgree = dialogView.findViewById(R.id.btn_privacy_agree);
            Button btnDecline = dialogView.findViewById(R.id.btn_privacy_decline);

            SpannableString spannable = new SpannableString("欢迎使用AI一键智写！\n\n在您首次使用前，请务必仔细阅读并理解《用户协议》和《隐私政策》。您需要同意并接受全部条款后才能正常使用本应用的所有功能。我们将严格按照政策保护您的个人信息安全，未经您授权不会向第三方共享。");

            UserAgreementSpan agreementSpan = new UserAgreementSpan(this);
            PrivacyPolicySpan privacySpan = new PrivacyPolicySpan(this);

            // Offsets index the text above: the 《 of 《用户协议》 sits at 31 and its 》 at 36, so 31–37
            // covers it, and 《隐私政策》 runs 38–43, so 38–44 covers it. Any change to the text means
            // counting these again.
            spannable.setSpan(agreementSpan, 31, 37, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(privacySpan, 38, 44, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            tvContent.setText(spannable);
            // LinkMovementMethod makes the clickable spans respond to taps, and the transparent
            // highlight hides the tap flash.
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            tvContent.setHighlightColor(Color.TRANSPARENT);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(dialogView);
            // Not cancelable, so the back key and taps outside cannot dismiss it; only the two
            // buttons act.
            builder.setCancelable(false);

            androidx.appcompat.app.AlertDialog dialog = builder.create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

            btnAgree.setOnClickListener(new PrivacyDialogClickListener.PrivacyDialogClickListener2(this, dialog));
            btnDecline.setOnClickListener(new DialogButtonListener(this, dialog, 2));

            dialog.show();
            if (dialog.getWindow() != null) {
                android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
                // The width is set after show(), at 88% of screen width, e.g. 1080 px gives 950
                // px.
                int width = (int) (metrics.widthPixels * 0.88f);
                dialog.getWindow().setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } else {
            startSkipCountdown();
        }
    }

    public final void startSkipCountdown() {
        TextView tvSkip = findViewById(R.id.tvSkip);
        tvSkip.setVisibility(View.VISIBLE);
        tvSkip.setOnClickListener(new ActionClickListener2(2, this));

        countDownTimer = new CountDownTimer(4000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounding up keeps the label from reaching 0 early: 3998 ms left shows 4s, and
                // 2999 ms shows 3s.
                int secondsLeft = (int) Math.ceil(millisUntilFinished / 1000.0);
                tvSkip.setText("跳过 " + secondsLeft + "s");
            }

            @Override
            public void onFinish() {
                tvSkip.setText("跳过 0s");
                goToNextScreen();
            }
        };
        countDownTimer.start();
    }

    public final void goToNextScreen() {
        if (countDownTimer != null) {
            // Clearing the field leaves nothing for onDestroy to cancel again.
            countDownTimer.cancel();
            countDownTimer = null;
        }
        String token = UserPrefs.getInstance(this).getAuthToken();
        Intent intent;
        // A non-null, non-empty token leads to MainActivity; a null or empty token leads to
        // LoginActivity.
        if (token != null && !token.isEmpty()) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        finish();
        // Called right after finish() to replace the default transition with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        // Stops ticks from reaching the view of a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }
}

/*
 * Runs the phone-number login screen. It may warn that the device is blocked, requests
 * "/api/v1/app/config", and wires text watchers and click listeners from app.ui, each of which
 * receives this activity. Both buttons start disabled; updateLoginButton enables login only when
 * the agreed flag is set, the phone passes PhoneValidator and the code has at least four
 * characters. The handler, countdownTask and countdown fields hold a countdown that onDestroy and
 * resetCountdown cancel or reset. The agreement text gets two tappable ranges, and the last used
 * phone number is prefilled.
 */
package com.welvalia.generator;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvalia.generator.api.ApiClient;

import app.task.BaseActivity;

import app.ui.CountdownRunnable;
import app.ui.LoginClickListener;
import app.ui.LoginConfigFetchCallback;
import app.ui.LoginFinishCallback;
import app.ui.LoginPhoneTextWatcher;
import app.ui.LoginSendSmsListener;
import app.ui.LoginTextWatcher;
import app.ui.PrivacyPolicySpan2;
import app.ui.UserAgreementSpan2;

import app.ui2.DialogUtils;
import app.ui2.PhoneValidator;
import app.ui2.UserPrefs;

public class LoginActivity extends BaseActivity {

    public static final int DEFAULT_VALUE = 0;

    // ====== UI ======
    public EditText phoneEdit;
    public EditText codeEdit;
    public Button getCodeButton;
    public Button loginButton;
    public TextView titleView;
    public CheckBox agreementCheck;
    public TextView agreementView;

    // ====== 状态 ======
    public boolean agreed = false;
    /**
     * countdown starts at 60 and resetCountdown sets it to 0. The agreed flag above starts false,
     * so login stays disabled until something sets it.
     */
    public int countdown = 60;

    // ====== 定时器 ======
    public Handler handler;
    /**
     * onDestroy and resetCountdown remove this task from handler only when both are non-null.
     */
    public CountdownRunnable countdownTask;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // 设备限制检测
        if (UserPrefs.getInstance(this).prefs.getBoolean("device_blocked", false)) {
            DialogUtils.showDangerAlert(this, "设备已被限制",
                    "您的设备已被系统限制，无法使用登录功能。\n\n如有疑问，请联系客服处理。",
                    "确定", new LoginFinishCallback(this));
        }

        // 从API获取应用配置
        ApiClient.getInstance(this).get("/api/v1/app/config", new LoginConfigFetchCallback(this));

        // 初始化控件
        phoneEdit = findViewById(R.id.etPhone);
        codeEdit = findViewById(R.id.etVerificationCode);
        getCodeButton = findViewById(R.id.btnGetCode);
        loginButton = findViewById(R.id.btnLogin);
        titleView = findViewById(R.id.tvTitle);
        agreementCheck = findViewById(R.id.cbAgreement);
        agreementView = findViewById(R.id.tvAgreement);

        // 初始化 Handler
        handler = new Handler();

        // 初始状态禁用按钮
        getCodeButton.setEnabled(false);
        loginButton.setEnabled(false);

        // 手机号输入框监听
        phoneEdit.addTextChangedListener(new LoginPhoneTextWatcher(this));

        codeEdit.addTextChangedListener(new LoginTextWatcher(this));

        // 获取验证码按钮
        getCodeButton.setOnClickListener(new LoginSendSmsListener(this));

        // 登录按钮
        loginButton.setOnClickListener(new LoginClickListener(this));

        // 设置可点击的协议（"用户协议"和"隐私政策"可点击）
        SpannableString spannableString = new SpannableString("已阅读并同意AI一键智写《用户协议》和《隐私政策》");

        // The span offsets below are UTF-16 indices into the 25-character text. 12 to 18 covers
        // 《用户协议》 and 19 to 25 covers 《隐私政策》, brackets included, with 和 at index 18 left out. Any
        // change to the text needs new offsets.
        UserAgreementSpan2 userAgreementSpan = new UserAgreementSpan2(this);
        PrivacyPolicySpan2 privacyPolicySpan = new PrivacyPolicySpan2(this);

        // 设置"用户协议"可点击（位置12-18）
        spannableString.setSpan(userAgreementSpan, 12, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 设置"隐私政策"可点击（位置19-25）
        spannableString.setSpan(privacyPolicySpan, 19, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        agreementView.setText(spannableString);
        // LinkMovementMethod routes taps on the text to any ClickableSpan among its spans. The
        // transparent highlight hides the tap background.
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
        agreementView.setHighlightColor(Color.TRANSPARENT);

        // 加载动画
        Animation fadeScaleIn = AnimationUtils.loadAnimation(this, R.anim.fade_scale_in);
        titleView.startAnimation(fadeScaleIn);

        Animation slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        phoneEdit.startAnimation(slideInLeft);

        Animation slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        codeEdit.startAnimation(slideInRight);

        Animation zoomIn = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        getCodeButton.startAnimation(zoomIn);
        // Both buttons share one Animation object, so they run with the same timing.
        loginButton.startAnimation(zoomIn);

        // 自动填充上次登录的手机号码
        String lastPhone = UserPrefs.getInstance(this).prefs.getString("last_login_phone", "");
        if (lastPhone != null && !lastPhone.isEmpty()) {
            phoneEdit.setText(lastPhone);
            // 将光标移动到末尾
            if (lastPhone.length() <= 11) {
                // Saved numbers longer than 11 characters leave the cursor where setText put it.
                phoneEdit.setSelection(lastPhone.length());
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // 清理定时器
        if (handler != null && countdownTask != null) {
            handler.removeCallbacks(countdownTask);
        }
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Cancels any pending countdownTask, sets countdown to 0, and restores the button's default
     * label and enabled state.
     */
    public final void resetCountdown() {
        // 重置倒计时
        if (handler != null && countdownTask != null) {
            handler.removeCallbacks(countdownTask);
        }
        countdown = 0;
        getCodeButton.setText("获取验证码");
        getCodeButton.setEnabled(true);
    }

    // 辅助方法：更新登录按钮状态
    public static void updateLoginButton(LoginActivity activity) {
        // Both inputs are trimmed first. So "123 " counts as three characters and keeps login
        // disabled, while "1234" with a valid phone and agreed set to true enables it.
        String phone = activity.phoneEdit.getText().toString().trim();
        String code = activity.codeEdit.getText().toString().trim();
        boolean phoneValid = PhoneValidator.isValidPhone(phone);
        boolean codeValid = code.length() >= 4;
        activity.loginButton.setEnabled(activity.agreed && phoneValid && codeValid);
    }
}

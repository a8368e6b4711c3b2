/*
 * Sells membership plans. Unless UserPrefs reports payments disabled, it shows a plan list from
 * "/api/v1/plans/list" in a PlanAdapter, a recharge button and a membership agreement link, and
 * creates an IWXAPI. startWeChatPay turns a server JSON object into a PayReq and passes it to the
 * UI thread through DispatchRunnable. mHandler, on the main looper, reads a payment result map; on
 * status "9000" it shows a loading dialog while UserApiService fetches the user status.
 */
package com.welvalia.generator;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.UiAction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import com.welvalia.generator.api.ApiClient;
import com.welvalia.generator.api.UserApiService;

import app.task.BaseActivity;
import app.task.DispatchRunnable;

import app.ui.ActionClickListener;
import app.ui.ActionClickListener2;
import app.ui.DialogCallback;
import app.ui.MemberRechargeCallback;
import app.ui.MembershipAgreementSpan;
import app.ui.PlanListCallback;

import app.ui2.DialogUtils;
import app.ui2.UserPrefs;

import listener.LogoutConfirmListener;

import novellist.PlanAdapter;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberRechargeActivity extends BaseActivity {

    public static final int DEFAULT_VALUE = 0;

    public ImageView backButton;
    public CheckBox agreementCheck;
    public TextView agreementView;
    public RecyclerView planList;
    public TextView rechargeButton;

    // 套餐适配器
    public PlanAdapter planAdapter;

    // ====== 选中状态 ======
    public double selectedPrice = 0;
    /**
     * These starting values mean no plan is chosen: price 0, an empty code and id -1.
     */
    public String selectedPlanCode = "";
    public long selectedPlanId = -1;

    // ====== 微信支付 ======
    public IWXAPI msgApi;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 检查支付开关
        UserPrefs userPrefsForPayment = UserPrefs.getInstance(this);
        // When payments are off, a single-button dialog is shown and onCreate returns before
        // setContentView. None of the view fields, planAdapter or msgApi are assigned in that
        // case.
        if (!userPrefsForPayment.isPaymentEnabled()) {
            DialogUtils.showSingleButton(this,
                "上线庆典",
                "为庆祝 App 正式上线，目前处于限时免费体验阶段。我们已暂时关闭会员购买通道，所有用户均可直接体验核心功能。祝您创作愉快！",
                "我知道了",
                new LogoutConfirmListener(1, this),
                R.drawable.ic_member_recharge);
            return;
        }

        setContentView(R.layout.activity_member_recharge);

        // 初始化控件
        backButton = findViewById(R.id.ivBack);
        planList = findViewById(R.id.rvMembershipPlans);
        rechargeButton = findViewById(R.id.btnRecharge);
        agreementCheck = findViewById(R.id.cbAgreement);
        agreementView = findViewById(R.id.tvAgreement);

        // 返回按钮
        if (backButton != null) {
            // The back and recharge buttons use two different listener classes. Each is given this
            // activity and told apart by its int argument.
            backButton.setOnClickListener(new ActionClickListener2(0, this));
        }

        // 充值按钮
        if (rechargeButton != null) {
            rechargeButton.setOnClickListener(new ActionClickListener(1, this));
        }

        // 设置可点击的会员协议（"会员服务协议"可点击）
        if (agreementView != null) {
            String fullText = "已阅读并同意《会员服务协议》";
            // In this 14-character text, offsets 6 to 14 cover 《会员服务协议》 with both brackets; the
            // first six characters stay plain.
            SpannableString agreementSpannable = new SpannableString(fullText);
            MembershipAgreementSpan membershipAgreementSpan = new MembershipAgreementSpan(this);

            // 设置"会员服务协议"可点击（位置6-14）
            agreementSpannable.setSpan(membershipAgreementSpan, 6, 14,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            agreementView.setText(agreementSpannable);
            agreementView.setMovementMethod(LinkMovementMethod.getInstance());
            agreementView.setHighlightColor(Color.TRANSPARENT);
        }

        // 先初始化布局
        planList.setLayoutManager(new LinearLayoutManager(this));
        // planAdapter is built with a DialogCallback and attached before the plan request is
        // issued, so it is already in place when that request goes out.
        planAdapter = new PlanAdapter(new DialogCallback(0, this));
        planList.setAdapter(planAdapter);

        // 然后加载会员套餐列表
        ApiClient.getInstance(this).get("/api/v1/plans/list",
                new PlanListCallback(this));

        // 初始化微信API
        msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
    }

    /**
     * Each of the seven fields is read with getString, which throws JSONException when a key is
     * missing. So one absent field skips the pay request and posts UiAction(8, activity) instead.
     * When every field is present, the PayReq goes into a DispatchRunnable with code 4 through
     * runOnUiThread. That call runs it at once on the main thread and otherwise posts it there.
     */
    public static void startWeChatPay(MemberRechargeActivity activity, JSONObject data) {
        try {
            PayReq req = new PayReq();
            req.appId = data.getString("appid");
            req.partnerId = data.getString("partnerid");
            req.prepayId = data.getString("prepayid");
            req.nonceStr = data.getString("noncestr");
            req.timeStamp = data.getString("timestamp");
            req.packageValue = data.getString("package");
            req.sign = data.getString("sign");

            // 在主线程调起微信支付
            activity.runOnUiThread(new DispatchRunnable(activity, 4, req));
        } catch (JSONException e) {
            e.getMessage();
            activity.runOnUiThread(new UiAction(8, activity));
        }
    }

    /**
     * Fades the content view to alpha 0 while shrinking it to 80% over 200 ms, then runs
     * UiAction(7, dialog) as the end action. If the window has no content view, it calls dismiss
     * at once.
     */
    public static void dismissDialogAnimated(Dialog dialog) {
        View contentView = dialog.getWindow().getDecorView().findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.animate()
                    .alpha(0f)
                    .scaleX(0.8f)
                    .scaleY(0.8f)
                    .setDuration(200)
                    .withEndAction(new UiAction(7, dialog))
                    .start();
        } else {
            dialog.dismiss();
        }
    }

    // 支付结果处理
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        // The handler is bound to the main looper, so handleMessage runs on the UI thread
        // whichever thread sends the message.
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String resultStatus = null;
                    // msg.obj is cast unchecked to a string map. A null map, or one without
                    // "resultStatus", leaves resultStatus null. Only the exact string "9000"
                    // counts as success; for example, "4000" or null shows "支付失败".
                    // TextUtils.equals accepts the null.
                    Map<String, String> result = (Map<String, String>) msg.obj;
                    if (result != null) {
                        for (String key : result.keySet()) {
                            if (TextUtils.equals(key, "resultStatus")) {
                                resultStatus = result.get(key);
                                continue;
                            }
                            if (TextUtils.equals(key, "result") || TextUtils.equals(key, "memo")) {
                                String resultInfo = result.get(key);
                            }
                        }
                    }
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 支付成功
                        Toast.makeText(MemberRechargeActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        // 支付成功后加载会员信息
                        Dialog loadingDialog = DialogUtils.showLoading(MemberRechargeActivity.this, "正在同步会员信息...");
                        // The loading dialog is handed to MemberRechargeCallback along with this
                        // activity; nothing in this method closes it.
                        new UserApiService(MemberRechargeActivity.this).getUserStatus(new MemberRechargeCallback(MemberRechargeActivity.this, loadingDialog));
                    } else {
                        // 支付失败
                        Toast.makeText(MemberRechargeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Messages with any other what value are ignored.
                default:
                    break;
            }
        }
    };

}

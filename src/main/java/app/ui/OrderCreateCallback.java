/*
 * OkHttp callback for the recharge screen's order-creation request. A successful reply with
 * success true starts Alipay on a new thread with the returned orderInfo, or starts WeChat Pay
 * with wxParams, depending on paymentType. Business errors, HTTP errors, bad JSON and network
 * failures are each turned into a message and handed to the activity's UI thread.
 */
package app.ui;

import com.welvalia.generator.MemberRechargeActivity;

import androidx.activity.Helpers;

import app.task.DispatchRunnable;
import app.tasks2.TaskRunnable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单创建网络请求回调，处理支付宝或微信支付参数获取及支付触发。
 * <p>
 * 在网络请求完成后解析后端返回的订单参数，并调用相应的支付方式（支付宝或微信）唤起支付。
 * </p>
 */
public final class OrderCreateCallback implements Callback {
    public final MemberRechargeActivity activity;
    public final String paymentType;

    public OrderCreateCallback(MemberRechargeActivity activity, String paymentType) {
        this.activity = activity;
        this.paymentType = paymentType;
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        // The body is read once up front, because an OkHttp response body can be consumed only
        // once.
        String body = response.body().string();
        if (response.isSuccessful()) {
            try {
                JSONObject json = new JSONObject(body);
                // getBoolean, getString and getJSONObject throw JSONException when a key is
                // missing or has the wrong type, and that lands in the catch below. A paymentType
                // other than the two handled here does nothing.
                if (json.getBoolean("success")) {
                    //  支付宝支付处理
                    if ("ALIPAY".equals(paymentType)) {
                        String orderInfo = json.getString("orderInfo");
                        new Thread(new DispatchRunnable(activity, 5, orderInfo)).start();
                    }
                    //  微信支付处理
                    else if ("WECHAT".equals(paymentType)) {
                        JSONObject wxParams = json.getJSONObject("wxParams");
                        MemberRechargeActivity.startWeChatPay(activity, wxParams);
                    }
                } else {
                    //  后端业务错误
                    String error = json.optString("error", "未知错误");
                    // OkHttp calls back on a background thread, so error reporting is posted to
                    // the UI thread.
                    activity.runOnUiThread(new TaskRunnable(this, 7, error));
                }
            } catch (JSONException e) {
                //  JSON解析失败
                activity.runOnUiThread(new DispatchRunnable(this, 8, "订单数据解析失败"));
            }
        } else {
            // HTTP错误
            activity.runOnUiThread(new TaskRunnable(this, 8, response));
        }
    }

    @Override
    public final void onFailure(Call call, IOException t) {
        String errorMsg;
        String msg = t.getMessage();
        if (t instanceof UnknownHostException) {
            errorMsg = "请检查网络是否正常";
        } else if (t instanceof ConnectException) {
            // A ConnectException counts as a local network problem only when its message says the
            // network or route is unreachable; any other connection failure is reported as a
            // server problem.
            if (msg != null && (msg.contains("Network is unreachable") || msg.contains("No route to host"))) {
                errorMsg = "请检查网络是否正常";
            } else {
                errorMsg = "服务器异常, 请稍后再试";
            }
        } else if (t instanceof SocketTimeoutException) {
            errorMsg = "网络异常";
        } else {
            errorMsg = Helpers.builder("创建订单失败: ").append(msg).toString();
        }

        activity.runOnUiThread(new DispatchRunnable(this, 8, errorMsg));

    }
}

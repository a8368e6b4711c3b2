/*
 * Writes the server's plans.json with three plans, one marked inactive, and opens
 * MemberRechargeActivity. It waits until the two active plans are rendered as rows. The recharge
 * button is checked against the unticked agreement, then the yearly plan is paid once through each
 * channel. After each attempt, order() reads the server's orders directory to find that channel's
 * order and its status. For WeChat, the activity's msgApi is swapped for a dynamic proxy that
 * records every sendReq argument and still delegates to the original, so the real failure path
 * runs and the sent PayReq can be inspected.
 */
package com.welvalia.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J18: plans from the server, an order per payment; Alipay's stand-in and the absent WeChat app leave it unpaid. */
@RunWith(RobolectricTestRunner.class)
public class MemberRechargeTest {
    @Test
    public void ordersArePlacedAndStayUnpaid() throws Exception {
        StandInEnv.signedIn();
        // The third plan has isActive false, so only two rows are expected.
        Files.write(StandInEnv.data.resolve("plans.json"), ("[{\"id\":1,\"name\":\"月卡\",\"price\":30,\"durationDays\":30},"
                + "{\"id\":2,\"name\":\"年卡\",\"price\":198,\"durationDays\":365},{\"id\":3,\"name\":\"旧卡\",\"price\":1,\"isActive\":false}]")
                .getBytes(StandardCharsets.UTF_8));
        MemberRechargeActivity activity = Robolectric.buildActivity(MemberRechargeActivity.class).setup().get();
        RecyclerView plans = activity.findViewById(R.id.rvMembershipPlans);
        // Both counts are needed: the adapter can report two items before the RecyclerView has
        // laid out the child views that getChildAt uses.
        StandInEnv.await(() -> plans.getAdapter().getItemCount() == 2 && plans.getChildCount() == 2);

        // With the agreement box unticked, the button only shows the toast and opens no payment
        // dialog.
        activity.findViewById(R.id.btnRecharge).performClick();
        assertEquals("请先阅读并同意《会员服务协议》", ShadowToast.getTextOfLatestToast());

        ((CheckBox) activity.findViewById(R.id.cbAgreement)).setChecked(true);
        // Row index 1 is the second plan in the file, priced 198.
        plans.getChildAt(1).performClick();
        pay(activity, R.id.payment_option_alipay);
        StandInEnv.await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // The order's amount is the plan price times 100 (198 → 19800), and the status stays
        // NOTPAY after the failed payment.
        assertEquals("年卡 19800 ALIPAY NOTPAY", order("ALIPAY"));

        List<Object> sent = new ArrayList<>();
        IWXAPI wechat = activity.msgApi;
        activity.msgApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) sent.add(args[0]);
                    // Delegating keeps the original IWXAPI behaviour, so the same failure toast as
                    // without the proxy still appears.
                    return method.invoke(wechat, args);
                });
        pay(activity, R.id.payment_option_wechat);
        StandInEnv.await(() -> ShadowToast.getTextOfLatestToast().startsWith("调起微信支付失败"));
        assertEquals("年卡 19800 WECHAT NOTPAY", order("WECHAT"));
        PayReq req = (PayReq) sent.get(0);
        // The request's package field must be "prepay_id=" followed by its prepayId, and its sign
        // 32 characters long. On failure the message shows the package value.
        assertTrue(req.packageValue, req.packageValue.equals("prepay_id=" + req.prepayId) && req.sign.length() == 32);
    }

    /** Taps 立即开通, picks the payment method in the dialog and confirms. */
    private static void pay(MemberRechargeActivity activity, int method) {
        activity.findViewById(R.id.btnRecharge).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(method).performClick();
        dialog.findViewById(R.id.dialog_button_positive).performClick();
    }

    /**
     * Loads each order file as UTF-8 Properties, so plan names in Chinese read correctly. Returns
     * "planName amount channel status" for the first file with the given channel, or null if none
     * matches. Files.list gives no order, so each test places at most one order per channel.
     */
    private static String order(String channel) throws Exception {
        try (Stream<Path> files = Files.list(StandInEnv.data.resolve("orders"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Properties o = new Properties();
                try (var in = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                    o.load(in);
                }
                if (channel.equals(o.getProperty("channel"))) {
                    return o.getProperty("planName") + " " + o.getProperty("amount") + " " + channel + " " + o.getProperty("status");
                }
            }
        }
        return null;
    }
}

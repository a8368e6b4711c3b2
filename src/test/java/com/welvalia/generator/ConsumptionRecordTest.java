/*
 * Builds ConsumptionRecordActivity three times. Signed out, it only shows a login toast. Signed in
 * with one NOTPAY order file on the server, it shows the empty view. After the file's status is
 * rewritten to SUCCESS, it lists one row with all its fields. A fresh activity is built after each
 * change, so each setup reads the current server files.
 */
package com.welvalia.generator;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J19: the server's paid orders are listed; unpaid ones leave the empty state; no user, no request. */
@RunWith(RobolectricTestRunner.class)
public class ConsumptionRecordTest {
    @Test
    public void paidOrdersListedElseEmptyState() throws Exception {
        StandInEnv.start();
        Robolectric.buildActivity(ConsumptionRecordActivity.class).setup();
        // The toast is read right after setup, so the signed-out refusal happens during setup.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        StandInEnv.signedIn();
        // createDirectories does nothing if the folder already exists.
        Files.createDirectories(StandInEnv.data.resolve("orders"));
        // amount 3000 is shown below as ¥30, so it is divided by 100, and the T in createdAt
        // becomes a space in the purchase time.
        Files.write(StandInEnv.data.resolve("orders/WL1.properties"), ("orderNo=WL1\nuserId=10001\nplanName=Month\n"
                + "amount=3000\ndurationDays=30\nstatus=NOTPAY\ncreatedAt=2026-01-02T03:04:05\n").getBytes(StandardCharsets.UTF_8));
        ConsumptionRecordActivity empty = Robolectric.buildActivity(ConsumptionRecordActivity.class).setup().get();
        // A NOTPAY order is not listed, so the empty view becomes visible.
        StandInEnv.await(() -> empty.emptyView.getVisibility() == View.VISIBLE);

        // Paying is not something the stand-ins do: the test marks the order paid on the server.
        Files.write(StandInEnv.data.resolve("orders/WL1.properties"), new String(Files.readAllBytes(
                StandInEnv.data.resolve("orders/WL1.properties")), StandardCharsets.UTF_8).replace("NOTPAY", "SUCCESS")
                .getBytes(StandardCharsets.UTF_8));
        // A new activity is built so the orders are fetched again after the rewrite.
        ConsumptionRecordActivity listed = Robolectric.buildActivity(ConsumptionRecordActivity.class).setup().get();
        RecyclerView rows = listed.findViewById(R.id.rvRecords);
        StandInEnv.await(() -> rows.getChildCount() == 1);
        View row = rows.getChildAt(0);
        // The five row texts are joined with spaces: the order number with its prefix, the plan
        // name, the amount divided by 100, the time with a space for T, and SUCCESS shown as 已完成.
        assertEquals("订单号:WL1 Month ¥30 购买时间:2026-01-02 03:04:05 已完成", String.join(" ",
                text(row, R.id.tvOrderNo), text(row, R.id.tvProductName), text(row, R.id.tvAmount),
                text(row, R.id.tvPurchaseTime), text(row, R.id.tvStatus)));
        assertEquals(View.GONE, listed.emptyView.getVisibility());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

/*
 * Loads the membership plan list. A successful response body is parsed as a JSON array into
 * PlanItem objects, keeping only active plans, and the list is handed to the UI thread through
 * DispatchRunnable. Parse errors, unsuccessful statuses and network failures each end in a toast
 * on the UI thread.
 */
package app.ui;

import android.widget.Toast;

import com.welvalia.generator.MemberRechargeActivity;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import app.task.DispatchRunnable;

import novellist.PlanAdapter.PlanItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 套餐列表加载回调
 */
public final class PlanListCallback implements okhttp3.Callback {
    public final MemberRechargeActivity activity;
    
    public PlanListCallback(MemberRechargeActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
        if (response.isSuccessful()) {
            try {
                String json = response.body().string();
                JSONArray plans = new JSONArray(json);
                List<PlanItem> planList = new ArrayList<>();

                for (int i = 0; i < plans.length(); i++) {
                    JSONObject plan = plans.getJSONObject(i);
                    // Missing fields fall back to org.json defaults: 0 for id and durationDays, an
                    // empty string for name and description, and NaN for the two prices.
                    long id = plan.optLong("id");
                    String name = plan.optString("name");
                    double price = plan.optDouble("price");
                    double originalPrice = plan.optDouble("originalPrice");
                    int durationDays = plan.optInt("durationDays");
                    String description = plan.optString("description");
                    // A plan without isActive counts as active; plans with isActive false are
                    // built but left out of the list.
                    boolean active = plan.optBoolean("isActive", true);

                    PlanItem item = new PlanItem(id, name, price, originalPrice, durationDays, description, active);
                    if (active) {
                        planList.add(item);
                    }
                }

                // The activity's adapter gets the plans; the first plan is preselected and its
                // fields copied, so confirming without a tap still sends a plan.
                activity.runOnUiThread(new DispatchRunnable(this, 6, planList));

            } catch (JSONException e) {
                e.getMessage();
                activity.runOnUiThread(() -> Toast.makeText(activity, "解析套餐数据失败", Toast.LENGTH_SHORT).show());
            }
        } else {
            // The body is not read on this path, so the response is closed here; on the success
            // path, reading the body with string() closes it.
            response.close();
            activity.runOnUiThread(() -> activity.showToast("加载套餐失败"));
        }
    }
    
    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        String errorMsg = "获取套餐列表失败: " + e.getMessage();
        // Error types are mapped as in NetworkErrorRunnable2; any other IOException keeps the
        // default text with the exception message appended.
        if (e instanceof UnknownHostException) {
            errorMsg = "请检查网络是否正常";
        } else if (e instanceof ConnectException) {
            String msg = e.getMessage();
            errorMsg = (msg != null && (msg.contains("Network is unreachable") || msg.contains("No route to host")))
                ? "请检查网络是否正常" : "服务器异常, 请稍后再试";
        } else if (e instanceof SocketTimeoutException) {
            errorMsg = "网络异常";
        }
        // Copied into a final local because the lambda can only capture effectively final
        // variables, and errorMsg is reassigned above.
        String finalErrorMsg = errorMsg;
        activity.runOnUiThread(() -> activity.showToast(finalErrorMsg));
    }
}

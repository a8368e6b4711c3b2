package app.ui;

import android.widget.Toast;

import com.welvalia.generator.MemberRechargeActivity;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import novellist.PlanAdapter;
import novellist.PlanAdapter.PlanItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 套餐列表加载回调
 */
public final class PlanListCallback implements n5.e_2 {
    public final MemberRechargeActivity activity;
    
    public PlanListCallback(MemberRechargeActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void b(r5.e_2 call, n5.x_2 response) throws IOException {
        // The list is built here and only handed to the UI thread through runOnUiThread.
        if (response.s()) {
            try {
                String json = response.g.u();
                JSONArray plans = new JSONArray(json);
                List<PlanItem> planList = new ArrayList<>();

                for (int i = 0; i < plans.length(); i++) {
                    // A non-object element throws JSONException, and the whole list is dropped
                    // with a parse-failure toast.
                    JSONObject plan = plans.getJSONObject(i);
                    // Missing fields fall back to org.json defaults: 0 for id and duration, NaN
                    // for prices and an empty string for text.
                    long id = plan.optLong("id");
                    String name = plan.optString("name");
                    double price = plan.optDouble("price");
                    double originalPrice = plan.optDouble("originalPrice");
                    int durationDays = plan.optInt("durationDays");
                    String description = plan.optString("description");
                    // A plan without "isActive" counts as active. Only active plans are kept, so
                    // the UI list can be shorter than the JSON array.
                    boolean popular = plan.optBoolean("isActive", true);

                    PlanItem item = new PlanItem(id, name, price, originalPrice, durationDays, description, popular);
                    if (popular) {
                        planList.add(item);
                    }
                }

                activity.runOnUiThread(() -> {
                    PlanAdapter adapter = new PlanAdapter(activity);
                    adapter.setPlans(planList);
                    // A new adapter replaces the previous one on every successful load.
                    activity.planAdapter = adapter;
                    activity.plansRv.setAdapter(adapter);

                    // 默认第一个选中
                    if (!planList.isEmpty()) {
                        // The first plan is preselected and its fields copied, so confirming
                        // without a tap still sends a plan. On an empty list nothing is selected.
                        adapter.setSelectedPosition(0);
                        PlanItem first = planList.get(0);
                        activity.selectedPlanId = first.id;
                        activity.selectedPrice = first.price;
                        activity.selectedPlanCode = first.name;
                    }
                });

            } catch (JSONException e) {
                e.getMessage();
                activity.runOnUiThread(() -> Toast.makeText(activity, "解析套餐数据失败", Toast.LENGTH_SHORT).show());
            }
        } else {
            activity.runOnUiThread(() -> activity.showToast("加载套餐失败"));
        }
    }
    
    @Override
    public void c(r5.e_2 call, IOException e) {
        // This generic text with the exception message is used only when no specific case below
        // applies.
        String errorMsg = "获取套餐列表失败: " + e.getMessage();
        if (e instanceof UnknownHostException) {
            errorMsg = "请检查网络是否正常";
        } else if (e instanceof ConnectException) {
            String msg = e.getMessage();
            errorMsg = (msg != null && (msg.contains("Network is unreachable") || msg.contains("No route to host")))
                ? "请检查网络是否正常" : "服务器异常, 请稍后再试";
        } else if (e instanceof SocketTimeoutException) {
            errorMsg = "网络异常";
        }
        // The lambda needs an effectively final copy of the message.
        String finalErrorMsg = errorMsg;
        activity.runOnUiThread(() -> activity.showToast(finalErrorMsg));
    }
}

/*
 * Receives the consumption-record HTTP response on a background thread, turns the JSON array into
 * ConsumptionRecord objects and hands each outcome to the activity's UI thread: a network failure,
 * an unsuccessful status, a parse error, or the finished record list. Only entries whose status is
 * SUCCESS become records.
 */
package app.ui;

import app.task.DispatchRunnable;
import app.tasks2.TaskRunnable;

import com.welvalia.generator.ConsumptionRecordActivity;
import com.welvalia.generator.model.ConsumptionRecord;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConsumptionRecordCallback implements okhttp3.Callback {
    public final ConsumptionRecordActivity activity;

    public ConsumptionRecordCallback(ConsumptionRecordActivity consumptionRecordActivity) {
        this.activity = consumptionRecordActivity;
    }

    @Override
    public final void onFailure(okhttp3.Call call, IOException e) {
        // Network-level failures carry the IOException to the UI thread as kind 1.
        this.activity.runOnUiThread(new DispatchRunnable(this, 1, e));
    }

    @Override
    public final void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
        String respBody = response.body().string();
        // When isSuccessful() is false, no JSON is parsed and the response is passed to the UI
        // thread with type 2.
        if (!response.isSuccessful()) {
            this.activity.runOnUiThread(new TaskRunnable(this, 2, response));
            return;
        }
        try {
            // The body must be a top-level JSON array; anything else throws and ends in the
            // parse-error branch.
            JSONArray data = new JSONArray(respBody);
            final ArrayList records = new ArrayList();
            DateTimeFormatter isoFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
            DateTimeFormatter displayFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            int length = data.length();
            for (int i = 0; i < length; i++) {
                JSONObject recordJson = data.getJSONObject(i);
                // Keeps the raw value when it is empty or cannot be parsed
                String createdAt = recordJson.optString("createdAt");
                String startDate = "N/A";
                String endDate = "N/A";
                try {
                    if (createdAt != null && !createdAt.isEmpty()) {
                        // An ISO local date-time is reformatted with a space in place of the T; a
                        // zone suffix or any other format throws, leaving createdAt raw and both
                        // dates N/A.
                        LocalDateTime dateTime = LocalDateTime.parse(createdAt, isoFormatter);
                        createdAt = dateTime.format(displayFormatter);
                        startDate = dateTime.toLocalDate().toString();
                        // The end date adds durationDays to the start date: 30 days later for
                        // durationDays 30, and the same day when the field is missing.
                        endDate = dateTime.plusDays(recordJson.optInt("durationDays", 0)).toLocalDate().toString();
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                if ("SUCCESS".equals(recordJson.optString("status"))) {
                    // amount is divided by 100.0 as a double, so 1990 becomes 19.9 and a missing
                    // amount 0.0; refundStatus REFUNDED picks the refunded label, anything else
                    // the completed one.
                    records.add(new ConsumptionRecord(recordJson.optString("orderNo", "N/A"), recordJson.optString("planName", "未知套餐"), recordJson.optInt("amount") / 100.0d, createdAt, startDate, endDate, "REFUNDED".equals(recordJson.optString("refundStatus")) ? "已退款" : "已完成"));
                }
            }
            this.activity.runOnUiThread(new TaskRunnable(this, 1, records));
        } catch (Exception e2) {
            e2.getMessage();
            // A JSON error in the array or in any entry abandons the whole list and signals the UI
            // through a separate action.
            this.activity.runOnUiThread(new androidx.activity.UiAction2(6, this));
        }
    }
}

/*
 * RecyclerView adapter that shows consumption records, one inflated row per record, with order
 * number, product name, amount, purchase time and a status whose text color depends on its value.
 * records starts empty and is public; the adapter reads it on every bind and count, so changes to
 * it need a notify call before the rows update.
 */
package novellist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.Helpers;
import androidx.recyclerview.widget.RecyclerView;

import com.welvalia.generator.R;
import com.welvalia.generator.model.ConsumptionRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 消费记录适配器
 */
public final class ConsumptionAdapter extends RecyclerView.Adapter {

    /**
     * Used both to inflate rows and to resolve the status colors.
     */
    public Context context;
    public List<ConsumptionRecord> records;

    public ConsumptionAdapter(Context context) {
        this.context = context;
        this.records = new ArrayList<>();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
            .inflate(R.layout.item_consumption_record, parent, false);
        return new ConsumptionHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ConsumptionHolder holder = (ConsumptionHolder) viewHolder;
        ConsumptionRecord record = records.get(position);

        // A null order number is shown as N/A instead of the text null.
        holder.orderNoView.setText(Helpers.builder("订单号:")
            .append(record.getOrderNo() != null ? record.getOrderNo() : "N/A").toString());
        holder.productNameView.setText(record.getProductName());
        // The amount is rounded to whole units with no decimals, so 19.9 shows as ¥20.
        holder.amountView.setText(String.format("¥%.0f", record.getAmount()));
        holder.purchaseTimeView.setText(Helpers.builder("购买时间:").append(record.getPurchaseTime()).toString());
        holder.statusView.setText(record.getStatus());

        // 设置状态颜色
        if ("已完成".equals(record.getStatus())) {
            holder.statusView.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
        } else if ("已退款".equals(record.getStatus())) {
            holder.statusView.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
        } else {
            holder.statusView.setTextColor(context.getResources().getColor(android.R.color.holo_orange_dark));
        }
    }

    @Override
    public final int getItemCount() {
        return records.size();
    }

    /**
     * Looks up the row's text views once at creation, so binding does not search the view tree
     * again.
     */
    public static final class ConsumptionHolder extends RecyclerView.ViewHolder {
        public TextView orderNoView;
        public TextView productNameView;
        public TextView amountView;
        public TextView purchaseTimeView;
        public TextView statusView;

        public ConsumptionHolder(View itemView) {
            super(itemView);
            orderNoView = itemView.findViewById(R.id.tvOrderNo);
            productNameView = itemView.findViewById(R.id.tvProductName);
            amountView = itemView.findViewById(R.id.tvAmount);
            purchaseTimeView = itemView.findViewById(R.id.tvPurchaseTime);
            TextView validityView = itemView.findViewById(R.id.tvValidity);
            statusView = itemView.findViewById(R.id.tvStatus);
        }
    }
}

/*
 * Shows consumption records in a RecyclerView, with one inflated item_consumption_record row per
 * record. setRecords swaps in a new list and redraws every row. onCreateViewHolder inflates a row
 * whose ViewHolder caches its five text views, and onBindViewHolder fills them from the record at
 * that position, colouring the status green only for a completed status.
 */
package com.welvalia.generator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvalia.generator.R;
import com.welvalia.generator.model.ConsumptionRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 消费记录列表适配器
 */
public class ConsumptionRecordAdapter extends RecyclerView.Adapter<ConsumptionRecordAdapter.ViewHolder> {
    
    /**
     * Used both to inflate rows and to resolve status colours, so it must stay valid while the
     * adapter is in use.
     */
    private Context context;
    /**
     * Starts empty so getItemCount returns 0 before any data arrives.
     */
    private List<ConsumptionRecord> records;
    
    public ConsumptionRecordAdapter(Context context) {
        this.context = context;
        this.records = new ArrayList<>();
    }
    
    /**
     * Keeps the passed list itself, not a copy, and it must not be null because getItemCount calls
     * size on it. Later edits to that list appear only after another notify call.
     */
    public void setRecords(List<ConsumptionRecord> records) {
        this.records = records;
        // Rebinds every visible row, since no finer change information is available.
        notifyDataSetChanged();
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_consumption_record, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ConsumptionRecord record = records.get(position);

        holder.tvProductName.setText(record.getProductName());
        // Formats the amount to two decimals, so 12.5 shows as ¥12.50.
        holder.tvAmount.setText(String.format("¥%.2f", record.getAmount()));
        holder.tvPurchaseTime.setText("购买时间：" + record.getPurchaseTime());
        // 显示有效期（开始时间 至 结束时间）
        holder.tvValidity.setText(String.format("有效期：%s 至 %s",
                record.getValidityStart(), record.getValidityEnd()));

        holder.tvStatus.setText(record.getStatus());
        // Comparing from the literal side sends a null status to the orange branch instead of
        // throwing.
        if ("已完成".equals(record.getStatus())) {
            // The colour is set in both branches because a recycled holder keeps the colour of the
            // row it showed before.
            holder.tvStatus.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
        } else {
            holder.tvStatus.setTextColor(context.getResources().getColor(android.R.color.holo_orange_dark));
        }
    }
    
    @Override
    public int getItemCount() {
        return records.size();
    }
    
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvProductName, tvAmount, tvPurchaseTime, tvValidity, tvStatus;
        
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvProductName = itemView.findViewById(R.id.tvProductName);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvPurchaseTime = itemView.findViewById(R.id.tvPurchaseTime);
            tvValidity = itemView.findViewById(R.id.tvValidity);
            tvStatus = itemView.findViewById(R.id.tvStatus);
        }
    }
}

/*
 * RecyclerView adapter for membership plan cards with single selection. Each bind formats the
 * price, an optional struck-through original price, a duration in days, months or years, a per-day
 * price and an optional description. It then styles the card by whether its position equals
 * selectedPosition. setPlans and setSelectedPosition replace their state and redraw every row;
 * each row's click listener gets the adapter, the holder and the plan.
 */
package novellist;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.welvalia.generator.R;

import app.ui.DialogCallback;
import app.ui.PaymentClickListener;

import java.util.ArrayList;
import java.util.List;

public final class PlanAdapter extends RecyclerView.Adapter {

    /**
     * Replaced as a whole by setPlans, which keeps the list it is passed rather than a copy.
     */
    public List<PlanItem> plans = new ArrayList<>();
    public PlanSelectListener listener;
    /**
     * -1 means no plan is selected, since no row position can equal it.
     */
    public int selectedPosition = -1;

    public interface PlanSelectListener {
    }

    public static final class PlanItem {
        public long id;
        public String name;
        public double price;
        public double originalPrice;
        public int days;  // Duration in days
        public String description;

        public PlanItem(long id, String name, double price, double originalPrice, int days, String description, boolean active) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.originalPrice = originalPrice;
            this.days = days;
            this.description = description;
        }
    }

    /**
     * The DialogCallback is stored as the PlanSelectListener, so it has to implement that
     * interface for this to compile.
     */
    public PlanAdapter(DialogCallback listener) {
        this.listener = listener;
    }

    public final void setPlans(List<PlanItem> plans) {
        this.plans = plans;
        notifyDataSetChanged();
    }

    public final void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // Redraws all rows because both the old and the new selected card must change style.
        notifyDataSetChanged();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_member_plan, parent, false);
        return new PlanHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        PlanHolder holder = (PlanHolder) viewHolder;
        PlanItem plan = plans.get(position);

        holder.nameView.setText(plan.name);
        holder.priceView.setText(String.format("¥%.0f", plan.price));

        // Display original price if available
        if (plan.originalPrice > plan.price) {
            holder.originalPriceView.setVisibility(View.VISIBLE);
            holder.originalPriceView.setText(String.format("¥%.0f", plan.originalPrice));
            // The strike flag is ORed into the existing paint flags, so other paint settings stay
            // in place.
            holder.originalPriceView.setPaintFlags(
                holder.originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
            );
        } else {
            holder.originalPriceView.setVisibility(View.GONE);
        }

        // Display duration in appropriate format
        if (plan.days >= 365000) {
            holder.durationView.setText("永久");
        } else if (plan.days >= 365) {
            int years = plan.days / 365;
            int remainingDays = plan.days % 365;
            if (remainingDays > 0) {
                holder.durationView.setText(String.format("%d年%d天", years, remainingDays));
            } else {
                holder.durationView.setText(String.format("%d年", years));
            }
        } else if (plan.days >= 30) {
            int months = plan.days / 30;
            int remainingDays = plan.days % 30;
            if (remainingDays > 0) {
                holder.durationView.setText(String.format("%d月%d天", months, remainingDays));
            } else {
                holder.durationView.setText(String.format("%d月", months));
            }
        } else {
            holder.durationView.setText(String.format("%d天", plan.days));
        }

        // Calculate and show daily price (for plans with finite duration)
        if (plan.days > 0 && plan.days < 365000) {
            double dailyPrice = plan.price / plan.days;
            holder.dailyPriceView.setText(String.format("¥%.2f/天", dailyPrice));
            holder.dailyPriceView.setVisibility(View.VISIBLE);
        } else {
            holder.dailyPriceView.setVisibility(View.GONE);
        }

        // Show description if available
        if (plan.description != null && !plan.description.isEmpty()) {
            holder.descriptionView.setText(plan.description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }

        // Show selected state
        boolean isSelected = position == selectedPosition;
        holder.selectedIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        
        // Highlight selected card with primary color stroke
        if (isSelected) {
            // Both branches set the stroke and the elevation, so a recycled card never keeps the
            // highlight of an earlier row.
            holder.cardView.setStrokeColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.button_primary));
            holder.cardView.setCardElevation(6f);  // Higher elevation for selected
        } else {
            holder.cardView.setStrokeColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
            holder.cardView.setCardElevation(2f);  // Normal elevation
        }

        // Click to select
        holder.itemView.setOnClickListener(new PaymentClickListener.PlanClickListener(this, holder, plan));
    }

    @Override
    public final int getItemCount() {
        return plans.size();
    }

    public static final class PlanHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public TextView nameView;
        public ImageView selectedIcon;
        public TextView priceView;
        public TextView originalPriceView;
        public TextView durationView;
        public TextView dailyPriceView;
        public TextView descriptionView;

        public PlanHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardPlanItem);
            nameView = itemView.findViewById(R.id.tvPlanName);
            selectedIcon = itemView.findViewById(R.id.ivSelected);
            priceView = itemView.findViewById(R.id.tvPrice);
            originalPriceView = itemView.findViewById(R.id.tvOriginalPrice);
            durationView = itemView.findViewById(R.id.tvDurationDays);
            dailyPriceView = itemView.findViewById(R.id.tvDailyPrice);
            descriptionView = itemView.findViewById(R.id.tvDescription);
        }
    }
}

/*
 * Keeps the adapter's selection set in step with one row's checkbox.
 */
package novellist;

import android.view.View;

/**
 * 选择框点击监听器
 */
public final class SelectClickListener implements View.OnClickListener {
    public final NovelAdapter.NovelHolder holder;
    public final int position;
    
    public SelectClickListener(NovelAdapter.NovelHolder holder, int position) {
        this.holder = holder;
        this.position = position;
    }
    
    @Override
    public final void onClick(View v) {
        // Runs after the checkbox has toggled, so isChecked gives the new state; the stored
        // position is boxed to Integer for both add and remove.
        if (holder.selectBox.isChecked()) {
            holder.adapter.selectedPositions.add(position);
        } else {
            holder.adapter.selectedPositions.remove(position);
        }
    }
}

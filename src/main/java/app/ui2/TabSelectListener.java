/*
 * Selects a tab on click: every tab in the group is reset to grey normal text, the chosen tab gets
 * white bold text, and its index is written to slot 0 of a shared array. Unlike the genre listener
 * there is no early return, so clicking the current tab restyles and animates it again.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.ScaleResetRunnable;
import com.google.android.material.chip.ChipGroup;

public final class TabSelectListener implements View.OnClickListener {
    public final ChipGroup container;
    public final TextView tab;
    public final int[] indexHolder;
    public final int index;

    public TabSelectListener(ChipGroup container, TextView tab, int[] indexHolder, int index){
        this.container = container;
        this.tab = tab;
        this.indexHolder = indexHolder;
        this.index = index;
    }

    @Override
    public void onClick(View v){
        int[] indexHolder = this.indexHolder;
        int index = this.index;
        for (int j = 0; j < container.getChildCount(); j++) {
            // Each child is cast to TextView, so any other view type in the group makes this
            // throw.
            TextView tabChild = (TextView) container.getChildAt(j);
            tabChild.setSelected(false);
            tabChild.setTextColor(0xFFCCCCCC);
            tabChild.setTypeface(null, android.graphics.Typeface.NORMAL);
        }
        tab.setSelected(true);
        tab.setTextColor(0xFFFFFFFF);
        tab.setTypeface(null, android.graphics.Typeface.BOLD);
        indexHolder[0] = index;
        // Shrinks the tab to 0.9 over 100 ms, then ScaleResetRunnable restores it.
        tab.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100).withEndAction(new ScaleResetRunnable(tab)).start();
    }
}

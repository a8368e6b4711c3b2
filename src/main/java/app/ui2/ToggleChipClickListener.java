/*
 * Toggles one tag chip in a multi-choice group. It flips the clicked view's selected flag, adds or
 * removes the chip's value in the list keyed by the group title, and restyles the stored label.
 * Selecting also plays a short scale pulse; deselecting does not animate.
 */
package app.ui2;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import app.ui.ScaleResetRunnable;

import java.util.List;
import java.util.Map;

public final class ToggleChipClickListener implements View.OnClickListener {
    public final Map selections;
    public final NovelTagCatalog.TagGroup chipCategory;
    public final String chipValue;
    public final TextView textView;

    public ToggleChipClickListener(Map hashMap, NovelTagCatalog.TagGroup chipCategory, String str, TextView textView) {
        this.selections = hashMap;
        this.chipCategory = chipCategory;
        this.chipValue = str;
        this.textView = textView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The state is read before the flip, so false means this click selects the chip.
        boolean zIsSelected = view.isSelected();
        view.setSelected(!zIsSelected);
        // If no list exists for the title, only the visuals change and no selection is recorded.
        List list = (List) selections.get(chipCategory.title);
        if (!zIsSelected) {
            if (list != null) {
                list.add(chipValue);
            }
            textView.setTextColor(-1);
            textView.setTypeface(null, Typeface.BOLD);
            // Grows by 5% over 100 ms; ScaleResetRunnable restores the scale when the animation ends.
            view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(100L).withEndAction(new ScaleResetRunnable(view)).start();
            return;
        }
        if (list != null) {
            // List.remove(Object) drops only the first equal entry, so a value that was added
            // twice stays in the list once.
            list.remove(chipValue);
        }
        textView.setTextColor(-3355444);
        textView.setTypeface(null, Typeface.NORMAL);
    }
}

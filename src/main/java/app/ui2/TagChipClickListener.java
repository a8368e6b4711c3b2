/*
 * Handles a click on one tag chip in a genre tag dialog. It keeps the chip's selected flag, its
 * label style and the list for the chip's group in currentSelections in step. The groups titled
 * "目标频道" and "叙事视角" are single-choice: clicking an unselected chip clears every chip in
 * chipContainer and leaves this value as the group list's only entry. For the "目标频道" group, the
 * click also writes the value into selectedValueHolder and rebuilds the genre sections. Any other
 * group toggles the chip on or off.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.chip.ChipGroup;
import com.welvalia.generator.model.NovelGenre;

import java.util.List;
import java.util.Map;

public final class TagChipClickListener implements View.OnClickListener {
    public final NovelTagCatalog.TagGroup category;
    public final ChipGroup chipContainer;
    public final TextView textView;
    public final String[] selectedValueHolder;
    public final String chipValue;
    public final Map currentSelections;
    public final Context context;
    public final NovelGenre genre;
    public final LinearLayout linearLayout;
    public final float dp;

    public TagChipClickListener(NovelTagCatalog.TagGroup category, ChipGroup chipContainer, TextView textView, String[] selectedValueHolder, String chipValue, Map currentSelections, Context context, NovelGenre genre, LinearLayout linearLayout, float dp) {
        this.category = category;
        this.chipContainer = chipContainer;
        this.textView = textView;
        this.selectedValueHolder = selectedValueHolder;
        this.chipValue = chipValue;
        this.currentSelections = currentSelections;
        this.context = context;
        this.genre = genre;
        this.linearLayout = linearLayout;
        this.dp = dp;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The group title picks the behavior and is also the key of the group's list in
        // currentSelections.
        String obj = this.category.title;
        String[] strArr = this.selectedValueHolder;
        float f = this.dp;
        if ("目标频道".equals(obj)) {
            // Clicking a chip that is already selected in a single-choice group does nothing, so
            // clicking can never leave that group empty.
            if (!view.isSelected()) {
                for (int i = 0; i < chipContainer.getChildCount(); i++) {
                    // The cast assumes every child of chipContainer is a TextView; any other child
                    // type throws ClassCastException.
                    TextView textView2 = (TextView) chipContainer.getChildAt(i);
                    textView2.setSelected(false);
                    textView2.setTextColor(-3355444);
                    textView2.setTypeface(null, Typeface.NORMAL);
                }
                // The selected flag is set on the clicked view, while the new style is applied to
                // the stored textView.
                view.setSelected(true);
                textView.setTextColor(-1);
                textView.setTypeface(null, Typeface.BOLD);
                // Writing index 0 of the holder array makes the chosen value visible to every
                // holder of that array, including buildGenreSections, which receives it below.
                strArr[0] = chipValue;
                List list = (List) currentSelections.get("目标频道");
                // If the group has no list in the map, the chip still changes its look but no
                // selection is recorded.
                if (list != null) {
                    list.clear();
                    list.add(chipValue);
                }
                // The sections are rebuilt after the map and holder have been updated, so they are
                // built from the new channel.
                DialogUtils.buildGenreSections(context, genre, linearLayout, currentSelections, f, strArr);
                return;
            }
            return;
        }
        if ("叙事视角".equals(obj)) {
            if (!view.isSelected()) {
                for (int i2 = 0; i2 < chipContainer.getChildCount(); i2++) {
                    TextView textView3 = (TextView) chipContainer.getChildAt(i2);
                    textView3.setSelected(false);
                    textView3.setTextColor(-3355444);
                    textView3.setTypeface(null, Typeface.NORMAL);
                }
                view.setSelected(true);
                textView.setTextColor(-1);
                textView.setTypeface(null, Typeface.BOLD);
                List list2 = (List) currentSelections.get("叙事视角");
                if (list2 != null) {
                    list2.clear();
                    list2.add(chipValue);
                }
                return;
            }
            return;
        }
        // The old state is read before it is flipped. An unselected chip (false) becomes selected
        // and its value is appended; a second click removes the value and restores the normal
        // style.
        boolean zIsSelected = view.isSelected();
        view.setSelected(!zIsSelected);
        List list3 = (List) currentSelections.get(obj);
        if (!zIsSelected) {
            if (list3 != null) {
                list3.add(chipValue);
            }
            textView.setTextColor(-1);
            textView.setTypeface(null, Typeface.BOLD);
            return;
        }
        if (list3 != null) {
            list3.remove(chipValue);
        }
        textView.setTextColor(-3355444);
        textView.setTypeface(null, Typeface.NORMAL);
    }
}

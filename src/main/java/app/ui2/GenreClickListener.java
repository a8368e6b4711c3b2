/*
 * Handles a click on a genre tab: unless that genre is already current, it restyles every tab in
 * the group as unselected, highlights the clicked one, records the genre in a one-element array
 * and rebuilds that genre's sections in the layout. Listeners that share the array can all see
 * which genre is current.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.ScaleResetRunnable;
import com.google.android.material.chip.ChipGroup;
import com.welvalia.generator.MainActivity;
import com.welvalia.generator.model.NovelGenre;

import java.util.HashMap;
import java.util.Map;

public final class GenreClickListener implements View.OnClickListener {
    /**
     * Slot 0 holds the current genre; each click reads it and may overwrite it.
     */
    public final NovelGenre[] genreHolder;
    public final NovelGenre genre;
    public final ChipGroup container;
    public final TextView tab;
    public final Context context;
    public final LinearLayout layout;
    public final Map extras;
    public final float scale;
    public final String[] names;

    public GenreClickListener(NovelGenre[] genreHolder, NovelGenre genre, ChipGroup container, TextView tab, MainActivity context, LinearLayout layout, HashMap extras, float scale, String[] names){
        this.genreHolder = genreHolder;
        this.genre = genre;
        this.container = container;
        this.tab = tab;
        this.context = context;
        this.layout = layout;
        this.extras = extras;
        this.scale = scale;
        this.names = names;
    }

    @Override
    public void onClick(View v){
        NovelGenre[] genreHolder = this.genreHolder;
        float scale = this.scale;
        String[] names = this.names;
        // The comparison is by reference, so clicking the current genre does nothing: no restyle,
        // no rebuild and no animation.
        if (genreHolder[0] != genre) {
            for (int j = 0; j < container.getChildCount(); j++) {
                // Every child must be a TextView, or this cast throws ClassCastException.
                TextView genreChild = (TextView) container.getChildAt(j);
                genreChild.setSelected(false);
                genreChild.setTextColor(0xFFCCCCCC);
                genreChild.setTypeface(null, android.graphics.Typeface.NORMAL);
            }
            // Styling tab after the loop keeps the reset from undoing it; 0xFFFFFFFF is opaque
            // white, and the 0xFFCCCCCC above is opaque light grey.
            tab.setSelected(true);
            tab.setTextColor(0xFFFFFFFF);
            tab.setTypeface(null, android.graphics.Typeface.BOLD);
            genreHolder[0] = genre;
            DialogUtils.buildGenreSections(context, genre, layout, extras, scale, names);
            // The clicked view, not the tab field, is animated: it scales to 0.95 over 100 ms,
            // then ScaleResetRunnable restores it.
            v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction(new ScaleResetRunnable(v)).start();
        }
    }
}

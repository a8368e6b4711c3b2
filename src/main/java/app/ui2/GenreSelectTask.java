/*
 * Dialog confirm action that takes the first genre in the array and has the callback's
 * MainActivity generate an outline from it and the tag selections map. In mode 0 it only generates
 * the outline. In any other mode it first stores the genre as currentGenre and clears
 * genreSelectionPending.
 */
package app.ui2;

import app.ui.MainModeCallback;
import com.welvalia.generator.MainActivity;
import com.welvalia.generator.model.NovelGenre;

import java.util.Map;

public final class GenreSelectTask implements DialogUtils.DialogAction {
    public final MainModeCallback callback;
    public final NovelGenre[] selectedGenres;
    public final Map genreSelections;

    public GenreSelectTask(MainModeCallback activity, NovelGenre[] selectedGenres, Map genreSelections) {
        this.callback = activity;
        this.selectedGenres = selectedGenres;
        this.genreSelections = genreSelections;
    }

    @Override // app.ui2.DialogUtils.DialogAction
    public final void onConfirm() {
        // The array must hold at least one element; an empty array throws here before anything
        // else runs.
        NovelGenre novelGenre = this.selectedGenres[0];
        switch (callback.mode) {
            case 0: {
                MainActivity activity = callback.activity;
                novelGenre.getDisplayName();
                // A null selections map is allowed and is passed through to generateOutline
                // unchanged.
                if (genreSelections != null) {
                    genreSelections.size();
                }
                activity.generateOutline(novelGenre, genreSelections);
                break;
            }
            // Any mode other than 0 also stores the genre before handing off.
            default: {
                MainActivity activity = callback.activity;
                novelGenre.getDisplayName();
                // Both fields are set before generateOutline is called, so they already hold the
                // new values during that call.
                activity.currentGenre = novelGenre;
                activity.genreSelectionPending = false;
                activity.generateOutline(novelGenre, genreSelections);
                break;
            }
        }
    }
}

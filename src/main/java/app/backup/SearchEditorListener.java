/*
 * Handles the search field's editor actions. On the search action it hides the soft keyboard,
 * using the search input's window token, and reports the event as handled. Every other action
 * returns false so the default handling continues.
 */
package app.backup;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public final class SearchEditorListener implements TextView.OnEditorActionListener {
    public final BackupFragment fragment;

    public SearchEditorListener(BackupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean isHandled = false;
        int lock = BackupFragment.lock;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            isHandled = true;
            // `getContext()` is called without a null check, so this relies on the fragment being
            // attached when the action fires.
            InputMethodManager imm = (InputMethodManager) fragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 0 hides the keyboard with no extra conditions. A null manager just skips hiding
            // while the event is still reported as handled.
            if (imm != null) imm.hideSoftInputFromWindow(fragment.searchInput.getWindowToken(), 0);
        }
        return isHandled;
    }
}

/*
 * Filters the novel list of BackupFragment on every edit of its search field and shows the
 * clear-search button only for a non-empty keyword; the before and after hooks do nothing.
 */
package app.backup;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public final class NovelTextWatcher implements TextWatcher {
    public final BackupFragment fragment;

    public NovelTextWatcher(BackupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // The whole current text, not just the edited range, becomes the filter keyword, so
        // clearing the field passes an empty string.
        String keyword = charSequence.toString();
        if (fragment.novelAdapter != null) {
            fragment.novelAdapter.filter(keyword);
        }
        if (fragment.clearSearchButton != null) {
            // The clear button shows only while the keyword is non-empty.
            fragment.clearSearchButton.setVisibility(keyword.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}

/*
 * Passes each pull-to-refresh gesture straight to the fragment's `reloadNovels`, keeping no state
 * besides the fragment reference.
 */
package app.backup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Swipe-refresh listener that reloads the fragment's novel list.
 */
public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final BackupFragment fragment;

    public RefreshListener(BackupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onRefresh() {
        fragment.reloadNovels();
    }
}

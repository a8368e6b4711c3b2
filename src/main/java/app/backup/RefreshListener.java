package app.backup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Swipe-refresh listener that only keeps a reference to the fragment.
 */
public final class RefreshListener implements SwipeRefreshLayout.f_2 {
    public final BackupFragment fragment;

    public RefreshListener(BackupFragment fragment) {
        this.fragment = fragment;
    }
}

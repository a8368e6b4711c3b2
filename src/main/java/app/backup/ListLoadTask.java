/*
 * Mode 0 reads all novels from the fragment's storage and posts them to the list view for display.
 * If reading throws, it posts a delayed `BackupListTask` instead, so the refresh still ends. Any
 * other mode stops the swipe-refresh spinner while the fragment is attached.
 */
package app.backup;

import android.view.View;

import java.util.ArrayList;

public final class ListLoadTask implements Runnable {
    public final int mode;
    public final BackupFragment fragment;

    public ListLoadTask(BackupFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        BackupFragment fragment;
        ArrayList _list;
        switch (mode) {
            case 0:
                fragment = this.fragment;
                int lock = BackupFragment.lock;
                try {
                    _list = fragment.novelStorage.listNovels();
                    View listView = fragment.listView;
                    // Posting through the list view moves the result onto the UI thread. If the
                    // view is gone, the loaded list is dropped.
                    if (listView != null) listView.post(new app.task.DispatchRunnable(fragment, 12, _list));
                }
                catch (Exception e) {
                    final String errMsg = e.getMessage();
                    View listView = fragment.listView;
                    // `BackupListTask` mode 1 waits 1000 ms and then clears the spinner, so a
                    // failed load still ends the refresh.
                    if (listView != null) listView.post(new BackupListTask(fragment, 1));
                }
                break;
            default:
                fragment = this.fragment;
                lock = BackupFragment.lock;
                // `getContext()` is null after the fragment detaches, and then the spinner is left
                // alone.
                if (fragment.getContext() != null) fragment.swipeRefresh.setRefreshing(false);
        }
    }
}

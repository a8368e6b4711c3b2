/*
 * Runs one of three steps chosen by `mode`. Mode 0 shows a progress dialog and asks the fragment's
 * backup client for the backup list, passing the dialog to `BackupListCallback`. Mode 1 schedules
 * a mode 2 task one second later on the swipe-refresh view. Any other mode stops the refresh
 * spinner.
 */
package app.backup;

import android.app.ProgressDialog;
import android.view.View;

public final class BackupListTask implements Runnable {
    public final int mode;
    public final BackupFragment fragment;

    public BackupListTask(BackupFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                int lock = BackupFragment.lock;
                ProgressDialog dialog = new ProgressDialog(fragment.requireContext());
                dialog.setMessage("正在获取备份列表...");
                dialog.show();
                fragment.backupClient.listBackups(new BackupListCallback(fragment, dialog));
                break;
            case 1:
                View swipeRefresh = fragment.swipeRefresh;
                // Posting on the view runs the follow-up on the UI thread after 1000 ms. If the
                // view is already null, nothing is scheduled and the spinner is left as it is.
                if (swipeRefresh != null) swipeRefresh.postDelayed(new BackupListTask(fragment, 2), 1000L);
                break;
            default:
                lock = BackupFragment.lock;
                // `getContext()` is null once the fragment is detached, so the spinner is only
                // touched while the fragment is still attached.
                if (fragment.getContext() != null) fragment.swipeRefresh.setRefreshing(false);
        }
    }
}

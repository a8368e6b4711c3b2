/*
 * Closes a backup progress dialog on the UI thread and tells the user why the backup stopped. Mode
 * 0 reports that there is no novel data to back up. Any other mode reports that the total backup
 * size went over 60MB and the backup was cancelled.
 */
package app.backup;

import android.app.ProgressDialog;
import android.widget.Toast;

public final class BackupToastTask implements Runnable {
    public final int mode;
    public final BackupFragment.BackupTask task;
    public final ProgressDialog dialog;

    public BackupToastTask(BackupFragment.BackupTask task, ProgressDialog dialog, int mode) {
        this.mode = mode;
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                this.dialog.dismiss();
                // The context comes from the task's owner fragment. `requireContext` throws if
                // that fragment is no longer attached.
                Toast.makeText(task.owner.requireContext(), "暂无小说数据需备份", Toast.LENGTH_SHORT).show();
                break;
            default:
                this.dialog.dismiss();
                // The longer message stays up longer.
                Toast.makeText(task.owner.requireContext(), "备份总大小超过60MB，备份已取消", Toast.LENGTH_LONG).show();
        }
    }
}

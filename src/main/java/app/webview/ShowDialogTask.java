/*
 * Lazily creates a non-cancelable LoadingDialog for the DelayedDialog and shows it if it is not
 * already showing. It then queues handler message 1 to fire after 10000 ms. Exceptions from
 * showing are logged through BackupIo.
 */
package app.webview;

import m1.BackupIo;

public final class ShowDialogTask implements Runnable {
    public final DelayedDialog owner;

    public ShowDialogTask(DelayedDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.owner.dialog == null) {
            DelayedDialog delayedDialog = this.owner;
            delayedDialog.dialog = delayedDialog.new LoadingDialog(delayedDialog.context);
            this.owner.dialog.setCancelable(false);
        }

        try {
            if (!this.owner.dialog.isShowing()) {
                this.owner.dialog.show();
                // The delayed message is queued only on an actual show, so running again while the
                // dialog is visible adds no extra message.
                this.owner.handler.sendEmptyMessageDelayed(1, 10000L);
            }
        } catch (Exception exception) {
            BackupIo.logException(exception);
        }

    }
}

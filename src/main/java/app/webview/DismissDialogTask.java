/*
 * Closes the DelayedDialog's dialog when it is showing. It first removes pending message 1, which
 * ShowDialogTask queues with a ten-second delay. Any exception from this is logged through
 * BackupIo.
 */
package app.webview;

import m1.BackupIo;

public final class DismissDialogTask implements Runnable {
    public final DelayedDialog host;

    public DismissDialogTask(DelayedDialog delayedDialog) {
        this.host = delayedDialog;
    }

    @Override
    public final void run() {
        if (this.host.dialog != null && this.host.dialog.isShowing()) {
            try {
                this.host.handler.removeMessages(1);
                this.host.dialog.dismiss();
            } catch (Exception exception) {
                BackupIo.logException(exception);
            }
        }
    }
}

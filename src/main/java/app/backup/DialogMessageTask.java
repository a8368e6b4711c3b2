/*
 * Changes only the text of a progress dialog, so a worker thread can post it and show the current
 * stage. `messageKind` 0 shows list parsing, 1 a full restore, 2 file verification, and any other
 * value data encryption.
 */
package app.backup;

import android.app.ProgressDialog;

public final class DialogMessageTask implements Runnable {
    public final int messageKind;
    public final ProgressDialog dialog;

    public DialogMessageTask(ProgressDialog dialog, int messageKind) {
        this.messageKind = messageKind;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        ProgressDialog dialog;
        switch(messageKind){
            case 0:
                dialog = this.dialog;
                int lock = BackupFragment.lock;
                dialog.setMessage("正在解析列表...");
                return;
            case 1:
                dialog = this.dialog;
                lock = BackupFragment.lock;
                dialog.setMessage("正在全量恢复...");
                return;
            case 2:
                this.dialog.setMessage("校验文件...");
                return;
            default:
                this.dialog.setMessage("正在加密数据...");
                return;
        }
    }
}

/*
 * Runnable that always passes its owner and dialog to MemberRechargeCallback.dismissAndFinish. The
 * switch has only a default branch, so mode has no effect on what runs.
 */
package app.ui;

import android.app.Dialog;

public final class DialogDismissTask implements Runnable {
    public final int mode;
    public final MemberRechargeCallback owner;
    public final Dialog dialog;

    public DialogDismissTask(MemberRechargeCallback owner, Dialog dialog, int i) {
        this.mode = i;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        switch (mode) {
            default:
                MemberRechargeCallback.dismissAndFinish(this.owner, this.dialog);
        }
    }
}

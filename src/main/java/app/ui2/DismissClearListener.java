/*
 * Dismiss listener that clears the manager's updateDialog field, so the manager stops referring to
 * a dialog that has been closed.
 */
package app.ui2;

import android.content.DialogInterface;

public final class DismissClearListener implements DialogInterface.OnDismissListener {
    public final UpdateManager updateManager;

    public DismissClearListener(UpdateManager updateManager) {
        this.updateManager = updateManager;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        this.updateManager.updateDialog = null;
    }
}

/*
 * Handles a confirm button. The untyped fields are cast differently for each mode. Mode 0 reads
 * them as a fragment and a novel and queues a `TaskRunnable` for that novel on the shared
 * `TaskRunner`. Any other mode passes the first element of an int array to a choice callback.
 */
package app.backup;

import com.welvalia.generator.model.Novel;

import app.ui2.DialogUtils;
import app.ui2.TaskRunner;

public final class DialogActionCallback implements DialogUtils.DialogAction {
    public final int mode;
    public final Object first;
    public final Object second;

    public DialogActionCallback(Object first, int mode, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onConfirm() {
        switch(mode){
            case 0:
                final BackupFragment fragment = (BackupFragment) this.first;
                final Novel novel = (Novel) this.second;
                int lock = BackupFragment.lock;
                // The work runs through `TaskRunner` rather than inline inside this click handler.
                TaskRunner.getInstance().execute(new app.tasks2.TaskRunnable(fragment, 12, novel));
                return;
            // The array is read when the button is pressed, so a value written into it after this
            // callback was built is the one passed on. The array needs at least one element.
            default:
                ((DialogUtils.ChoiceCallback) this.first).onChoice(((int[]) this.second)[0]);
        }
    }
}

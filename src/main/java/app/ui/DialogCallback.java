/*
 * Runs a dialog's confirm action chosen by caseId. Case 1 starts the settings logout animation,
 * case 2 runs the given Runnable, and any other number deletes the NovelTextFragment's
 * pendingFile.
 */
package app.ui;

import com.welvalia.generator.SettingsActivity;

import app.backup.NovelTextFragment;
import app.ui2.DialogUtils;
import novellist.PlanAdapter;

public final class DialogCallback implements PlanAdapter.PlanSelectListener, DialogUtils.DialogAction {

    public final int caseId;

    public final Object target;

    public DialogCallback(int caseId, Object target) {
        this.caseId = caseId;
        this.target = target;
    }

    @Override
    public final void onConfirm() {
        switch (caseId) {
            case 1: {
                SettingsActivity settingsActivity = (SettingsActivity) target;
                settingsActivity.playLogoutAnimation();
                break;
            }

            case 2:
                Runnable runnable = (Runnable) target;
                runnable.run();
                break;

            default:
                NovelTextFragment fragment = (NovelTextFragment) target;
                // The card is hidden and the list refreshed only when delete returns true, so a
                // failed delete leaves the screen as it was.
                if (fragment.pendingFile.getFile().delete()) {
                    fragment.hideContentCard();
                    fragment.refreshFileList();
                }
                break;
        }
    }
}

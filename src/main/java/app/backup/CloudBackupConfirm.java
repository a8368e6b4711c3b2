/*
 * Runs when the user confirms the cloud backup prompt. It opens a choice dialog of backup types,
 * and the pick goes to `BackupTypeChoice`.
 */
package app.backup;

import app.ui2.DialogUtils;

public final class CloudBackupConfirm implements DialogUtils.DialogAction {
    public final BackupFragment fragment;

    public CloudBackupConfirm(BackupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onConfirm() {
        int lock = BackupFragment.lock;
        // Only the plain backup option is listed here.
        DialogUtils.showChoiceDialog(fragment.requireContext(), "选择备份类型", "请选择您希望的备份方式", new String[]{"普通备份"}, new BackupTypeChoice(fragment));
    }
}

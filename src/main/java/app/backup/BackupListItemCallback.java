/*
 * Handles a tap in the backup list dialog. The index picks the CloudBackup from the same list that
 * built the labels. A second dialog then offers full restore, partial restore or delete for that
 * backup, and BackupOptionCallback answers it.
 */
package app.backup;

import androidx.activity.Helpers;

import app.ui2.DialogUtils;

import com.welvalia.generator.model.CloudBackup;

import java.util.List;

public final class BackupListItemCallback implements DialogUtils.ChoiceCallback {
   public final BackupFragment fragment;
   public final List items;

   public BackupListItemCallback(BackupFragment fragment, List items) {
      this.fragment = fragment;
      this.items = items;
   }

   public final void onChoice(int which) {
      CloudBackup backup = (CloudBackup)this.items.get(which);

      String[] options = new String[]{"完整恢复", "部分恢复 (选书)", "删除备份"};
      DialogUtils.showChoiceDialog(fragment.requireContext(), "备份操作", Helpers.builder("请选择对备份 ").append(backup.getFormattedBackupTime()).append(" 的操作").toString(), options, new BackupOptionCallback(fragment, backup));
   }
}

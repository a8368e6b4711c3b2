/*
 * Acts on the option picked for one backup. The indexes follow the options array built in
 * BackupListItemCallback: 0 is a full restore and 1 a partial restore with book selection. 2 is a
 * delete, which first needs a confirm dialog handled by NovelActionListener with kind 2. Any other
 * index does nothing.
 */
package app.backup;

import androidx.activity.Helpers;

import app.ui2.DialogUtils;

import com.welvalia.generator.model.CloudBackup;

public final class BackupOptionCallback implements DialogUtils.ChoiceCallback {
   public final BackupFragment fragment;
   public final CloudBackup backup;

   public BackupOptionCallback(BackupFragment fragment, CloudBackup backup) {
      this.fragment = fragment;
      this.backup = backup;
   }

   public final void onChoice(int which) {
      if (which == 0) {
         BackupFragment.startRestore(this.fragment, this.backup, false);
      } else if (which == 1) {
         BackupFragment.startRestore(this.fragment, this.backup, true);
      } else if (which == 2) {

         DialogUtils.showConfirm(fragment.requireContext(), "\u26a0\ufe0f 删除备份", Helpers.builder("确定要删除 ").append(backup.getFormattedBackupTime()).append(" 的备份吗？\n此操作不可撤销！").toString(), "确认删除", "取消", new NovelActionListener(fragment, 2, backup));
      }
   }
}

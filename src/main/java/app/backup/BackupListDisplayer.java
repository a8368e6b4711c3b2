/*
 * Runnable whose behaviour is picked by kind, with three untyped slots whose classes depend on
 * that kind; a wrong pairing fails with ClassCastException inside run. Callers pass a callback,
 * fragment or reporter first, a dialog or value second, and a list, exception or string third.
 * Most kinds touch views and are posted with runOnUiThread. Kind 3 does the rename itself and then
 * posts its result back through runOnUiThread as a NovelRenameCallback.
 */
package app.backup;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Toast;

import app.ui2.DialogUtils;
import app.ui2.ErrorReporter;

import com.welvalia.generator.model.CloudBackup;
import com.welvalia.generator.model.Novel;

import java.io.Serializable;
import java.util.List;

/**
 * With kind 0 it shows the fetched cloud backup list; kinds 2, 4 and 5 report a failed restore,
 * delete or list fetch; kind 3 renames a novel off the UI thread; any other kind shows an error toast
 * from the given texts.
 */
public final class BackupListDisplayer implements Runnable {
   public final int kind;
   public final Object first;
   public final Object second;
   public final Object third;

   public BackupListDisplayer(Object first, Object second, Serializable third, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.third = third;
   }

   public final void run() {
      switch (this.kind) {
         case 0:
            BackupListCallback backupListCallback = (BackupListCallback)this.first;
            ProgressDialog progressDialog = (ProgressDialog)this.second;
            List<CloudBackup> list = (List)this.third;
            // The dialog is dismissed first, so it closes whether the list turns out full or
            // empty.
            progressDialog.dismiss();
            BackupFragment fragment = backupListCallback.fragment;

            if (list != null && !list.isEmpty()) {
               // Each label is the formatted backup time followed by the size in parentheses, as
               // "<time> (<size>)". Index i in the dialog maps to list.get(i), and
               // BackupListItemCallback relies on that.
               String[] options = new String[list.size()];

               for(int i = 0; i < list.size(); ++i) {
                  CloudBackup backup = list.get(i);
                  options[i] = backup.getFormattedBackupTime() + " (" + backup.getFormattedFileSize() + ")";
               }

               DialogUtils.showChoiceDialog(fragment.requireContext(), "选择要恢复的备份", "请选择一个云端备份版本", options, new BackupListItemCallback(fragment, list));
               return;
            }

            // A null list is handled the same as an empty one.
            Toast.makeText(fragment.requireContext(), "暂无备份记录", Toast.LENGTH_SHORT).show();
            break;
         case 2:
            ((ProgressDialog)this.second).dismiss();
            // Kind 2: first is the BackupFragment and third is the restore exception, whose
            // message is appended to the toast.
            Toast.makeText(((BackupFragment)this.first).requireContext(), "恢复失败: " + ((Exception)this.third).getMessage(), Toast.LENGTH_SHORT).show();
            break;
         case 3:
            BackupFragment owner = (BackupFragment)this.first;
            Novel novel = (Novel)this.second;
            // renameNovel reports failure as false, and NovelRenameCallback turns that into the
            // failure toast.
            boolean renamed = owner.novelStorage.renameNovel(novel, (String)this.third);
            owner.requireActivity().runOnUiThread(new NovelRenameCallback(owner, renamed, novel));
            break;
         case 4:
            ((ProgressDialog)this.second).dismiss();
            // Kind 4 comes from DownloadErrorCallback, so the fragment is reached through that
            // callback.
            Toast.makeText(((DownloadErrorCallback)this.first).fragment.requireContext(), "删除失败: " + ((Exception)this.third).getMessage(), Toast.LENGTH_SHORT).show();
            break;
         case 5:
            ((ProgressDialog)this.second).dismiss();
            Toast.makeText(((BackupListCallback)this.first).fragment.requireContext(), "获取备份列表失败: " + ((Exception)this.third).getMessage(), Toast.LENGTH_SHORT).show();
            break;
         // Default: first is an ErrorReporter, second a message, and third an optional detail that
         // goes on a new line when it is non-empty.
         default:
            ErrorReporter errorReporter = (ErrorReporter)this.first;
            String string = (String)this.second;
            String string1 = (String)this.third;
            try {
               Toast toast;
               if (!TextUtils.isEmpty(string1)) {
                  toast = Toast.makeText(errorReporter.appContext, string + "\n" + string1, Toast.LENGTH_LONG);
               } else {
                  toast = Toast.makeText(errorReporter.appContext, string, Toast.LENGTH_LONG);
               }

               toast.show();
            } catch (Exception ex) {
               ex.getMessage();

               // If building or showing the toast throws, one more try is made with the combined
               // text; a second failure is swallowed.
               try {
                  Toast.makeText(errorReporter.appContext, string + "\n" + string1, Toast.LENGTH_LONG).show();
               } catch (Exception e) {
                  e.getMessage();
               }
            }
      }
   }
}

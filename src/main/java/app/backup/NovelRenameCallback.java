package app.backup;

import android.widget.Toast;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.model.Novel;

public final class NovelRenameCallback implements Runnable {
   public final BackupFragment fragment;
   public final boolean success;
   public final Novel novel;

   public NovelRenameCallback(BackupFragment fragment, boolean success, Novel novel) {
      this.fragment = fragment;
      this.success = success;
      this.novel = novel;
   }

   /**
    * Runs after a rename attempt. A failure only shows a toast.
    */
   public final void run() {
      if (this.success) {
         Toast.makeText(this.fragment.getContext(), "重命名成功", Toast.LENGTH_SHORT).show();
         if (this.fragment.getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)this.fragment.getActivity();
            if (this.novel != null) {
               // renameNovel has already moved the open novel onto the renamed object. When the
               // open novel is the renamed one, it is replaced and its name is shown again.
               if (mainActivity.currentNovel != null && this.fragment.novelStorage.currentNovel == this.novel) {
                  mainActivity.currentNovel = this.novel;
                  mainActivity.updateNovelName(this.novel);
               }

               // The activity's list is reloaded only when a renamed novel is given, but this page's
               // list reloads on every success.
               mainActivity.reloadNovels();
            }
         }

         this.fragment.reloadNovels();
      } else {
         Toast.makeText(this.fragment.getContext(), "❌ 重命名失败，该名称可能已存在", Toast.LENGTH_SHORT).show();
      }
   }
}

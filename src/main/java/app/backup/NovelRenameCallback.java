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
         Toast.makeText(this.fragment.i(), "重命名成功", Toast.LENGTH_SHORT).show();
         if (this.fragment.f() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)this.fragment.f();
            if (this.novel != null) {
               // Matches by path. When the open novel is the renamed one, it is replaced by the
               // renamed object and its name is shown again.
               if (mainActivity.currentNovel != null && mainActivity.currentNovel.getNovelPath().equals(this.novel.getNovelPath())) {
                  mainActivity.currentNovel = this.novel;
                  mainActivity.updateNovelName(this.novel);
               }

               // The novel list is reloaded only when a renamed novel is given, but backups reload
               // on every success.
               mainActivity.reloadNovels();
            }
         }

         this.fragment.reloadBackups();
      } else {
         Toast.makeText(this.fragment.i(), "❌ 重命名失败，该名称可能已存在", Toast.LENGTH_SHORT).show();
      }
   }
}

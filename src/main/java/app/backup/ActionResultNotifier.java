/*
 * Runnable that reports the outcome of one of two operations, chosen by the kind set in the
 * constructor. Kind 0 holds a BackupFragment, a success flag and a Novel, and reports a novel
 * delete: it shows a toast, then on success removes the novel from a MainActivity host and reloads
 * the fragment's list. Kind 1 holds a Context, a toast flag and an IOException, and reports a
 * failed update check. Both kinds share the four fields, so the class of each field depends on
 * kind.
 */
package app.backup;

import android.content.Context;
import android.widget.Toast;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.model.Novel;

import java.io.IOException;

public final class ActionResultNotifier implements Runnable {
   public final int kind;
   public final Object target;
   public final boolean flag;
   public final Object payload;

   public ActionResultNotifier(BackupFragment fragment, boolean success, Novel novel) {
      this.kind = 0;
      this.target = fragment;
      this.flag = success;
      this.payload = novel;
   }

   public ActionResultNotifier(boolean showToast, Context context, IOException error) {
      this.kind = 1;
      this.flag = showToast;
      this.target = context;
      this.payload = error;
   }

   public final void run() {
      switch (this.kind) {
         case 0:
            BackupFragment fragment = (BackupFragment)this.target;
            boolean success = this.flag;
            Novel novel = (Novel)this.payload;

            if (success) {
               Toast.makeText(fragment.getContext(), "删除成功", Toast.LENGTH_SHORT).show();
               // Only a MainActivity host drops the novel from its list. The novel list is
               // reloaded on every successful delete.
               if (fragment.getActivity() instanceof MainActivity) {
                  ((MainActivity)fragment.getActivity()).removeNovel(novel);
               }

               fragment.reloadNovels();
               return;
            }

            Toast.makeText(fragment.getContext(), "❌ 删除失败", Toast.LENGTH_SHORT).show();
            break;
         // Any kind but 0 takes this branch; when the flag is false the failure shows nothing.
         default:
            boolean flag = this.flag;
            Context context = (Context)this.target;
            IOException e = (IOException)this.payload;
            if (flag) {
               Toast.makeText(context, "检查更新失败，请检查网络", Toast.LENGTH_SHORT).show();
            }

            e.getMessage();
      }
   }
}

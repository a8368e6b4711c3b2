package app.backup;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.activity.e_2;
import androidx.activity.result.d_2;
import androidx.fragment.app.x_2;

import com.welvalia.generator.TextEditorActivity;

/**
 * kind 0 hides the content card, kind 1 opens the pending file in TextEditorActivity, and any
 * other kind toggles the sort order.
 */
public final class FragmentClickListener implements View.OnClickListener {
   public final int kind;
   public final NovelTextFragment fragment;

   public FragmentClickListener(NovelTextFragment fragment, int kind) {
      this.kind = kind;
      this.fragment = fragment;
   }

   public final void onClick(View view) {
      switch (this.kind) {
         case 0:
            NovelTextFragment fragment = this.fragment;
            fragment.hideContentCard();
            break;

         case 1:
            NovelTextFragment fragment1 = this.fragment;
            // With no pending file the click does nothing.
            if (fragment1.pendingFile != null) {
               Intent intent = new Intent(fragment1.f(), TextEditorActivity.class);
               intent.putExtra("file_path", fragment1.pendingFile.getFile().getAbsolutePath());
               intent.putExtra("file_name", fragment1.pendingFile.getName());
               intent.putExtra("file_type", fragment1.pendingFile.getType());
               // Throws when fragment1.s is null, before any launch state is touched.
               if (fragment1.s == null) {
                  throw new IllegalStateException("Fragment " + fragment1 + " not attached to Activity");
               }

               // Start the editor through the parent fragment manager's result launcher
               x_2 fragmentManager = fragment1.m();
               // When fragmentManager.t_2 is null the click ends in an exception and nothing is
               // queued.
               if (fragmentManager.t_2 == null) {
                  fragmentManager.n_3.getClass();
                  throw new IllegalStateException("Starting activity with a requestCode requires a FragmentActivity host");
               } else {
                  x_2.l_2 launchedInfo = new x_2.l_2(fragment1.e_4);
                  fragmentManager.w.addLast(launchedInfo);
                  d_2 launcher = fragmentManager.t_2;
                  Integer integer = (Integer)launcher.d.c.get(launcher.b);
                  if (integer == null) {
                     throw new IllegalStateException(e_2.s("Attempting to launch an unregistered ActivityResultLauncher with contract ").append(launcher.c).append(" and input ").append(intent).append(". You must ensure the ActivityResultLauncher is registered before calling launch().").toString());
                  } else {
                     // The key is added before launching and removed again if the launch throws,
                     // so a failed launch leaves no entry behind in launcher.d.e. The exception is
                     // then rethrown.
                     launcher.d.e.add(launcher.b);

                     try {
                        launcher.d.b(integer, launcher.c, intent);
                     } catch (Exception e1) {
                        launcher.d.e.remove(launcher.b);
                        throw e1;
                     }
                  }
               }
            }
            break;

         default:
            NovelTextFragment textFragment = this.fragment;

            // NaturalOrderComparator reads sortDescending on every compare, so flipping it and
            // refreshing reorders the list. The label shows the new state.
            textFragment.sortDescending = !textFragment.sortDescending;
            ((TextView)view).setText(textFragment.sortDescending ? "倒序" : "正序");
            textFragment.refreshFileList();
      }
   }
}

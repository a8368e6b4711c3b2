/*
 * Click handler for NovelTextFragment, with the action chosen by kind. Kind 0 hides the content
 * card, 1 opens the selected file in TextEditorActivity, and any other kind toggles the sort
 * order.
 */
package app.backup;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welvalia.generator.TextEditorActivity;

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
            fragment.hideContentCard();
            break;

         case 1:
            if (fragment.pendingFile != null) {
               // The editor gets the file's absolute path, name and type; request code 1001 lets
               // the result be matched to this request.
               Intent intent = new Intent(fragment.getActivity(), TextEditorActivity.class);
               intent.putExtra("file_path", fragment.pendingFile.getFile().getAbsolutePath());
               intent.putExtra("file_name", fragment.pendingFile.getName());
               intent.putExtra("file_type", fragment.pendingFile.getType());
               fragment.startActivityForResult(intent, 1001);
            }
            break;

         default:

            // The clicked view must be a TextView. Its label shows the new order, and the list is
            // refreshed so that order applies.
            fragment.sortDescending = !fragment.sortDescending;
            ((TextView)view).setText(fragment.sortDescending ? "倒序" : "正序");
            fragment.refreshFileList();
      }
   }
}

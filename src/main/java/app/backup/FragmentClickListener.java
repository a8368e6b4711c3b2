package app.backup;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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
               Intent intent = new Intent(fragment1.getActivity(), TextEditorActivity.class);
               intent.putExtra("file_path", fragment1.pendingFile.getFile().getAbsolutePath());
               intent.putExtra("file_name", fragment1.pendingFile.getName());
               intent.putExtra("file_type", fragment1.pendingFile.getType());
               fragment1.startActivityForResult(intent, 1001);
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

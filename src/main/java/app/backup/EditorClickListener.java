/*
 * Click handler for NovelTextFragment buttons, with the action fixed by kind at construction. Kind
 * 0 copies the shown file text to the clipboard, 1 asks to confirm deleting the selected file, and
 * any other value refreshes the file list.
 */
package app.backup;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import androidx.activity.Helpers;

import app.ui.DialogCallback;
import app.ui2.DialogUtils;

public final class EditorClickListener implements View.OnClickListener {
   public final int kind;
   public final NovelTextFragment fragment;

   public EditorClickListener(NovelTextFragment fragment, int kind) {
      this.kind = kind;
      this.fragment = fragment;
   }

   public final void onClick(View view) {
      switch (this.kind) {
         case 0:
            String string = fragment.fileContentView.getText().toString();
            // The placeholder text shown for an empty file counts as empty, so it is never copied.
            if (!string.isEmpty() && !string.equals("文件内容为空")) {
               ClipboardManager clipboardManager = (ClipboardManager)fragment.requireContext().getSystemService("clipboard");
               ClipData clipData = ClipData.newPlainText("Novel Content", string);
               // When getSystemService returns null, nothing is copied and no toast appears.
               if (clipboardManager == null) {
                  return;
               }

               clipboardManager.setPrimaryClip(clipData);
               Toast.makeText(fragment.getContext(), "内容已复制到剪切板", Toast.LENGTH_SHORT).show();
            } else {
               Toast.makeText(fragment.getContext(), "内容为空，无法复制", Toast.LENGTH_SHORT).show();
            }
            break;

         case 1:
            // With no selected file the click is ignored; on confirm, DialogCallback with kind 3
            // carries out the delete.
            if (fragment.pendingFile != null) {
               DialogUtils.showConfirm(fragment.requireContext(), "\u26a0\ufe0f 确认删除", Helpers.builder("确定要删除文件 「").append(fragment.pendingFile.getName()).append("」 吗？").toString(), "确认删除", "返回", new DialogCallback(3, fragment));
            }
            break;

         default:

            fragment.refreshFileList();
      }
   }
}

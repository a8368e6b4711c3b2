/*
 * Receives the password typed for an encrypted backup file. An empty entry shows a toast and opens
 * the prompt again with the same file and overwrite choice. Any other text starts the encrypted
 * restore with that password.
 */
package app.backup;

import android.widget.Toast;

import app.ui2.DialogUtils;

import java.io.File;

public final class PasswordCallback implements DialogUtils.InputCallback {
   public final BackupFragment fragment;
   public final File file;
   public final boolean overwrite;

   public PasswordCallback(BackupFragment fragment, File file, boolean overwrite) {
      this.fragment = fragment;
      this.file = file;
      this.overwrite = overwrite;
   }

   public final void onInput(String text) {
      boolean over = this.overwrite;
      if (text.isEmpty()) {
         Toast.makeText(fragment.requireContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
         fragment.promptPassword(this.file, over);
      } else {
         fragment.restoreEncrypted(this.file, text, over);
      }
   }
}

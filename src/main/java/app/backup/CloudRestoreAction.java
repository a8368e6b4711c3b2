package app.backup;

import android.app.ProgressDialog;

import app.ai.DownloadUrlCallback;
import app.ai.NovelBackupClient;
import app.ui2.DialogUtils;
import app.ui2.UserPrefs;

import com.welvalia.generator.model.CloudBackup;

import n5.s_2;
import n5.u_2;
import r5.e_2;

public final class CloudRestoreAction implements DialogUtils.DialogAction {
   public final BackupFragment fragment;
   public final CloudBackup backup;
   public final boolean overwrite;

   public CloudRestoreAction(BackupFragment fragment, CloudBackup backup, boolean overwrite) {
      this.fragment = fragment;
      this.backup = backup;
      this.overwrite = overwrite;
   }

   /**
    * Shows a progress dialog that cannot be cancelled, then requests a download URL for the chosen
    * backup. The reply goes to a RestoreUrlCallback.
    */
   public final void onConfirm() {
      BackupFragment fragment = this.fragment;
      CloudBackup backup = this.backup;
      boolean overwrite = this.overwrite;
      ProgressDialog dialog = new ProgressDialog(fragment.P());
      dialog.setTitle("正在恢复");
      dialog.setMessage("获取下载链接...");
      dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      dialog.setMax(100);
      dialog.setCancelable(false);
      dialog.show();
      NovelBackupClient client = fragment.backupClient;
      Long id = backup.getId();
      RestoreUrlCallback callback = new RestoreUrlCallback(fragment, dialog, overwrite);
      String token = UserPrefs.getInstance(client.context).getToken();
      // Without a stored token no request is made. The callback gets the not-logged-in error
      // directly, so it still handles the dialog.
      if (token != null && !token.isEmpty()) {
         u_2.a_2 builder = new u_2.a_2();
         // The URL is the base URL plus "/download-url/" plus the id, so id 42 gives
         // <base>/download-url/42.
         builder.e(client.getBaseUrl() + "/download-url/" + id);
         builder.a("Authorization", "Bearer " + token);
         builder.d("GET", null);
         u_2 request = builder.b();
         s_2 httpClient = client.httpClient;
         new e_2(httpClient, request, false).e(new DownloadUrlCallback(callback));
      } else {
         callback.onError(new Exception("未登录，请先登录"));
      }
   }
}

package app.backup;

import android.app.ProgressDialog;

import app.ai.DownloadUrlCallback;
import app.ai.NovelBackupClient;
import app.ui2.DialogUtils;
import app.ui2.UserPrefs;

import com.welvalia.generator.model.CloudBackup;

import okhttp3.OkHttpClient;
import okhttp3.Request;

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
    * backup. The reply goes to a LinkFetchCallback.
    */
   public final void onConfirm() {
      boolean overwrite = this.overwrite;
      ProgressDialog dialog = new ProgressDialog(fragment.requireContext());
      dialog.setTitle("正在恢复");
      dialog.setMessage("获取下载链接...");
      dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      dialog.setMax(100);
      dialog.setCancelable(false);
      dialog.show();
      NovelBackupClient client = fragment.backupClient;
      Long id = backup.getId();
      LinkFetchCallback callback = new LinkFetchCallback(fragment, dialog, overwrite);
      String token = UserPrefs.getInstance(client.context).getAuthToken();
      // Without a stored token no request is made. The callback gets the not-logged-in error
      // directly, so it still handles the dialog.
      if (token != null && !token.isEmpty()) {
         Request.Builder builder = new Request.Builder();
         // The URL is the backup API URL plus "/download-url/" plus the id, so id 42 gives
         // <base>/api/v1/novel/backup/download-url/42.
         builder.url(client.getBackupApiUrl() + "/download-url/" + id);
         builder.addHeader("Authorization", "Bearer " + token);
         builder.method("GET", null);
         Request request = builder.build();
         OkHttpClient httpClient = client.client;
         httpClient.newCall(request).enqueue(new DownloadUrlCallback(callback));
      } else {
         callback.showError(new Exception("未登录，请先登录"));
      }
   }
}

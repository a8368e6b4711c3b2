/*
 * Uploads a finished backup file to the URL handed out by NovelBackupClient, then reports
 * completion under the upload id. On a successful reply it stores the time in shared preferences
 * and posts a notification. Calls nest strictly: onToken starts the upload, the upload's
 * onComplete sends the completion request, and that OkHttp callback finishes the work. The shared
 * UpdateState carries the running flag. Every failure path goes through cleanupOnError, while the
 * reply path deletes the file and clears the flag itself.
 */
package app.ui2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import app.ai.NovelBackupClient;
import app.backup.BackupIo;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Runs once an upload URL is issued. It uploads the backup file, then marks the backup complete
 * with the file's length and MD5. Each outcome deletes the file and clears state.running.
 */
public final class BackupCallback implements NovelBackupClient.UploadTokenListener {
    public final Context context;
    /**
     * The backup file. It is read after the upload and deleted once the completion request answers
     * or any step fails.
     */
    public final File file;
    public final NovelBackupClient backupClient;
    /**
     * Shared state whose running flag is set false on each completion and error path below.
     */
    public final UpdateState state;

    public BackupCallback(UpdateState updateState, NovelBackupClient client, File backup, Context appContext) {
        this.state = updateState;
        this.backupClient = client;
        this.file = backup;
        this.context = appContext;
    }

    @Override
    public final void onToken(String uploadUrl, String uploadId) {
        // The uploadId from the token is held by the closure and reused when the upload is marked
        // complete. Progress is ignored and only error and completion act.
        this.backupClient.uploadFile(uploadUrl, this.file, new NovelBackupClient.UploadProgressListener() {

            @Override
            public final void onError(Exception error) {
                state.cleanupOnError(file, error);
            }

            @Override
            public final void onProgress(int percent) {
            }

            @Override
            public final void onComplete() {
                // The MD5 is read before the file is deleted further down. A read error or
                // request error is routed to cleanupOnError.
                try {
                    String content = BackupIo.readContent(file);
                    long length = file.length();
                    backupClient.markBackupComplete(uploadId, length, content, 0, new Callback() {

                        @Override
                        public final void onResponse(Call call, Response response) {
                            // Only a 2xx status counts as success. It stamps last_auto_backup_time
                            // in backup_prefs with the current wall-clock time in milliseconds.
                            if (response.isSuccessful()) {
                                UpdateState updateState = state;
                                Context context = BackupCallback.this.context;
                                long currentTimeMillis = System.currentTimeMillis();
                                updateState.getClass();
                                context.getSharedPreferences("backup_prefs", Context.MODE_PRIVATE).edit().putLong("last_auto_backup_time", currentTimeMillis).apply();
                                
                                UpdateState updateState2 = state;
                                Context context2 = BackupCallback.this.context;
                                updateState2.getClass();
                                NotificationManager notificationManager = (NotificationManager) context2.getSystemService(Context.NOTIFICATION_SERVICE);
                                // Creating the channel on every success does not duplicate it,
                                // because re-creating a channel with an existing id leaves one
                                // channel. Low importance keeps the notification silent.
                                NotificationChannel channel = new NotificationChannel("auto_backup_channel", "自动备份", NotificationManager.IMPORTANCE_LOW);
                                notificationManager.createNotificationChannel(channel);
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(context2, "auto_backup_channel");
                                builder.setSmallIcon(android.R.drawable.stat_sys_upload);
                                builder.setContentTitle("自动备份成功");
                                builder.setContentText("您的数据已安全存储在云端");
                                builder.setAutoCancel(true);
                                // The fixed id 1001 makes a later success replace the earlier
                                // notification instead of stacking a new one. Auto-cancel removes
                                // it when tapped.
                                notificationManager.notify(1001, builder.build());

                                
                            } else {
                                // A non-2xx status becomes an Exception carrying the code, e.g.
                                // "Response code: 500", and gets the same cleanup as other
                                // failures. Control then still falls through to the deletion
                                // below.
                                state.cleanupOnError(BackupCallback.this.file, new Exception(androidx.activity.Helpers.builder("Response code: ").append(response.code()).toString()));
                            }
                            
                            
                            UpdateState updateState4 = state;
                            File file = BackupCallback.this.file;
                            updateState4.getClass();
                            // Runs after both branches, so the file is removed and running cleared
                            // on a non-2xx status too. The null and exists checks make this a
                            // no-op when cleanupOnError already deleted the file.
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                            state.running = false;
                            // Closing the response releases its connection. It is reached only
                            // when the steps above do not throw.
                            response.close();
                        }

                        @Override
                        public final void onFailure(Call call, IOException error) {
                            // The completion request failed at the network or I/O level. The file
                            // is deleted, running is cleared, and no notification is posted.
                            state.cleanupOnError(file, error);
                        }
                    });
                } catch (Exception error) {
                    state.cleanupOnError(file, error);
                }
            }
        });
    }

    @Override
    public final void onError(Exception error) {
        // Token failure path. Nothing is uploaded, and the file is deleted and running cleared.
        this.state.cleanupOnError(this.file, error);
    }
}

/*
 * Runs the app-update flow. A lazily created singleton asks the server whether a newer version
 * exists and shows an optional or forced update dialog. It then downloads the APK with OkHttp,
 * reports progress in a notification and hands the file to the system installer. Network callbacks
 * arrive off the main thread and post their results to the main looper, where dialog and toast
 * work happens. The checking and downloading flags stop a second check or download from starting
 * while one runs, and the dialog and progress-view fields are shared with DownloadDialogListener
 * and ProgressUpdateTask.
 */
package app.ui2;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.welvalia.generator.api.ApiClient;
import app.backup.ActionResultNotifier;
import app.ui.UpdateDownloadCallback;

import com.welvalia.generator.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class UpdateManager {
    private static final String CHANNEL_ID = "app_update_channel";
    /**
     * Every progress update notifies under this one id, so each call replaces the previous
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 2001;
    public static UpdateManager instance;
    public NotificationManager notificationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while an update check is in flight and reset in both network callbacks; checkUpdate
     * returns at once while it is true.
     */
    public boolean checking = false;
    /**
     * Set by downloadApk; while it is true, further download requests only show a toast.
     */
    public boolean downloading = false;
    public Dialog updateDialog;
    /**
     * DownloadDialogListener sets the dialog and both views to null on failure, and
     * ProgressUpdateTask writes to the views only while they are non-null.
     */
    public Dialog progressDialog;
    public ProgressBar progressBar;
    public TextView progressText;
    /**
     * Holds the application context, so the singleton does not keep an Activity; the notification
     * builder is created with it.
     */
    public Context appContext;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Holds the info of a forced update shown by showUpdateDialog; an optional update sets it to
     * null.
     */
    public JSONObject pendingUpdateInfo;

    /**
     * Creates a low-importance channel with lights, vibration and sound off, so progress updates
     * stay silent. A null NotificationManager skips channel creation and later notify calls.
     */
    public UpdateManager(Context context) {
        this.appContext = context.getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "\u5e94\u7528\u66f4\u65b0", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("\u663e\u793a\u5e94\u7528\u66f4\u65b0\u4e0b\u8f7d\u8fdb\u5ea6");
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Synchronized lazy singleton: only the first caller's context is used, and later contexts are
     * ignored.
     */
    public static synchronized UpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateManager(context);
        }
        return instance;
    }

    public interface DownloadListener2 {
    }

    /**
     * Sends the installed version code and name to the update-check endpoint. showToast is passed
     * on to the result runnables, which decide what the user sees.
     */
    public final void checkUpdate(final Context context, final boolean showToast) {
        if (checking) {
            return;
        }

        checking = true;
        if (showToast) {
            Toast.makeText(context, "\u6b63\u5728\u68c0\u67e5\u66f4\u65b0...", Toast.LENGTH_SHORT).show();
        }

        PackageInfo packageInfo;
        String versionName;
        // Each lookup falls back on its own: the name becomes 1.0.0 and the code 0 if the package
        // cannot be found.
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "1.0.0";
        }
        int versionCode;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }

        ApiClient.getInstance(context).get("/api/v1/app/update/check?platform=ANDROID&versionCode=" + versionCode + "&versionName=" + versionName, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on an OkHttp thread, so UI work is posted to the main looper.
                checking = false;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new ActionResultNotifier(showToast, context, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                checking = false;
                try {
                    // Any failure while reading or parsing the body, including a non-JSON reply,
                    // is reported through UpdateErrorRunnable. A missing hasUpdate field counts as
                    // false, and the response is closed in every case.
                    String body = response.body().string();
                    JSONObject json = new JSONObject(body);
                    boolean hasUpdate = json.optBoolean("hasUpdate", false);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new UpdateResultRunnable(UpdateManager.this, hasUpdate, json, context, showToast));
                } catch (Exception e) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new UpdateErrorRunnable(context, showToast));
                } finally {
                    response.close();
                }
            }
        });
    }

    public final void showUpdateDialog(final Context context, final JSONObject updateInfo) {
        // Returns early while an update dialog is already showing, so repeated checks do not stack
        // dialogs.
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }

        // The catch below ignores every exception, so a null updateInfo or a dialog error simply
        // leaves no dialog shown.
        try {
            String versionName = updateInfo.optString("versionName", "New Version");
            String description = updateInfo.optString("releaseNotes", "\u4fee\u590d\u4e86\u4e00\u4e9b\u5df2\u77e5\u95ee\u9898\uff0c\u4f18\u5316\u7528\u6237\u4f53\u9a8c\u3002");
            String downloadUrl = updateInfo.optString("downloadUrl", "");
            boolean isForce = updateInfo.optBoolean("isForceUpdate", false);

            String title = "\ud83d\ude80 \u53d1\u73b0\u65b0\u7248\u672c " + versionName;

            // Only a forced update keeps its info here; an optional one clears any earlier value.
            if (isForce) {
                pendingUpdateInfo = updateInfo;
            } else {
                pendingUpdateInfo = null;
            }

            if (isForce) {
                // 强制更新：禁止取消
                updateDialog = DialogUtils.showSingleButton(
                        context,
                        title,
                        description + "\n\n\u26a0\ufe0f \u6b64\u7248\u672c\u4e3a\u5f3a\u5236\u66f4\u65b0\uff0c\u8bf7\u66f4\u65b0\u540e\u4f7f\u7528\u3002",
                        "\u7acb\u5373\u66f4\u65b0",
                        new UpdateDownloadCallback(UpdateManager.this, context, downloadUrl, updateInfo),
                        0);
                // The back key and taps outside cannot dismiss the forced dialog.
                updateDialog.setCancelable(false);
                updateDialog.setCanceledOnTouchOutside(false);
            } else {
                // 普通更新：可选择暂不更新
                updateDialog = DialogUtils.showConfirm(
                        context,
                        title,
                        description,
                        "\u7acb\u5373\u66f4\u65b0",
                        "\u6682\u4e0d\u66f4\u65b0",
                        new BackgroundDownloadTask(UpdateManager.this, context, downloadUrl));
            }

            if (updateDialog != null) {
                updateDialog.setOnDismissListener(new DismissClearListener(UpdateManager.this));
            }

        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Starts an asynchronous download unless one is already marked running; DownloadCallback
     * receives the response. listener may be null, in which case only a toast marks the start.
     */
    public final void downloadApk(final Context context, String fileUrl, final DownloadDialogListener listener) {
        if (downloading) {
            Toast.makeText(context, "\u6b63\u5728\u4e0b\u8f7d\u4e2d...", Toast.LENGTH_SHORT).show();
            return;
        }
        // Shows the notification at 0% with no size text before the request is sent.
        updateProgress(0, 0);
        downloading = true;

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(fileUrl);
        Request httpRequest = requestBuilder.build();
        // A new client is built for each download, with a 30 s connect timeout and a 300 s read
        // timeout.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.connectTimeout(30L, TimeUnit.SECONDS);
        httpClientBuilder.readTimeout(300L, TimeUnit.SECONDS);
        OkHttpClient httpClient = httpClientBuilder.build();
        Call httpCall = httpClient.newCall(httpRequest);
        httpCall.enqueue(new DownloadCallback(this, listener, context));

        if (listener == null) {
            Toast.makeText(context, "\u5f00\u59cb\u6781\u901f\u4e0b\u8f7d...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns silently when the file is missing. The FileProvider authority is the package name
     * plus .fileprovider, so a provider must be declared under that authority. If getUriForFile or
     * startActivity throws, the catch shows the error in a toast.
     */
    public static void installApk(UpdateManager manager, Context context, File file) {
        try {
            if (!file.exists()) {
                file.getAbsolutePath();
                return;
            }
            file.getAbsolutePath();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String authority = context.getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(context, authority, file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is needed because context need not be an Activity, and the read grant lets
            // the installer open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "\u5b89\u88c5\u5931\u8d25: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the notification once, then only updates its progress and text. For totalSize
     * 52,428,800 bytes and progress 40, the text is 20.0 MB / 50.0 MB (40%); with totalSize 0 it
     * is just (0%).
     */
    public final void updateProgress(int progress, long totalSize) {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(appContext, CHANNEL_ID);
            notificationBuilder.setSmallIcon(R.mipmap.logo_icon);
            notificationBuilder.setContentTitle("\u6b63\u5728\u4e0b\u8f7d\u66f4\u65b0");
            notificationBuilder.setOngoing(true);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        }
        String sizeInfo = "";
        if (totalSize > 0) {
            double downloadedMB = totalSize * progress / 100.0 / (1024 * 1024);
            double totalMB = totalSize / (1024.0 * 1024.0);
            sizeInfo = String.format("%.1f MB / %.1f MB", new Object[]{ downloadedMB, totalMB });
        }
        NotificationCompat.Builder builder = notificationBuilder;
        // Progress is measured against a fixed maximum of 100 and is never indeterminate.
        builder.setProgress(100, progress, false);
        String content = sizeInfo + " (" + progress + "%)";
        builder.setContentText(content);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }
}

/*
 * Checks the server for a newer app build, offers it in a dialog, downloads the APK with the
 * system DownloadManager and opens the installer once the download completes. checkUpdate sends
 * the current version, and on a positive reply showUpdateDialog calls startDownload. startDownload
 * deletes any old update.apk, registers a completion receiver and enqueues the download. The
 * receiver passes its download id to installApk, which checks the file's package and signatures
 * with isSignedLikeThisApp before starting the install. The single instance shares the isChecking
 * flag, which blocks overlapping checks, and mDownloadId, the most recently enqueued download.
 */
package com.welvalia.generator.utils;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.welvalia.generator.api.ApiClient;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class AppUpdateManager {
    private static final String TAG = "AppUpdateManager";
    private static AppUpdateManager instance;
    private Context context;
    /**
     * Set when a check starts and cleared at the start of both callbacks, so a second checkUpdate
     * while a request is in flight returns at once with no Toast, even when manual.
     */
    private boolean isChecking = false;

    private AppUpdateManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads cannot both see null and create separate instances; only the
     * first caller's context is kept, reduced to its application context, and later arguments are
     * ignored.
     */
    public static synchronized AppUpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppUpdateManager(context);
        }
        return instance;
    }

    /**
     * -1 means nothing has been enqueued yet. Each startDownload overwrites it, and a completion
     * receiver installs only when its id still equals this value.
     */
    private long mDownloadId = -1; // 下载任务ID

    /**
     * isManual decides whether the user sees progress, failure and up-to-date Toasts; an automatic
     * check reports only through the log or by showing the update dialog.
     */
    public void checkUpdate(Context activityContext, boolean isManual) {
        if (isChecking) return;
        isChecking = true;
        
        if (isManual) {
            Toast.makeText(activityContext, "正在检查更新...", Toast.LENGTH_SHORT).show();
        }

        int currentVersionCode = getVersionCode(activityContext);
        String currentVersionName = getVersionName(activityContext);

        // The current versionCode and versionName are appended as query parameters, for example
        // versionCode=12&versionName=1.2.0.
        ApiClient.getInstance(activityContext).get(
            "/api/v1/app/update/check?platform=ANDROID&versionCode=" + currentVersionCode + "&versionName=" + currentVersionName,
            new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    isChecking = false;
                    // UI work, including Toasts and dialogs, is posted to the main looper so it
                    // runs on the main thread whatever thread the callback arrives on.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (isManual) {
                            Toast.makeText(activityContext, "检查更新失败，请检查网络", Toast.LENGTH_SHORT).show();
                        }
                        Log.e(TAG, "Check update failed: " + e.getMessage());
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    isChecking = false;
                    try {
                        String responseBody = response.body().string();
                        JSONObject jsonObject = new JSONObject(responseBody);
                        
                        // 后端接口直接返回数据，没有code/data包装
                        boolean hasUpdate = jsonObject.optBoolean("hasUpdate", false);
                        
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // If hasUpdate is true but there is no latestVersion object, nothing
                            // is shown, not even a manual up-to-date Toast.
                            if (hasUpdate) {
                                JSONObject latestVersion = jsonObject.optJSONObject("latestVersion");
                                if (latestVersion != null) {
                                    showUpdateDialog(activityContext, latestVersion);
                                }
                            } else {
                                if (isManual) {
                                    Toast.makeText(activityContext, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Any failure reading or parsing the body, including invalid JSON, lands
                        // here; for a manual check the user sees a parse-error Toast.
                        Log.e(TAG, "Parse update info failed: " + e.getMessage());
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (isManual) {
                                Toast.makeText(activityContext, "检查更新失败: 数据解析错误", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } finally {
                        // The response is closed in finally so it is released whether parsing
                        // succeeded or threw.
                        if (response != null) response.close();
                    }
                }
            }
        );
    }

    private void showUpdateDialog(Context context, JSONObject versionData) {
        try {
            // Missing fields get defaults: a placeholder version name, a stock release note, an
            // empty download URL and a non-forced update.
            String versionName = versionData.optString("versionName", "New Version");
            String description = versionData.optString("releaseNotes", "修复了一些已知问题，优化用户体验。");
            String downloadUrl = versionData.optString("downloadUrl", "");
            boolean forceUpdate = versionData.optBoolean("isForceUpdate", false);

            String title = "🚀 发现新版本 " + versionName;
            
            if (forceUpdate) {
                // 强制更新：使用单按钮弹窗，不可关闭
                Dialog dialog = ModernDialog.showInfo(context, title, 
                    description + "\n\n⚠️ 此版本为强制更新，请更新后使用。", 
                    "立即更新", 
                    () -> {
                        // 强制更新流程
                        startDownload(context, downloadUrl);
                        Toast.makeText(context, "正在后台下载...", Toast.LENGTH_LONG).show();
                    }
                );
                // With both set to false, Back and outside taps do not close the dialog, so the
                // update button is the way forward.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            } else {
                // 普通更新：双按钮弹窗
                ModernDialog.showConfirm(context, title, description, 
                    "立即更新", 
                    "暂不更新", 
                    () -> {
                        // 用户点击更新
                        startDownload(context, downloadUrl);
                        Toast.makeText(context, "开始后台下载...", Toast.LENGTH_SHORT).show();
                    },
                    null
                );
            }
        } catch (Exception e) {
            Log.e(TAG, "Show update dialog error: " + e.getMessage());
        }
    }

    private void startDownload(Context context, String url) {
        try {
            Log.d(TAG, "Starting download: " + url);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The system notification stays visible during the download and after it completes;
            // metered and roaming networks are both allowed.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle("正在下载新版本...");
            request.setDescription("WelvaLia App Update");
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            
            // 应用专属外部存储，避免权限问题
            // 使用固定文件名，方便清理旧文件
            File apkFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
            // The fixed path is cleared before enqueueing so that installApk, which looks only at
            // this same path, finds the new download and not an older file.
            if (apkFile.exists()) {
                boolean deleted = apkFile.delete();
                Log.d(TAG, "Existing update file deleted: " + deleted);
            }
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "update.apk");

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                // 注册下载完成监听器
                final long[] ownId = {-1};
                BroadcastReceiver onComplete = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctxt, Intent intent) {
                        // Each completion broadcast carries the id of whichever download finished,
                        // and -1 is used when the extra is absent. The receiver acts only on its
                        // own id and installs only when that id is still the latest mDownloadId.
                        // An earlier receiver whose download was replaced by a newer one therefore
                        // unregisters without installing.
                        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        Log.d(TAG, "Download Complete Broadcast Received, ID: " + id);
                        if (id == ownId[0]) {
                            if (id == mDownloadId) {
                                Log.d(TAG, "Download ID matches, starting install flow");
                                installApk(ctxt, id);
                            }
                            try {
                                ctxt.unregisterReceiver(this);
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                };
                // 使用 ApplicationContext 注册，避免 Activity 销毁后 Receiver 失效
                context.getApplicationContext().registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                
                mDownloadId = downloadManager.enqueue(request);
                ownId[0] = mDownloadId;
                Log.d(TAG, "Download enqueued with ID: " + mDownloadId);
                Toast.makeText(context, "正在后台下载...", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // If building the request or enqueueing throws, the URL is opened with ACTION_VIEW so
            // another app that handles the link can fetch it. NEW_TASK is required in case the
            // context is not an Activity.
            Log.e(TAG, "Download failed: " + e.getMessage(), e);
            Toast.makeText(context, "下载启动失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            
            // 回退到浏览器下载
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ex) {
                Log.e(TAG, "Open browser failed: " + ex.getMessage());
            }
        }
    }

    private void installApk(Context context, long downloadId) {
        try {
            Log.d(TAG, "Preparing to install APK...");
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The DownloadManager URI is used only to confirm the download produced a file;
            // installation uses the fixed update.apk path.
            Uri uri = dm.getUriForDownloadedFile(downloadId);
            if (uri == null) {
                Log.e(TAG, "DownloadManager returned null URI");
                return;
            }
            Log.d(TAG, "DownloadManager URI: " + uri.toString());
            
            // 使用文件路径构造 FileProvider URI
            // 文件保存在 getExternalFilesDir(DIRECTORY_DOWNLOADS) / update.apk
            
            File apkFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
            if (!apkFile.exists()) {
                Log.e(TAG, "Update file not found at: " + apkFile.getAbsolutePath());
                return;
            } else {
                 Log.d(TAG, "Update file found at: " + apkFile.getAbsolutePath() + ", size: " + apkFile.length());
            }

            // A file whose package name or signature set differs from the installed app is
            // deleted, and no installer is shown.
            if (!isSignedLikeThisApp(context, apkFile)) {
                Log.e(TAG, "Update file package or signature does not match the installed app");
                boolean deleted = apkFile.delete();
                Log.d(TAG, "Mismatched update file deleted: " + deleted);
                return;
            }

            Intent install = new Intent(Intent.ACTION_VIEW);
            
            // The authority is the package name plus .fileprovider, which must match a
            // FileProvider the app declares. Read permission is granted on the intent so the
            // installer can open the content URI.
            Uri contentUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                apkFile
            );
            
            Log.d(TAG, "FileProvider URI: " + contentUri.toString());

            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            Log.d(TAG, "Starting installation intent");
            context.startActivity(install);
        } catch (Exception e) {
            Log.e(TAG, "Install failed: " + e.getMessage(), e);
            Toast.makeText(context, "安装失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only when the archive parses, declares this app's package name, and has a
     * non-empty signature set equal to the installed app's. Sets make the comparison ignore order,
     * so signatures [A,B] against [B,A] match while [A] against [A,B] does not.
     */
    private boolean isSignedLikeThisApp(Context context, File apkFile) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !context.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            return new HashSet<>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Falls back to 0 if the package lookup fails; getVersionName falls back to "1.0.0" the same
     * way.
     */
    private int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0.0";
        }
    }
}

/*
 * Carries up to four untyped arguments plus a case number, and run casts them according to caseId,
 * so each creator must pass objects in the order its case expects. Case 0 builds genre
 * requirements text and shows a finished story outline in MainActivity. Case 1 finishes a failed
 * backup export. Cases 2 and 3 end an update download after a server error or success. Any other
 * number zips the novel folder and starts an automatic backup upload.
 */
package app.ui;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import app.ai.NovelBackupClient;
import app.backup.BackupFragment;
import app.backup.BackupIo;
import app.ui2.BackupCallback;
import app.ui2.DownloadCallback;
import app.ui2.NovelStorage;
import app.ui2.UpdateManager;
import app.ui2.DownloadDialogListener;
import app.ui2.UpdateManager.DownloadListener2;
import app.ui2.UpdateState;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.model.NovelGenre;

import java.io.File;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public final class TaskRunnable implements Runnable {

    /**
     * Selects the branch in run. Each branch casts target, data, extra and param to different
     * types, so a mismatched combination throws ClassCastException.
     */
    public final int caseId;

    public final Object target;

    public final Object data;

    public final Object extra;

    public final Object param;

    /**
     * caseId is the last constructor argument here, while in the two-argument listener classes it
     * comes first.
     */
    public TaskRunnable(Object target, Object data, Object extra, Object param, int caseId) {
        this.caseId = caseId;
        this.target = target;
        this.data = data;
        this.extra = extra;
        this.param = param;
    }

    @Override
    public final void run() {
        switch (caseId) {
            case 0: {
                MainActivity.GenerationCallback callback = (MainActivity.GenerationCallback) target;
                NovelGenre genre = (NovelGenre) data;
                Map<String, List<String>> specifics = (Map<String, List<String>>) extra;
                String text = (String) param;
                StringBuilder sb = new StringBuilder();

                // The header line is always written, before either the user's choices or the genre
                // defaults.
                sb.append("=== ").append(genre.getDisplayName()).append("特定要求 ===\n");

                // A null or empty map falls back to the genre defaults. For example, a map {主角:
                // [重生, 穿越]} yields the line "• 主角：重生/穿越", followed by the fixed closing 爽点 line.
                if (specifics != null && !specifics.isEmpty()) {
                    // 用户选择了特定要求
                    for (Map.Entry<String, List<String>> entry : specifics.entrySet()) {
                        String key = entry.getKey();
                        List<String> values = entry.getValue();
                        // Keys whose list is null or empty add no line. If every list is empty,
                        // only the header and the closing line remain.
                        if (values != null && !values.isEmpty()) {
                            sb.append("• ").append(key).append("：");
                            sb.append(String.join("/", values));
                            sb.append("\n");
                        }
                    }
                    sb.append("• 爽点：请围绕上述选择的元素，设计高潮迭起的剧情\n\n");
                } else {
                    // 未选择特定要求，使用默认要求
                    switch (genre) {
                        case XUANHUAN:
                            sb.append("• 主角：废柴/天才陷落/重生复仇/穿越异界\n");
                            sb.append("• 金手指：系统/传承/神器/血脉/前世记忆\n");
                            sb.append("• 爽点：打脸打击、境界突破、收服天才、获得神器\n\n");
                            break;

                        case DUSHI:
                            sb.append("• 主角：重生商界/觉醒能力/资本逆袭\n");
                            sb.append("• 金手指：系统/特殊能力/前世记忆\n");
                            sb.append("• 爽点：商战打脸、财富积累、情场得意\n\n");
                            break;

                        case XIANXIA:
                            sb.append("• 主角：废灵根逆袭/天才陷落/重生修仙\n");
                            sb.append("• 金手指：仙器/特殊功法/仙界传承\n");
                            sb.append("• 爽点：打脸宗门、神器入手、飞升仙界\n\n");
                            break;

                        case KEHUAN:
                            sb.append("• 主角：星际战士/机甲驾驶员/科学天才\n");
                            sb.append("• 金手指：黑科技/AI系统/特殊基因\n");
                            sb.append("• 爽点：科技突破、星际征服、机甲战斗\n\n");
                            break;

                        case LISHI:
                            sb.append("• 主角：穿越古代/重生王朝/历史改变者\n");
                            sb.append("• 金手指：现代知识/预知能力/系统\n");
                            sb.append("• 爽点：权谋胜利、战争凯旋、王朝崛起\n\n");
                            break;

                        case JUNSHI:
                            sb.append("• 主角：特种兵王/重生军人/战术天才\n");
                            sb.append("• 金手指：特殊训练/现代战术/兵王系统\n");
                            sb.append("• 爽点：战场逆转、兵王之名、兄弟情义\n\n");
                            break;

                        case YOUXI:
                            sb.append("• 主角：游戏高手/重生开局/隐藏职业\n");
                            sb.append("• 金手指：系统辅助/隐藏任务/神级技能\n");
                            sb.append("• 爽点：升级打怪、首杀BOSS、公会争霸\n\n");
                            break;

                        case LINGYI:
                            sb.append("• 主角：灵异侦探/阴阳眼/重生预知者\n");
                            sb.append("• 金手指：特殊能力/神秘物品/灵异系统\n");
                            sb.append("• 爽点：解谜真相、破解诅咒、打败鬼怪\n\n");
                            break;
                    }
                }
                // Only the requirements text is kept on the activity, while the displayed text
                // puts it in front of the generated outline.
                callback.activity.customRequirements = sb.toString();

                String fullText = sb.toString() + text;
                callback.activity.setStatusText(fullText);
                callback.activity.showOutput(fullText);
                // The count covers only the generated text in param, not the requirements header
                // placed before it.
                int count2 = BackupIo.countWords(text);
                callback.activity.showProgress("✅ 已生成" + genre.getDisplayName() + "故事概述（"
                        + count2 + "字）");
                callback.activity.showToast("✨ 已生成" + genre.getDisplayName() + "故事概述（"
                        + count2 + "字）");
                callback.activity.setGenerating(false);
                callback.activity.refreshNavigation();
                // With autoContinue set, the chapter-count prompt is posted after 1000 ms, and the
                // return skips the 500 ms UiAction(5) that is otherwise posted.
                if (callback.activity.autoContinue) {
                    callback.activity.handler.postDelayed(() -> callback.activity.askTotalChapters(fullText, genre, null), 1000);
                    return;
                }
                callback.activity.handler.postDelayed(new androidx.activity.UiAction(5, callback), 500);
                break;
            }

            case 1: {
                BackupFragment fragment = (BackupFragment) target;
                ProgressDialog progressDialog = (ProgressDialog) data;
                File file3 = (File) extra;
                String text = (String) param;
                // Dismisses the dialog first, then deletes the file in extra only when it is
                // non-null and exists, then toasts the message from param.
                progressDialog.dismiss();
                if ((file3 != null) && file3.exists()) {
                    file3.delete();
                }
                Toast.makeText(fragment.requireContext(), text, Toast.LENGTH_SHORT).show();
                break;
            }

            case 2: {
                DownloadCallback downloadCallback = (DownloadCallback) target;
                DownloadListener2 listener = (DownloadListener2) data;
                Response response = (Response) extra;
                Context context = (Context) param;
                // The notification with id 2001 is cancelled whether or not a listener is present.
                NotificationManager notificationManager2 = downloadCallback.owner.notificationManager;
                if (notificationManager2 != null) {
                    notificationManager2.cancel(2001);
                }
                StringBuilder sb2 = new StringBuilder();
                // With a listener, the error text and HTTP status go to its onFailure. Otherwise a
                // long toast on the context from param shows them with a download-failed prefix.
                // For a 404 reply the listener receives "服务器返回错误 404".
                if (listener != null) {
                    sb2.append("服务器返回错误 ").append(response.code());
                    ((DownloadDialogListener) listener).onFailure(sb2.toString());
                } else {
                    sb2.append("下载失败: 服务器返回错误 ").append(response.code());
                    Toast.makeText(context, sb2.toString(), Toast.LENGTH_LONG).show();
                }
                break;
            }

            case 3: {
                DownloadCallback downloadCallback2 = (DownloadCallback) target;
                DownloadListener2 listener = (DownloadListener2) data;
                File file2 = (File) extra;
                Context context2 = (Context) param;
                UpdateManager manager = downloadCallback2.owner;
                NotificationManager notificationManager3 = manager.notificationManager;
                // The download-complete notification is built only when a notification manager
                // exists. It cancels notification 2001 and posts a new one under id 2002.
                if (notificationManager3 != null) {
                    notificationManager3.cancel(2001);
                    // The install intent targets update.apk in the app's external Downloads
                    // folder, shared through the package's .fileprovider authority with read
                    // permission granted. If that file is missing or getUriForFile throws, intent
                    // stays null.
                    File file4 = new File(manager.appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
                    Context context4 = manager.appContext;
                    Intent intent = null;
                    try
                    {
                        if (file4.exists()) {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(FileProvider.getUriForFile(context4, context4.getPackageName() + ".fileprovider", file4), "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                    catch (Exception e)
                    {
                        intent = null;
                    }
                    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
                    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with
                    // request code 0.
                    PendingIntent pendingIntent = PendingIntent.getActivity(manager.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(manager.appContext, "app_update_channel");
                    builder.setSmallIcon(R.mipmap.logo_icon);
                    builder.setContentTitle("下载完成");
                    builder.setContentText("点击安装新版本");
                    // Auto-cancel removes the notification once the user taps it.
                    builder.setAutoCancel(true);
                    builder.setContentIntent(pendingIntent);
                    builder.setDefaults(Notification.DEFAULT_ALL);
                    Notification notification = builder.build();
                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    manager.notificationManager.notify(2002, notification);
                }
                // With a listener, its owner's progress dialog is dismissed if showing (errors
                // ignored). The dialog, bar and text fields are then set to null, and installApk
                // runs with the listener's owner and context. Without a listener, installApk uses
                // the callback's owner and the context from param.
                if (listener != null) {
                    DownloadDialogListener downloadDialogListener = (DownloadDialogListener) listener;
                    Dialog dialog2 = downloadDialogListener.owner.progressDialog;
                    if ((dialog2 != null) && dialog2.isShowing())
                    {
                        try { downloadDialogListener.owner.progressDialog.dismiss(); } catch (Exception ignored){}
                    }
                    downloadDialogListener.owner.progressDialog = null;
                    downloadDialogListener.owner.progressBar = null;
                    downloadDialogListener.owner.progressText = null;
                    UpdateManager.installApk(downloadDialogListener.owner, downloadDialogListener.context, file2);
                } else {
                    UpdateManager.installApk(downloadCallback2.owner, context2, file2);
                }
                break;
            }

            default: {
                // Declared outside the try so cleanupOnError receives the temporary zip, or null
                // if the failure came before it was assigned.
                File file = null;
                UpdateState stateDexFile = (UpdateState) target;
                NovelStorage novelStorage = (NovelStorage) data;
                Context context = (Context) extra;
                NovelBackupClient novelBackupClient = (NovelBackupClient) param;
                try {
                    File file2 = novelStorage.getBaseDir();
                    // Any existing auto_backup_temp.zip in the cache directory is deleted first,
                    // so zipFolder starts without a previous archive at that path.
                    file = new File(context.getCacheDir(), "auto_backup_temp.zip");
                    if (file.exists()) {
                        file.delete();
                    }
                    BackupIo.zipFolder(file2, file, null);
                    // The token request gets a BackupCallback holding the state, the client, the
                    // zip file and the context.
                    novelBackupClient.requestUploadToken(new BackupCallback(stateDexFile, novelBackupClient, file, context));
                } catch (Exception e) {
                    stateDexFile.cleanupOnError(file, e);
                }
                break;
            }
        }
    }
}

/*
 * Serves both the confirm buttons and the text-input box of the backup screen's dialogs. onConfirm
 * does one of three things: queues a TaskRunnable with a backup list, deletes one cloud backup
 * with an authenticated HTTP DELETE, or restores the selected novels from an archive prepared by
 * OutputFilesCallback. onInput renames a novel through a background BackupListDisplayer. Long work
 * goes to TaskRunner or OkHttp, so each callback returns at once.
 */
package app.backup;

import android.app.ProgressDialog;
import android.widget.Toast;

import app.ai.DeleteCallback;
import app.ai.NovelBackupClient;
import app.tasks2.TaskRunnable;
import app.ui2.DialogUtils;
import app.ui2.TaskRunner;
import app.ui2.UserPrefs;

import com.welvalia.generator.model.CloudBackup;
import com.welvalia.generator.model.Novel;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * kind decides how owner and payload are cast. Kind 0 and 2 need a BackupFragment, and every other
 * kind needs an OutputFilesCallback with a Map. A mismatch throws ClassCastException. onInput
 * ignores kind.
 */
public final class NovelActionListener implements DialogUtils.DialogAction, DialogUtils.InputCallback {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public NovelActionListener(Object owner, int kind, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void onConfirm() {
        switch (kind) {
            case 0: {
                BackupFragment fragment = (BackupFragment) owner;
                List backups = (List) payload;
                // The list is passed unchanged under task code 13, and this method does not wait
                // for the task.
                TaskRunner.getInstance().execute(new TaskRunnable(fragment, 13, backups));
                return;
            }
            case 2: {
                BackupFragment fragment = (BackupFragment) owner;
                CloudBackup backup = (CloudBackup) payload;
                // The progress dialog is shown before any request and handed to
                // DownloadErrorCallback along with the fragment. That one listener gets both the
                // network result and the not-logged-in error.
                ProgressDialog dialog = new ProgressDialog(fragment.requireContext());
                dialog.setMessage("正在删除...");
                dialog.show();
                NovelBackupClient client = fragment.backupClient;
                Long id = backup.getId();
                DownloadErrorCallback listener = new DownloadErrorCallback(fragment, dialog);
                String token = UserPrefs.getInstance(client.context).getAuthToken();
                // A null or empty auth token sends no request and reports the error synchronously
                // on the calling thread.
                if (token != null && !token.isEmpty()) {
                    okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
                    // The backup id is appended as a path segment; for example, id 42 gives the
                    // backup API URL followed by /42.
                    builder.url(client.getBackupApiUrl() + "/" + id);
                    builder.addHeader("Authorization", "Bearer " + token);
                    builder.delete();
                    okhttp3.Request request = builder.build();
                    okhttp3.OkHttpClient httpClient = client.client;
                    // enqueue returns immediately, and OkHttp calls DeleteCallback later on its
                    // own thread.
                    httpClient.newCall(request).enqueue(new DeleteCallback(listener));
                } else {
                    listener.onError(new Exception("未登录，请先登录"));
                }
                return;
            }
            default: {
                OutputFilesCallback state = (OutputFilesCallback) owner;
                Map selections = (Map) payload;
                // A missing key and an empty list are both treated as nothing selected.
                List list = (List) selections.get("可恢复的小说");
                if (list != null && !list.isEmpty()) {
                    BackupFragment fragment = state.fragment;
                    File sourceFile = state.sourceFile;
                    File tempFile = state.tempFile;
                    File tempDir = state.tempDir;
                    ProgressDialog dialog = new ProgressDialog(fragment.requireContext());
                    dialog.setMessage("正在恢复选定内容...");
                    dialog.show();
                    TaskRunner.getInstance().execute(
                            new RestoreSelectionTask(fragment, sourceFile, list, dialog, tempFile, tempDir));
                } else {
                    // Without a selection, the temporary file and directory are deleted here. With
                    // one, they are passed to RestoreSelectionTask together with the source file.
                    Toast.makeText(state.fragment.requireContext(), "未选择任何小说", Toast.LENGTH_SHORT).show();
                    File[] files = {state.tempFile, state.tempDir};
                    BackupFragment.deleteFiles(files);
                }
                return;
            }
        }
    }

    @Override
    public void onInput(String text) {
        BackupFragment fragment = (BackupFragment) owner;
        Novel novel = (Novel) payload;
        // An unchanged name only shows a toast. A new name is queued with task code 3 only when
        // novelStorage exists, and is otherwise ignored without feedback.
        if (text.equals(novel.getNovelName())) {
            Toast.makeText(fragment.getContext(), "名称未改变", Toast.LENGTH_SHORT).show();
        } else if (fragment.novelStorage != null) {
            TaskRunner.getInstance().execute(new BackupListDisplayer(fragment, novel, text, 3));
        }
    }
}

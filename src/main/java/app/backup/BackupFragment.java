/*
 * Lists the locally stored novels in a RecyclerView and reloads them off the UI thread on every
 * resume. It also runs cloud backup and restore. A backup goes through BackupTask on a TaskRunner
 * worker, which collects the files, checks their sizes, zips them and encrypts them when a
 * password is given. The task then asks for an upload token, uploads the file, computes its
 * checksum and marks the backup complete. Each step's callback holds a reference to the step
 * before it so that it can reach the task's fields, and every UI change is posted back with
 * runOnUiThread. A restore starts with a confirm dialog, and an encrypted backup file first goes
 * through a password prompt and then RestoreTask.
 */
package app.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.model.CloudBackup;
import com.welvalia.generator.model.Novel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.ai.NovelBackupClient;
import app.ui.ActionClickListener;
import app.ui2.DialogUtils;
import app.ui2.FileCrypto;
import app.ui2.NovelStorage;
import app.ui2.TaskRunner;
import app.ui2.UserPrefs;
import novellist.NovelAdapter;

/**
 * 小说管理: the local novel list (search, select, rename, delete, batch delete) and the cloud
 * backup and restore started from its overflow menu.
 */
public final class BackupFragment extends Fragment {
    public static int lock;
    public static int stateFlag;
    public static int DEFAULT_VALUE;
    /** Time of the newest cloud full backup, stamped on every listed novel. */
    public static long lastCloudBackupTime;

    /**
     * When the host is MainActivity this is the same storage object as its novelManager.
     * BackupTask reads the base directory and the novel list from it.
     */
    public NovelStorage novelStorage;
    /**
     * Both fields hold the one client created in onCreateView.
     */
    public NovelBackupClient backupClient;
    public NovelBackupClient loader;
    public NovelAdapter novelAdapter;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * listView and scrollView refer to the same RecyclerView, and searchInput and fileCountInfo to
     * the same EditText.
     */
    public RecyclerView listView;
    public RecyclerView scrollView;
    public EditText searchInput;
    public EditText fileCountInfo;
    public View clearSearchButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_backup, container, false);
        if (getActivity() instanceof MainActivity) novelStorage = ((MainActivity) getActivity()).novelManager;
        // The fallback covers a host that is not MainActivity or one whose novelManager is null.
        if (novelStorage == null) novelStorage = new NovelStorage(requireContext());
        backupClient = loader = new NovelBackupClient(requireContext());
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        listView = scrollView = view.findViewById(R.id.rvNovels);
        searchInput = fileCountInfo = view.findViewById(R.id.etSearch);
        clearSearchButton = view.findViewById(R.id.btnClearSearch);
        novelAdapter = new NovelAdapter();
        // Adapter events are routed to BackupCallback, which keeps a reference to this fragment.
        novelAdapter.listener = new BackupCallback(this);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(novelAdapter);
        swipeRefresh.setOnRefreshListener(new RefreshListener(this));
        searchInput.addTextChangedListener(new NovelTextWatcher(this));
        searchInput.setOnEditorActionListener(new SearchEditorListener(this));
        clearSearchButton.setOnClickListener(new ActionClickListener(3, this));
        view.findViewById(R.id.btnMenu).setOnClickListener(new BackupMenuClickListener(this));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list reloads on every resume, so novels changed on other screens show up when the
        // user returns.
        reloadNovels();
    }

    /** Reloads the local novel list off the UI thread. */
    public void reloadNovels() {
        // swipeRefresh is still null if this is called before onCreateView.
        if (swipeRefresh != null) swipeRefresh.setRefreshing(true);
        TaskRunner.getInstance().execute(new ListLoadTask(this, 0));
    }

    public void reload() {
        // reload and updateSelectionState both do a full reload of the list.
        reloadNovels();
    }

    public void updateSelectionState() {
        reloadNovels();
    }

    public Context getHostContext() {
        return requireContext();
    }

    /** Opens the cloud backup list. */
    public static void reloadBackups(BackupFragment fragment) {
        // run() is called directly, so it executes on the caller's thread and not through
        // TaskRunner.
        new BackupListTask(fragment, 0).run();
    }

    public static void refreshAfterDelete(BackupFragment fragment) {
        reloadBackups(fragment);
    }

    public void runAfterLogin(Runnable action) {
        // The action runs synchronously only for a logged-in user. Otherwise a toast is shown and
        // the action is dropped.
        if (UserPrefs.getInstance(requireContext()).isLoggedIn()) {
            action.run();
        } else {
            Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_SHORT).show();
        }
    }

    /** The password typed for an encrypted backup. */
    public void applyInput(String password) {
        startBackup(password);
    }

    public void startBackup(String password) {
        // The dialog is set up for percentages (max 100) and cannot be cancelled, then shown
        // before the task starts. BackupTask updates it and closes it.
        ProgressDialog dialog = new ProgressDialog(requireContext());
        dialog.setTitle("云备份");
        dialog.setMessage("正在准备数据...");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.show();
        TaskRunner.getInstance().execute(new BackupTask(this, password, dialog));
    }

    public static void startRestore(BackupFragment fragment, CloudBackup backup, boolean selective) {
        // The message gives the backup's time and whether selected novels or all of them will be
        // restored, and warns that local files with the same names will be overwritten. Confirming
        // runs CloudRestoreAction.
        DialogUtils.showConfirm(fragment.requireContext(), "云恢复",
                "将从 " + backup.getFormattedBackupTime() + " 的备份" + (selective ? "恢复选定的小说" : "恢复全部小说")
                        + "，本地同名文件将被覆盖，是否继续？",
                "开始恢复", "取消", new CloudRestoreAction(fragment, backup, selective));
    }

    public void promptPassword(File file, boolean selective) {
        DialogUtils.showInputDialog(requireContext(), "输入备份密码", "该备份已加密，请输入备份时设置的密码", "密码", "", 129,
                new PasswordCallback(this, file, selective));
    }

    public void processBackupFile(File file, boolean selective) {
        // processBackupFile and retryRestore both just ask for the password again.
        promptPassword(file, selective);
    }

    public void retryRestore(File file, boolean selective) {
        promptPassword(file, selective);
    }

    public void restoreEncrypted(File file, String password, boolean selective) {
        ProgressDialog dialog = new ProgressDialog(requireContext());
        dialog.setTitle("正在恢复");
        dialog.setMessage("正在准备数据...");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.show();
        // RestoreTask gets the file, the password, the selective flag and the dialog, and runs on
        // a TaskRunner worker.
        TaskRunner.getInstance().execute(new RestoreTask(this, file, password, selective, dialog));
    }

    public void processBackupFileWith(File file, String password, boolean selective) {
        restoreEncrypted(file, password, selective);
    }

    /** Called from worker threads: dismisses, deletes the file and shows the message. */
    public static void failRestore(BackupFragment fragment, ProgressDialog dialog, File file, String message) {
        // Marshals the failure to the UI thread as a TaskRunnable of kind 1.
        fragment.requireActivity().runOnUiThread(new app.ui.TaskRunnable(fragment, dialog, file, message, 1));
    }

    public static void deleteFiles(File... files) {
        for (File file : files) {
            // Null or missing entries are skipped, so callers can pass temp files that were never
            // created.
            if (file != null && file.exists()) file.delete();
        }
    }

    public static void removeTempFiles(File[] files) {
        deleteFiles(files);
    }

    public static final class BackupResultCallback implements BackupIo.ProgressListener {
        /**
         * Ignores every progress value.
         */
        @Override
        public void updateProgress(int progress) {
        }
    }

    /** Zips the novels, encrypts them when a password is given, uploads and marks the backup. */
    public static final class BackupTask implements Runnable {
        public final BackupFragment owner;
        public final String password;
        public final ProgressDialog dialog;
        /**
         * Both fields point to the same zip file until a password causes uploadFile to be replaced
         * by the .enc file. The callbacks read them later.
         */
        public File zipFile;
        public File uploadFile;
        /**
         * This count comes from zipFolder and is reported in markBackupComplete.
         */
        public int fileCount;

        public BackupTask(BackupFragment owner, String password, ProgressDialog dialog) {
            this.owner = owner;
            this.password = password;
            this.dialog = dialog;
        }

        @Override
        public void run() {
            try {
                File baseDir = owner.novelStorage.getBaseDir();
                List<Novel> novels = owner.novelStorage.listNovels();
                // With no novels the user gets a toast (BackupToastTask 0), and no file is
                // touched.
                if (novels.isEmpty()) {
                    owner.requireActivity().runOnUiThread(new BackupToastTask(this, dialog, 0));
                    return;
                }
                // Novels are .txt files (and their chapter plan); anything else over 50 KB cancels
                // the backup.
                ArrayList<File> files = new ArrayList<>();
                BackupIo.collectFiles(baseDir, files);
                long total = 0;
                for (File file : files) {
                    // The limit is 50 * 1024 = 51200 bytes and applies only to files that are
                    // neither .txt nor the plan file. A 60 KB image cancels the backup, while a 5
                    // MB .txt passes this check.
                    if (!file.getName().endsWith(".txt") && !file.getName().equals(app.files.ChapterFileNames.PLAN_FILE)
                            && file.length() > 50 * 1024) {
                        owner.requireActivity().runOnUiThread(new app.task.DispatchRunnable(this, 15, dialog));
                        return;
                    }
                    // The total covers every collected file, .txt files included.
                    total += file.length();
                }
                // 60L * 1024 * 1024 = 62,914,560 bytes. A larger total stops the backup with
                // BackupToastTask 1.
                if (total > 60L * 1024 * 1024) {
                    owner.requireActivity().runOnUiThread(new BackupToastTask(this, dialog, 1));
                    return;
                }
                owner.requireActivity().runOnUiThread(new ProgressMessageUpdater(dialog, 1));
                File cacheDir = owner.requireContext().getCacheDir();
                long now = System.currentTimeMillis();
                // The .zip and the .enc names share one timestamp, so the files of one backup pair
                // up.
                zipFile = uploadFile = new File(cacheDir, "backup_" + now + ".zip");
                // Each zip progress value is posted to the UI thread as a ProgressUpdater in mode
                // 0.
                fileCount = BackupIo.zipFolder(baseDir, zipFile, progress -> owner.requireActivity().runOnUiThread(new ProgressUpdater(dialog, progress, 0)));
                // With a null password the zip itself is uploaded.
                if (password != null) {
                    owner.requireActivity().runOnUiThread(new DialogMessageTask(dialog, 3));
                    uploadFile = new File(cacheDir, "backup_" + now + ".enc");
                    FileCrypto.encryptFile(zipFile, uploadFile, password);
                }
                owner.requireActivity().runOnUiThread(new ProgressMessageUpdater(dialog, 2));
                // From here on the work is asynchronous: run() returns and the result arrives
                // through UploadCallback.
                owner.backupClient.requestUploadToken(new UploadCallback(this));
            } catch (Exception e) {
                // Any exception while collecting, zipping or encrypting ends the backup through
                // fail.
                fail(e);
            }
        }

        public void fail(Exception e) {
            // Both temp files go to the notifier. Either one is still null if the failure came
            // before it was created.
            owner.requireActivity().runOnUiThread(new FailureNotifier(this, dialog, e, new File[]{zipFile, uploadFile}, 0));
        }

        public static final class UploadCallback implements NovelBackupClient.UploadTokenListener {
            public final BackupTask outerListener;

            public UploadCallback(BackupTask outerListener) {
                this.outerListener = outerListener;
            }

            @Override
            public void onToken(String uploadUrl, String objectKey) {
                // The file uploaded is uploadFile, which is the encrypted copy when a password was
                // given. objectKey is carried into MarkCallback for the completion call.
                outerListener.owner.backupClient.uploadFile(uploadUrl, outerListener.uploadFile, new MarkCallback(this, objectKey));
            }

            @Override
            public void onError(Exception e) {
                outerListener.fail(e);
            }

            public static final class MarkCallback implements NovelBackupClient.UploadProgressListener {
                public final UploadCallback outerCallback;
                public final String objectKey;

                public MarkCallback(UploadCallback outerCallback, String objectKey) {
                    this.outerCallback = outerCallback;
                    this.objectKey = objectKey;
                }

                @Override
                public void onProgress(int progress) {
                    BackupTask task = outerCallback.outerListener;
                    // Upload progress uses ProgressUpdater mode 1, while zipping used mode 0.
                    task.owner.requireActivity().runOnUiThread(new ProgressUpdater(task.dialog, progress, 1));
                }

                @Override
                public void onComplete() {
                    BackupTask task = outerCallback.outerListener;
                    try {
                        // The size and checksum sent are those of the uploaded file, so for an
                        // encrypted backup they describe the .enc file and not the zip.
                        task.owner.backupClient.markBackupComplete(objectKey, task.uploadFile.length(),
                                BackupIo.computeChecksum(task.uploadFile), task.fileCount, new BackupTaskInner(this));
                    } catch (IOException e) {
                        // A failure to read the file for the checksum is reported through fail
                        // like any other step.
                        task.fail(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    outerCallback.outerListener.fail(e);
                }

                public static final class BackupTaskInner implements okhttp3.Callback {
                    public final MarkCallback outerTask;

                    public BackupTaskInner(MarkCallback outerTask) {
                        this.outerTask = outerTask;
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                        BackupTask task = outerTask.outerCallback.outerListener;
                        // A reference comparison is enough, since without a password both fields
                        // hold the same File object. null then means there is no encrypted copy.
                        File encrypted = task.uploadFile == task.zipFile ? null : task.uploadFile;
                        // The zip, the encrypted file or null, the response and the password are
                        // handed to RestoreSelectionTask on the UI thread.
                        task.owner.requireActivity().runOnUiThread(new RestoreSelectionTask(this, task.dialog, task.zipFile, encrypted, response, task.password));
                    }

                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        // A network failure while marking the backup complete takes the same fail
                        // path as the earlier steps.
                        outerTask.outerCallback.outerListener.fail(e);
                    }
                }
            }
        }
    }
}

/*
 * Dispatches deferred callbacks: the type code picks a branch, which casts target and payload to
 * the types that branch expects and then updates UI, preferences or storage. Branches cover font
 * delivery, consumption records, login and profile data with quota flags, generation and outline
 * progress, order errors, text editor results, novel restore and deletion, and status text. The
 * login and profile branches write the ai_quota_status preference that the generation-error branch
 * reads back. The deletion branches cancel generation on the open novel when it is affected,
 * delete from storage, and then post the results to the UI thread. The caller must pair type with
 * a matching target and payload, or a cast throws ClassCastException.
 */
package app.tasks2;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.widget.Toast;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import app.backup.ActionResultNotifier;
import app.backup.ApiResponseCallback;
import app.backup.BackupFragment;
import app.backup.DownloadErrorCallback;
import app.backup.ProfileFragment;
import app.ui.ConsumptionRecordCallback;
import app.ui.MainRunnableTask;
import app.ui.OrderCreateCallback;
import app.ui.PlanListCallback;
import app.ui.ResponseHandler;
import app.ui.StreamTextCallback;
import app.ui.StreamTextCallbackB;
import app.ui2.ClientState;
import app.ui2.NovelStorage;
import app.ui2.QuotaErrorHelper;
import app.ui2.UserPrefs;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.TextEditorActivity;
import com.welvalia.generator.model.Novel;
import com.welvalia.generator.service.GenerationListener;
import com.welvalia.generator.service.NovelGenerationService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import novellist.ConsumptionAdapter;

import org.json.JSONObject;

/**
 * Runs one of several posted callbacks, chosen by {@code type}, with the given target and payload.
 */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch: codes 0 to 16 have their own cases, and every other value falls through
     * to the status-text default.
     */
    public final int type;
    /**
     * Object whose fields the chosen branch reads; it is cast to a different type in each case.
     */
    public final Object target;
    /**
     * Per-branch data such as a list, an HTTP response, a string, a dialog or a novel; its runtime
     * type must match the branch selected by type.
     */
    public final Object payload;

    /**
     * Arguments come in the order target, type, payload, unlike CancelTaskRunnable, which takes
     * its int first.
     */
    public TaskRunnable(Object target, int type, Object payload) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ((ResourcesCompat.FontCallback) this.target).onFontRetrieved((Typeface) this.payload);
                return;
            case 1:
                ConsumptionRecordCallback consumptionRecordCallback = (ConsumptionRecordCallback) this.target;
                List records = (List) this.payload;
                // Exactly one of the empty view and the record list is shown.
                if (records.isEmpty()) {
                    consumptionRecordCallback.activity.emptyView.setVisibility(View.VISIBLE);
                    consumptionRecordCallback.activity.rvRecords.setVisibility(View.GONE);
                    return;
                } else {
                    consumptionRecordCallback.activity.emptyView.setVisibility(View.GONE);
                    consumptionRecordCallback.activity.rvRecords.setVisibility(View.VISIBLE);
                    // The adapter's list is replaced by reference rather than copied, and
                    // notifyDataSetChanged rebinds every row.
                    ConsumptionAdapter consumptionAdapter = consumptionRecordCallback.activity.adapter;
                    consumptionAdapter.records = records;
                    consumptionAdapter.notifyDataSetChanged();
                    return;
                }
            case 2:
                ConsumptionRecordCallback consumptionRecordCallback2 = (ConsumptionRecordCallback) this.target;
                Response httpResponse = (Response) this.payload;
                // Only the HTTP status code is shown; this branch does not read the response body.
                Toast.makeText(consumptionRecordCallback2.activity, "Server Error: " + httpResponse.code(), Toast.LENGTH_SHORT).show();
                return;
            case 3:
                ResponseHandler responseHandler = (ResponseHandler) this.target;
                JSONObject jsonObject = (JSONObject) this.payload;
                MainActivity mainActivity = responseHandler.activity;
                boolean debugMode = MainActivity.debugMode;
                try {
                    // The whole response is saved through setUserInfo before the data object is
                    // examined, so it is stored even when data is absent. Of the fields read
                    // below, only dailyQuota is written back to preferences.
                    UserPrefs userPrefs = UserPrefs.getInstance(mainActivity);
                    userPrefs.setUserInfo(jsonObject);
                    // When there is no data object, userData stays null, the quota keys are left
                    // unchanged, and trackUserLogin still receives null.
                    JSONObject userData = jsonObject.has("data") ? jsonObject.getJSONObject("data") : null;
                    if (userData != null) {
                        if (userData.has("userId")) {
                            userData.getLong("userId");
                        }
                        if (userData.has("phone")) {
                            userData.getString("phone");
                        }
                        if (userData.has("todayWordCount")) {
                            userData.getInt("todayWordCount");
                        }
                        if (userData.has("dailyQuota")) {
                            userPrefs.prefs.edit().putInt("user_daily_quota", userData.getInt("dailyQuota")).apply();
                        }
                        if (userData.has("totalWordCount")) {
                            userData.getInt("totalWordCount");
                        }
                        boolean isMember = userData.has("isMember") ? userData.getBoolean("isMember") : false;
                        if (isMember && userData.has("memberExpireAt") && !userData.isNull("memberExpireAt")) {
                            String string = userData.getString("memberExpireAt");
                            if (string != null && !string.isEmpty()) {
                                try {
                                    LocalDateTime.parse(string.replace("Z", "")).isBefore(LocalDateTime.now());
                                } catch (Exception e) {
                                    e.getMessage();
                                }
                            }
                        }
                        // A missing flag counts as false.
                        boolean quotaExceeded = userData.has("quotaExceeded") ? userData.getBoolean("quotaExceeded") : false;
                        boolean hasBlockedDevice = userData.has("hasBlockedDevice") ? userData.getBoolean("hasBlockedDevice") : false;
                        // Quota exhaustion takes precedence over a blocked device, so if both
                        // flags are true the saved error is 2 with code 429. A blocked device
                        // alone gives 1 with code 403. If neither flag is set, ai_quota_status,
                        // quota_error_code and quota_error_time are all reset to 0.
                        if (quotaExceeded) {
                            userPrefs.saveQuotaError(2, 429);
                        } else if (hasBlockedDevice) {
                            userPrefs.saveQuotaError(1, 403);
                        } else {
                            SharedPreferences.Editor editor = userPrefs.prefs.edit();
                            editor.putInt("ai_quota_status", 0);
                            editor.putInt("quota_error_code", 0);
                            editor.putLong("quota_error_time", 0L);
                            editor.apply();
                        }
                    }
                    mainActivity.trackUserLogin(userData);
                    mainActivity.refreshNavigation();
                    return;
                } catch (Exception error) {
                    error.getMessage();
                    return;
                }
            case 4:
                MainActivity.GenerationCallback generationCallback = (MainActivity.GenerationCallback) this.target;
                String errorMessage = (String) this.payload;
                MainActivity callbackActivity = generationCallback.activity;
                // The values 1 and 2 match the first arguments that the login and profile branches
                // pass to saveQuotaError. A stored quota or device block therefore adds the quota
                // dialog in front of the generic error messages.
                int quotaStatus = UserPrefs.getInstance(callbackActivity).prefs.getInt("ai_quota_status", 0);
                boolean quotaBlocked = quotaStatus == 1 || quotaStatus == 2;
                if (quotaBlocked) {
                    QuotaErrorHelper.showQuotaDialog(callbackActivity);
                }
                callbackActivity.showProgress("生成出错,请重试");
                callbackActivity.showToast("生成失败: " + errorMessage);
                // Both the generating flag and autoContinue are cleared on every error, whether or
                // not it is quota-related.
                callbackActivity.setGenerating(false);
                callbackActivity.autoContinue = false;
                return;
            case 5:
                MainActivity.OutlineHandler outlineCallback = (MainActivity.OutlineHandler) this.target;
                Map titles = (Map) this.payload;
                MainActivity outlineActivity = outlineCallback.activity;
                // Example: 12 titles with batchCount 3 gives "✅ 已生成12个章节标题", then a newline, then
                // "📝 开始生成第3章大纲...".
                StringBuilder progressText = new StringBuilder("✅ 已生成");
                progressText.append(titles.size());
                progressText.append("个章节标题\n📝 开始生成第");
                progressText.append(outlineActivity.batchCount);
                progressText.append("章大纲...");
                outlineActivity.showProgress(progressText.toString());
                return;
            case 6:
                PlanListCallback planListCallback = (PlanListCallback) this.target;
                String planMessage = (String) this.payload;
                Toast.makeText(planListCallback.activity, planMessage, Toast.LENGTH_SHORT).show();
                return;
            case 7:
                OrderCreateCallback orderCreateCallback = (OrderCreateCallback) this.target;
                String orderError = (String) this.payload;
                // The failure text from the order callback is appended to a fixed prefix.
                Toast.makeText(orderCreateCallback.activity, "订单创建失败: " + orderError, Toast.LENGTH_SHORT).show();
                return;
            case 8:
                OrderCreateCallback orderCreateCallback2 = (OrderCreateCallback) this.target;
                Response httpResponse2 = (Response) this.payload;
                Toast.makeText(orderCreateCallback2.activity, "服务器错误: " + httpResponse2.code(), Toast.LENGTH_SHORT).show();
                return;
            case 9:
                StreamTextCallbackB streamTextCallbackB = (StreamTextCallbackB) this.target;
                String optimizeError = (String) this.payload;
                TextEditorActivity editorActivity = streamTextCallbackB.activity;
                // Before the outcome is reported, the editor's contentChanged flag is cleared and
                // the AI tools button is re-enabled; case 10 does the same on success.
                editorActivity.contentChanged = false;
                editorActivity.aiToolsButton.setEnabled(true);
                // The error string is checked for a quota condition; when it matches, a membership
                // prompt replaces the raw error message.
                boolean isQuotaExceeded = QuotaErrorHelper.isQuotaExceeded(streamTextCallbackB.activity, optimizeError);
                TextEditorActivity textEditorActivity = streamTextCallbackB.activity;
                if (isQuotaExceeded) {
                    textEditorActivity.showToast("配额已用完，请开通会员");
                    return;
                } else {
                    textEditorActivity.showToast("❌ 大纲优化失败: " + optimizeError);
                    return;
                }
            case 10:
                StreamTextCallback streamTextCallback = (StreamTextCallback) this.target;
                String expandedText = (String) this.payload;
                TextEditorActivity expandActivity = streamTextCallback.activity;
                expandActivity.contentChanged = false;
                expandActivity.aiToolsButton.setEnabled(true);
                TextEditorActivity resultActivity = streamTextCallback.activity;
                StringBuilder resultText = new StringBuilder("✅ 扩写成功！（");
                // The count is the Java string length, so characters outside the Basic
                // Multilingual Plane count as two. A 5000-unit result shows "✅ 扩写成功！（5000字）".
                resultText.append(expandedText.length());
                resultText.append("字）");
                resultActivity.showToast(resultText.toString());
                return;
            case 11:
                BackupFragment backupFragment = (BackupFragment) this.target;
                ProgressDialog progressDialog = (ProgressDialog) this.payload;
                int restoreState = BackupFragment.stateFlag;
                // When a restore finishes, the dialog is closed first, then the toast is shown,
                // then reloadNovels refreshes the list.
                progressDialog.dismiss();
                Toast.makeText(backupFragment.requireContext(), "恢复成功", Toast.LENGTH_SHORT).show();
                backupFragment.reloadNovels();
                return;
            case 12:
                BackupFragment backupFragment2 = (BackupFragment) this.target;
                Novel novel = (Novel) this.payload;
                int deleteState = BackupFragment.stateFlag;
                // If the novel being deleted has the same path as the one novelStorage has open,
                // generation is cancelled and this thread waits 300 ms before deleting. An
                // interrupt only cuts the wait short.
                if ((backupFragment2.getActivity() instanceof MainActivity) && backupFragment2.novelStorage != null) {
                    MainActivity mainActivity2 = (MainActivity) backupFragment2.getActivity();
                    Novel novel2 = backupFragment2.novelStorage.currentNovel;
                    if (novel2 != null && novel2.getNovelPath().equals(novel.getNovelPath())) {
                        if (mainActivity2.generationService != null) {
                            mainActivity2.generationService.cancelGeneration();
                        }
                        try {
                            Thread.sleep(300L);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                // The deletion result and the novel are passed to ActionResultNotifier on the UI
                // thread. If the fragment no longer has an activity, the result is not reported.
                boolean deleteNovel = backupFragment2.novelStorage.deleteNovel(novel);
                if (backupFragment2.getActivity() != null) {
                    backupFragment2.getActivity().runOnUiThread(new ActionResultNotifier(backupFragment2, deleteNovel, novel));
                    return;
                }
                return;
            case 13:
                BackupFragment backupFragment3 = (BackupFragment) this.target;
                List novels = (List) this.payload;
                int batchDeleteState = BackupFragment.stateFlag;
                if ((backupFragment3.getActivity() instanceof MainActivity) && backupFragment3.novelStorage != null) {
                    MainActivity mainActivity3 = (MainActivity) backupFragment3.getActivity();
                    Novel novel3 = backupFragment3.novelStorage.currentNovel;
                    // The loop looks for the open novel's path in the batch and stops at the first
                    // match, so at most one cancel and one 300 ms pause happen.
                    if (novel3 != null) {
                        Iterator iterator = novels.iterator();
                        while (true) {
                            if (!iterator.hasNext()) {
                                break;
                            } else if (((Novel) iterator.next()).getNovelPath().equals(novel3.getNovelPath())) {
                                if (mainActivity3.generationService != null) {
                                    mainActivity3.generationService.cancelGeneration();
                                }
                                try {
                                    Thread.sleep(300L);
                                } catch (InterruptedException ignored) {
                                }
                                break;
                            }
                        }
                    }
                }
                // Only deletions that return true are counted and collected. For example, with
                // three novels of which two delete, MainRunnableTask receives 2 and those two
                // novels.
                int deletedCount = 0;
                ArrayList deletedNovels = new ArrayList();
                Iterator novelIterator = novels.iterator();
                while (novelIterator.hasNext()) {
                    Novel novel4 = (Novel) novelIterator.next();
                    // Storage is re-read and null-checked for each novel; while it is null,
                    // nothing is deleted and the count stays 0.
                    NovelStorage storage = backupFragment3.novelStorage;
                    if (storage != null && storage.deleteNovel(novel4)) {
                        deletedCount++;
                        deletedNovels.add(novel4);
                    }
                }
                if (backupFragment3.getActivity() != null) {
                    backupFragment3.getActivity().runOnUiThread(new MainRunnableTask(backupFragment3, deletedCount, deletedNovels));
                    return;
                }
                return;
            case 14:
                DownloadErrorCallback downloadErrorCallback = (DownloadErrorCallback) this.target;
                ProgressDialog progressDialog2 = (ProgressDialog) this.payload;
                // Same order as the restore branch: dismiss the dialog, show the toast, then
                // refreshAfterDelete reloads the fragment's list.
                progressDialog2.dismiss();
                Toast.makeText(downloadErrorCallback.fragment.requireContext(), "删除成功", Toast.LENGTH_SHORT).show();
                BackupFragment.refreshAfterDelete(downloadErrorCallback.fragment);
                return;
            case 15:
                ApiResponseCallback apiResponseCallback = (ApiResponseCallback) this.target;
                JSONObject response = (JSONObject) this.payload;
                ProfileFragment profileFragment = apiResponseCallback.owner;
                int profileState = ProfileFragment.stateFlag;
                // When the fragment has no context, the branch does nothing and no user info is
                // saved.
                if (profileFragment.getContext() != null) {
                    try {
                        UserPrefs profilePrefs = UserPrefs.getInstance(profileFragment.getContext());
                        profilePrefs.setUserInfo(response);
                        JSONObject profileData = response.has("data") ? response.getJSONObject("data") : null;
                        if (profileData != null) {
                            // Same precedence as the login branch: an exceeded quota beats a
                            // blocked device, and when neither flag is set the three quota keys
                            // are reset.
                            boolean profileQuotaExceeded = profileData.has("quotaExceeded") ? profileData.getBoolean("quotaExceeded") : false;
                            boolean profileBlockedDevice = profileData.has("hasBlockedDevice") ? profileData.getBoolean("hasBlockedDevice") : false;
                            if (profileQuotaExceeded) {
                                profilePrefs.saveQuotaError(2, 429);
                            } else if (profileBlockedDevice) {
                                profilePrefs.saveQuotaError(1, 403);
                            } else {
                                SharedPreferences.Editor profileEditor = profilePrefs.prefs.edit();
                                profileEditor.putInt("ai_quota_status", 0);
                                profileEditor.putInt("quota_error_code", 0);
                                profileEditor.putLong("quota_error_time", 0L);
                                profileEditor.apply();
                            }
                        }
                        // The member UI is refreshed only when no exception was thrown above.
                        profileFragment.refreshMemberUi();
                        return;
                    } catch (Exception profileError) {
                        profileError.getMessage();
                        return;
                    }
                } else {
                    return;
                }
            case 16:
                GenerationListener generationListener = (GenerationListener) this.target;
                String chunk = (String) this.payload;
                NovelGenerationService service = generationListener.service;
                ((MainActivity.ServiceListener) service.stateListener).onProgress(service.currentChapterChars, chunk);
                return;
            default:
                ClientState clientState = (ClientState) this.target;
                String statusText = (String) this.payload;
                // The text is set only while the session fragment is added and its status view
                // exists; otherwise the update is dropped.
                if (clientState.session != null && clientState.session.isAdded() && clientState.session.statusText != null) {
                    clientState.session.statusText.setText(statusText);
                    return;
                }
                return;
        }
    }
}

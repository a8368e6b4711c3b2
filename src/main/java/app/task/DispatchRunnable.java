/*
 * Carries a target, an integer kind and an argument, and on run() casts target and argument to the
 * types that kind expects and performs one step. That step shows a toast, updates views or
 * dialogs, starts a payment request or loads a page. Kinds 1 to 16 each have their own case, and
 * any other kind falls to the default, which refreshes a generation preview. Each kind must be
 * built with matching target and argument types, or run() throws ClassCastException. Most cases
 * touch Android views, so those instances must run on the main thread.
 */
package app.task;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.welvalia.generator.MainActivity;
import com.welvalia.generator.MemberRechargeActivity;
import com.welvalia.generator.TextEditorActivity;
import com.welvalia.generator.model.Novel;
import com.welvalia.generator.widget.NestedScrollViewEx;
import com.tencent.mm.opensdk.modelpay.PayReq;

import androidx.fragment.app.Fragment;

import app.ui.ConsumptionRecordCallback;
import app.ui.DialogCallback;
import app.ui.OrderCreateCallback;
import app.ui.PlanListCallback;
import app.ui.StreamTextCallback;
import app.ui.StreamTextCallbackA;
import app.ui.StreamTextCallbackC;

import app.ui2.ClientState;
import app.ui2.QuotaErrorHelper;

import app.backup.BackupFragment;
import app.backup.BackupFragment.BackupTask;
import app.backup.CloudBackupLoadCallback;
import app.backup.GenerateFragment;
import app.backup.ListLoadTask;
import app.backup.ProfileFragment;
import app.backup.ScrollToBottomTask;

import novellist.NovelAdapter;
import novellist.PlanAdapter;

import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All three fields are final, so one instance always performs the same dispatch each time it runs.
 */
public final class DispatchRunnable implements Runnable
{
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * The parameter order is target, kind, argument, which differs from the field order.
     */
    public DispatchRunnable(Object target, int kind, Object argument)
    {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run()
    {
        int kind = this.kind;
        // Used only by kinds 9 and 10, where it replaces the detailed error when QuotaErrorHelper
        // reports the quota as exceeded.
        String fallback = "配额已用完，请开通会员";
        // 根据 kind 分派到对应的回调逻辑
        switch(kind)
        {
            case 1:
            {
                ConsumptionRecordCallback callback = (ConsumptionRecordCallback) target;
                // If getMessage() returns null, string concatenation puts the text "null" after
                // the prefix.
                IOException error = (IOException) argument;
                {
                    // Shows the empty view and hides the record list, so the screen leaves its
                    // loading state after a failure.
                    Toast.makeText(callback.activity, "加载记录失败: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    callback.activity.emptyView.setVisibility(View.VISIBLE);
                    callback.activity.rvRecords.setVisibility(View.GONE);
                }

                return;
            }
            case 2:
            {
                MainActivity.OutlineHandler listener = (MainActivity.OutlineHandler) target;
                String message = (String) argument;
                listener.activity.showProgress("⚠️ " + message);
                // Kinds 2 and 3 do the same work for different target types: a warning-prefixed
                // progress message, then the activity's generating state is cleared.
                listener.activity.setGenerating(false);

                return;
            }
            case 3:
            {
                MainActivity.OutputTarget listener = (MainActivity.OutputTarget) target;
                String message = (String) argument;
                listener.activity.showProgress("⚠️ " + message);
                listener.activity.setGenerating(false);

                return;
            }
            case 4:
            {
                MemberRechargeActivity activity = (MemberRechargeActivity) target;
                PayReq request = (PayReq) argument;
                // sendReq returning false is the only outcome handled here; on true nothing
                // further happens in this case.
                if (!activity.msgApi.sendReq(request))
                    Toast.makeText(activity, "调起微信支付失败，可能是未安装微信或签名错误", Toast.LENGTH_SHORT).show();

                return;
            }
            case 5:
            {
                MemberRechargeActivity activity = (MemberRechargeActivity) target;
                String orderInfo = (String) argument;
                // payV2 returns only when the payment flow ends. The result map goes to
                // mHandler as message what = 1 instead of being handled in this case.
                Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);

                Message message = new Message();
                message.what = 1;
                message.obj = result;
                activity.mHandler.sendMessage(message);

                return;
            }
            case 6:
            {
                PlanListCallback callback = (PlanListCallback) target;
                // Raw list whose elements must be PlanAdapter.PlanItem, because the first element
                // is cast to it below.
                List plans = (List) argument;
                {
                    // On an empty list only the toast appears, and the adapter keeps its previous
                    // plans and selection.
                    if (plans.isEmpty())
                        Toast.makeText(callback.activity, "暂无可用套餐", Toast.LENGTH_SHORT).show();
                    else
                    {
                        // A non-empty list replaces the adapter's data, selects row 0 and copies
                        // the first plan's id, price and name into the selected-plan fields.
                        PlanAdapter adapter = callback.activity.planAdapter;
                        adapter.plans = plans;
                        if (!plans.isEmpty())
                        {
                            adapter.selectedPosition = 0;
                            PlanAdapter.PlanSelectListener listener = adapter.listener;
                            if (listener != null)
                            {
                                PlanAdapter.PlanItem plan = (PlanAdapter.PlanItem) plans.get(0);
                                // Requires the adapter's listener to be a DialogCallback whose
                                // target is a MemberRechargeActivity; any other listener type
                                // throws ClassCastException.
                                MemberRechargeActivity activity = (MemberRechargeActivity) ((DialogCallback) listener).target;
                                activity.selectedPlanId = plan.id;
                                activity.selectedPrice = plan.price;
                                activity.selectedPlanCode = plan.name;
                            }
                        }

                        adapter.notifyDataSetChanged();
                        if (!plans.isEmpty())
                        {
                            // These same fields are written on callback.activity as well, so that
                            // activity ends with the first plan selected even when the adapter has
                            // no listener.
                            PlanAdapter.PlanItem plan = (PlanAdapter.PlanItem) plans.get(0);
                            MemberRechargeActivity activity = callback.activity;
                            activity.selectedPlanId = plan.id;
                            activity.selectedPrice = plan.price;
                            activity.selectedPlanCode = plan.name;
                        }
                    }
                }

                return;
            }
            case 7:
            {
                PlanListCallback callback = (PlanListCallback) target;
                Response response = (Response) argument;
                // Only the response's status message is shown; the body is not read.
                Toast.makeText(callback.activity, "服务器错误: " + response.message(), Toast.LENGTH_SHORT).show();

                return;
            }
            case 8:
            {
                OrderCreateCallback callback = (OrderCreateCallback) target;
                String message = (String) argument;
                Toast.makeText(callback.activity, message, Toast.LENGTH_SHORT).show();

                return;
            }
            case 9:
            {
                StreamTextCallbackA callback = (StreamTextCallbackA) target;
                String error = (String) argument;
                {
                    TextEditorActivity editor = callback.activity;
                    // Kinds 9 to 11 all reset contentChanged and re-enable aiToolsButton before
                    // reporting, so the tools button works again after any failure.
                    editor.contentChanged = false;
                    editor.aiToolsButton.setEnabled(true);

                    // For example, error "X" that is not a quota error shows the failure prefix
                    // followed by "X", while a quota error shows only the fallback.
                    boolean quotaExceeded = QuotaErrorHelper.isQuotaExceeded(callback.activity, error);
                    callback.activity.showToast(!quotaExceeded ? "❌ 设定优化失败: " + error : fallback);
                }

                return;
            }
            case 10:
            {
                StreamTextCallbackC callback = (StreamTextCallbackC) target;
                String error = (String) argument;
                {
                    TextEditorActivity editor = callback.activity;
                    editor.contentChanged = false;
                    editor.aiToolsButton.setEnabled(true);

                    boolean quotaExceeded = QuotaErrorHelper.isQuotaExceeded(callback.activity, error);
                    callback.activity.showToast(!quotaExceeded ? "❌ 内容优化失败: " + error : fallback);
                }

                return;
            }
            case 11:
            {
                StreamTextCallback callback = (StreamTextCallback) target;
                String error = (String) argument;
                {
                    TextEditorActivity editor = callback.activity;
                    editor.contentChanged = false;
                    editor.aiToolsButton.setEnabled(true);
                }

                // Unlike kinds 9 and 10, this case makes no quota check and always shows the raw
                // error.
                callback.activity.showToast("❌ 扩写失败: " + error);

                return;
            }
            case 12:
            {
                BackupFragment fragment = (BackupFragment) target;
                List backups = (List) argument;
                {
                    if (fragment.novelAdapter != null)
                    {
                        // The static time is stamped onto novels only when it is positive; zero or
                        // less leaves each novel's own value, and every element must be a Novel.
                        if (BackupFragment.lastCloudBackupTime > 0)
                        {
                            for (Novel novel : (List<Novel>) backups)
                                novel.setLastCloudBackupTime(BackupFragment.lastCloudBackupTime);
                        }

                        NovelAdapter adapter = fragment.novelAdapter;
                        // allNovels gets its own copy, while filteredNovels holds the same list
                        // object that was passed in.
                        adapter.allNovels = new ArrayList<>(backups);
                        adapter.filteredNovels = backups;
                        adapter.selectedPositions.clear(); // 清空选中状态
                        adapter.notifyDataSetChanged();

                        // The cloud listing starts only when a loader exists and the list is
                        // non-empty, and its callback receives this same list.
                        if (fragment.loader != null && backups != null && !backups.isEmpty())
                            fragment.loader.listBackups(new CloudBackupLoadCallback(fragment, backups));

                        // Re-applies non-empty search text so the refreshed list stays filtered
                        // the way the user left it.
                        if (fragment.searchInput != null && !fragment.searchInput.getText().toString().isEmpty())
                            fragment.novelAdapter.filter(fragment.searchInput.getText().toString());
                    }

                    // Posted with a 1000 ms delay, and scheduled even when novelAdapter is null.
                    if (fragment.scrollView != null)
                        fragment.scrollView.postDelayed(new ListLoadTask(fragment, 1), 1000);
                }

                return;
            }
            case 13:
            {
                BackupFragment fragment = (BackupFragment) target;
                String input = (String) argument;
                // The argument must be non-null; it is trimmed first, so "  abc " arrives as
                // "abc".
                fragment.applyInput(input.trim());

                return;
            }
            case 14:
            {
                BackupFragment fragment = (BackupFragment) target;
                Dialog dialog = (ProgressDialog) argument;
                {
                    // Dismissed before the toast and reload, so the progress dialog is gone before
                    // the list refreshes.
                    dialog.dismiss();

                    Toast.makeText(fragment.getHostContext(), "全量恢复成功", Toast.LENGTH_SHORT).show();
                    fragment.reload();
                }

                return;
            }
            case 15:
            {
                BackupTask task = (BackupTask) target;
                Dialog dialog = (ProgressDialog) argument;
                {
                    dialog.dismiss();

                    // Shows a long toast and, unlike kind 14, does not reload.
                    Toast.makeText(task.owner.getHostContext(), "存在超过50KB的非小说文件，备份已取消", Toast.LENGTH_LONG).show();
                }

                return;
            }
            case 16:
            {
                ProfileFragment fragment = (ProfileFragment) target;
                String url = (String) argument;
                fragment.webView.loadUrl(url);

                return;
            }
            default:
            {
                // Reached for any kind outside 1 to 16, including zero and negatives.
                ClientState state = (ClientState) target;
                String text = (String) argument;
                    Fragment session = state.session;
                    // Nothing happens when the fragment is missing, not added, or has no
                    // previewText.
                    if (session != null && session.isAdded())
                    {
                        GenerateFragment generateFragment = state.session;
                        if (generateFragment.previewText != null)
                        {
                            // Non-empty text shows the scroll view and hides the empty state; null
                            // or empty text clears the preview instead.
                            if (text != null && !text.isEmpty())
                            {
                                if (generateFragment.emptyStateView != null)
                                    generateFragment.emptyStateView.setVisibility(View.GONE);
                                if (generateFragment.scrollView != null)
                                    generateFragment.scrollView.setVisibility(View.VISIBLE);
                                // The clear button is shown only while no generation is running.
                                if (generateFragment.clearButton != null)
                                    generateFragment.clearButton.setVisibility(!generateFragment.generating ? View.VISIBLE : View.GONE);

                                // 是否已滚动到底部附近
                                boolean scrollLatest;
                                // Measured before setText, so the result reflects where the user
                                // was reading before the new text arrived.
                                View scrollCheck = generateFragment.scrollView;
                                if (scrollCheck != null && scrollCheck.getVisibility() == View.VISIBLE)
                                {
                                    View childAt = generateFragment.scrollView.getChildAt(0);
                                    if (childAt != null)
                                    {
                                        int scrollY = generateFragment.scrollView.getScrollY();
                                        int height = generateFragment.scrollView.getHeight();
                                        int height1 = childAt.getHeight();
                                        // Example: viewport 800, content 2000, scrollY 1180 gives
                                        // 1980 ≥ 1970, so the view keeps following; scrollY 1100
                                        // gives 1900 < 1970, so it stays put. Content no taller
                                        // than the viewport, a missing child or a hidden scroll
                                        // view all count as at the bottom.
                                        if (height1 > height)
                                            scrollLatest = scrollY + height >= height1 - 30;
                                        else
                                            scrollLatest = true;
                                    }
                                    else
                                        scrollLatest = true;
                                }
                                else
                                    scrollLatest = true;

                                // Only a NestedScrollViewEx can report active user scrolling; any
                                // other scroll view counts as idle.
                                boolean userScrolling = generateFragment.scrollView instanceof NestedScrollViewEx && ((NestedScrollViewEx)generateFragment.scrollView).userScrolling;
                                generateFragment.previewText.setText(text);

                                // The scroll to the bottom is posted, so it runs in a later pass
                                // of the message loop rather than during this call.
                                if (scrollLatest && !userScrolling)
                                {
                                    if (generateFragment.scrollView != null)
                                        generateFragment.scrollView.post(new ScrollToBottomTask(generateFragment));
                                }
                            }
                            else
                                generateFragment.clearPreview();
                        }
                    }

                return;
            }
        }
    }
}

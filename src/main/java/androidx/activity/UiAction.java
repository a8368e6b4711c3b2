/*
 * Runs one UI action chosen by kind, casting target to the type that branch expects, so a kind
 * paired with the wrong target throws ClassCastException when run() reaches the cast. Kinds 5 to
 * 18 each have their own case, and any other kind falls to the default, which treats target as a
 * TextView. The branches touch views, dialogs and toasts, so run() must execute on the thread that
 * owns those views. Most branches work through a callback object's activity field, not the
 * activity itself.
 */
package androidx.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.welvalia.generator.LoginActivity;
import com.welvalia.generator.MainActivity;
import com.welvalia.generator.MemberRechargeActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.SettingsActivity;
import com.welvalia.generator.TextEditorActivity;
import com.welvalia.generator.api.ApiClient;
import com.welvalia.generator.service.NovelGenerationService;

import app.backup.CloudBackupLoadCallback;
import app.backup.ProfileFragment;
import app.ui.StreamTextCallbackC;
import app.ui.MainActionCallback;
import app.ui.StreamTextCallbackB;
import app.ui.PlanListCallback;
import app.ui.StreamTextCallbackA;
import app.ui.StreamTextCallback;
import app.ui2.DialogUtils;
import app.ui2.UserPrefs;

/**
 * Runs one of several unrelated actions chosen by kind. target is cast to the type that action
 * expects, so each kind must be paired with its matching target.
 */
public final class UiAction implements Runnable {

    /**
     * Selects the case in run(); nothing checks the value when it is stored.
     */
    public final int kind;
    /**
     * Cast in run() to the type the kind's case needs, such as a Dialog for 7 or a
     * SettingsActivity for 10.
     */
    public final Object target;

    public UiAction(int taskId, Object target) {
        this.kind = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        // Every case returns right after its work, so no case falls through into the next.
        switch (kind) {
            case 5: {
                MainActivity.GenerationCallback outlineCallback = (MainActivity.GenerationCallback) target;
                MainActivity activity = outlineCallback.activity;
                boolean staticFlag = MainActivity.debugMode;
                // A dialog cannot be attached to a finishing or destroyed activity, so the prompt
                // is dropped.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // The confirm choice is backed by a MainActionCallback built with the activity
                    // and 1, and null is passed in the slot after it.
                    DialogUtils.showConfirmWithIcon( activity, "🎨 创作灵感已就绪", "故事概述已为您准备好！现在可以执行第 1 步：一键生成世界设定，AI 将为您构建完整的小说背景、人物及势力设定。", "立即生成设定", "稍后再说", new MainActionCallback(activity, 1), null, R.drawable.ic_generate);
                    return;
                }
                return;
            }
            case 6: {
                MainActivity.OutputTarget saveCallback = (MainActivity.OutputTarget) target;
                // The message shown here is a save failure, and generating is then turned off.
                saveCallback.activity.showProgress("保存失败");
                saveCallback.activity.setGenerating(false);
                return;
            }
            case 7:
                ((Dialog) target).dismiss();
                return;
            case 8: {
                MemberRechargeActivity memberRechargeActivity = (MemberRechargeActivity) target;
                int defaultValue = MemberRechargeActivity.DEFAULT_VALUE;
                memberRechargeActivity.getClass();
                // The activity serves as the toast's Context.
                Toast.makeText(memberRechargeActivity, "微信参数解析错误", Toast.LENGTH_SHORT).show();
                return;
            }
            case 9:
                // The toast uses the PlanListCallback's activity as its Context.
                Toast.makeText(((PlanListCallback) target).activity, "解析套餐数据失败", Toast.LENGTH_SHORT).show();
                return;
            case 10: {
                SettingsActivity activity = (SettingsActivity) target;
                int SETTINGS_CONSTANT = SettingsActivity.SETTINGS_CONSTANT;
                activity.getClass();
                // The session and token are cleared before the login screen starts, so it sees no
                // stale credentials.
                UserPrefs.getInstance(activity).clearSession();
                // The token is cleared in ApiClient as well as in UserPrefs, so neither still
                // holds the old login.
                ApiClient.getInstance(activity).clearToken();
                Intent intent = new Intent(activity, LoginActivity.class);
                // CLEAR_TASK empties the back stack, so Back cannot return to the signed-in
                // screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                // The settings activity finishes after the login screen has been started.
                activity.finish();
                Toast.makeText(activity, "✅ 已退出登录", Toast.LENGTH_SHORT).show();
                return;
            }
            case 11:
                ((TextEditorActivity) target).contentScrollView.fullScroll(View.FOCUS_DOWN);
                return;
            case 12: {
                StreamTextCallbackA settingCallback = (StreamTextCallbackA) target;
                // Cases 12, 13 and 14 differ only in the callback type and the toast text. Each
                // clears contentChanged and re-enables the AI tools button once the optimised text
                // is in.
                settingCallback.activity.contentChanged = false;
                settingCallback.activity.aiToolsButton.setEnabled(true);
                settingCallback.activity.showToast("✅ 设定优化成功！");
                return;
            }
            case 13: {
                StreamTextCallbackB outlineOptimizeCallback = (StreamTextCallbackB) target;
                outlineOptimizeCallback.activity.contentChanged = false;
                outlineOptimizeCallback.activity.aiToolsButton.setEnabled(true);
                outlineOptimizeCallback.activity.showToast("✅ 大纲优化成功！");
                return;
            }
            case 14: {
                StreamTextCallbackC contentCallback = (StreamTextCallbackC) target;
                contentCallback.activity.contentChanged = false;
                contentCallback.activity.aiToolsButton.setEnabled(true);
                contentCallback.activity.showToast("✅ 内容优化成功！");
                return;
            }
            case 15: {
                StreamTextCallback callback = (StreamTextCallback) target;
                // The editor is replaced with the whole buffer each time, then the caret and
                // scroll move to the end.
                callback.activity.contentEditText.setText(callback.buffer.toString());
                EditText editText = callback.activity.contentEditText;
                editText.setSelection(editText.length());
                // This runs after setSelection, so the view scrolls to the caret's new position at
                // the end.
                TextEditorActivity.scrollToEnd(callback.activity);
                return;
            }
            case 16: {
                RecyclerView.Adapter adapter = ((CloudBackupLoadCallback) target).owner.novelAdapter;
                // The list may not be bound yet, in which case nothing is refreshed.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            case 17: {
                ProfileFragment profileFragment = (ProfileFragment) target;
                // Closes the profile fragment's dialog.
                profileFragment.dismissDialog();
                return;
            }
            case 18:
                ((NovelGenerationService) target).stateListener.onError(-1, "当前有任务正在执行");
                return;
            default:
                ((TextView) target).animate().scaleX(1f).scaleY(1f)
                        .setDuration(100)
                        .start();
                return;
        }
    }
}

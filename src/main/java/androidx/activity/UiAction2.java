package androidx.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.TextEditorActivity;
import com.welvalia.generator.service.NovelGenerationService;

import app.backup.BackupTypeChoice;
import app.backup.ConfigBottomSheet;
import app.backup.NovelTextFragment;
import app.ui.ConsumptionRecordCallback;
import app.ui.StreamTextCallbackA;
import app.ui.StreamTextCallbackB;
import app.ui.StreamTextCallbackC;

/**
 * The app's second UI-thread dispatcher, in the pattern of UiAction: kind is the action, target what
 * that action casts to.
 */
public final class UiAction2 implements Runnable {

    public final int kind;
    public final Object target;

    public UiAction2(int taskId, Object target) {
        this.kind = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6: {
                // The records could not be parsed: the empty view replaces the list.
                ConsumptionRecordCallback callback = (ConsumptionRecordCallback) target;
                Toast.makeText(callback.activity, "解析记录失败", Toast.LENGTH_SHORT).show();
                callback.activity.emptyView.setVisibility(View.VISIBLE);
                callback.activity.rvRecords.setVisibility(View.GONE);
                return;
            }
            case 7: {
                // A duplicate outline stops the batch.
                MainActivity.OutputTarget target = (MainActivity.OutputTarget) this.target;
                target.activity.showProgress("大纲内容重复，请重新生成");
                target.activity.setGenerating(false);
                return;
            }
            case 9:
                // The settings screen's logout, as LogoutConfirmListener runs it.
                new UiAction(10, target).run();
                return;
            case 10:
                showStream(((StreamTextCallbackA) target).activity, ((StreamTextCallbackA) target).buffer);
                return;
            case 11:
                showStream(((StreamTextCallbackB) target).activity, ((StreamTextCallbackB) target).buffer);
                return;
            case 12:
                showStream(((StreamTextCallbackC) target).activity, ((StreamTextCallbackC) target).buffer);
                return;
            case 13: {
                // The setting is being generated, so the config sheet closes if it is still shown.
                ConfigBottomSheet sheet = (ConfigBottomSheet) target;
                if (sheet.isAdded()) sheet.dismiss();
                return;
            }
            case 14:
                ((BackupTypeChoice) target).fragment.startBackup(null);
                return;
            case 15:
                ((NovelTextFragment) target).contentScroll.scrollTo(0, 0);
                return;
            case 16:
                ((NovelGenerationService) target).stateListener.onError(-1, "后台服务未就绪，请稍后再试");
                return;
        }
    }

    /** The editor shows the whole buffer so far, then the caret and scroll move to its end. */
    private static void showStream(TextEditorActivity activity, StringBuilder buffer) {
        activity.contentEditText.setText(buffer.toString());
        EditText editText = activity.contentEditText;
        editText.setSelection(editText.length());
        TextEditorActivity.scrollToEnd(activity);
    }
}

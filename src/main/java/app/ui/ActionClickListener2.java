/*
 * Handles clicks for several screens through one class: the constructor stores a case number and a
 * target object, and onClick switches on that number to decide how to cast the target and what to
 * do with it. Cases 0 and 3 close an activity, and case 1 copies the saved user id. Case 2 moves
 * the splash screen on. Any other number treats the target as a list row holder and opens that
 * row's file in the fragment behind the adapter's listener.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.welvalia.generator.MemberRechargeActivity;
import com.welvalia.generator.PersonalInfoActivity;
import com.welvalia.generator.SplashActivity;
import com.welvalia.generator.WebViewActivity;
import com.welvalia.generator.model.NovelFile;

import app.backup.NovelTextFragment;
import app.ui2.UserPrefs;
import listener.LogoutConfirmListener;
import novellist.NovelFileAdapter;

public final class ActionClickListener2 implements View.OnClickListener {

    /**
     * Selects the branch in onClick, so it must match the runtime type of target, or that branch's
     * cast throws ClassCastException.
     */
    public final int caseId;

    public final Object target;

    public ActionClickListener2(int caseId, Object target) {
        this.caseId = caseId;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (caseId) {

            case 0: {
                MemberRechargeActivity activity = (MemberRechargeActivity) target;
                activity.finish();
                break;
            }

            case 1: {
                Context context = (PersonalInfoActivity) target;
                String text;
                long userId = UserPrefs.getInstance(context).getUserId();
                // An id of zero or below counts as unset, so nothing is copied and the invalid-id
                // toast is shown instead.
                if (userId > 0) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("用户ID", String.valueOf(userId));
                    // Without a clipboard service the handler returns before any toast appears.
                    if (clipboard == null) {
                        return;
                    }
                    clipboard.setPrimaryClip(clip);
                    text = "✅ 用户ID已复制";
                } else {
                    text = "❌ 用户ID无效";
                }
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                break;
            }

            case 2: {
                SplashActivity splashActivity = (SplashActivity) target;
                splashActivity.goToNextScreen();
                break;
            }

            case 3:
                WebViewActivity webViewActivity = (WebViewActivity) target;
                webViewActivity.finish();
                break;

            default:
                NovelFileAdapter.NovelFileHolder holder = (NovelFileAdapter.NovelFileHolder) target;

                int position = holder.getAdapterPosition();
                // A position of -1 means the holder has no current row, so the click is ignored
                // rather than used as an index into files.
                if (position != -1) {
                    NovelFileAdapter.NovelFileListener listener = holder.adapter.listener;
                    if (listener != null) {
                        NovelFile file2 = holder.adapter.files.get(position);
                        NovelTextFragment fragment = (NovelTextFragment) ((LogoutConfirmListener) listener).target;
                        // pendingFile is stored before the content is shown so that later actions
                        // on the fragment use this file, such as the delete in DialogCallback's
                        // default case.
                        fragment.pendingFile = file2;
                        fragment.showFileContent(file2);
                    }
                }
                break;
        }
    }
}

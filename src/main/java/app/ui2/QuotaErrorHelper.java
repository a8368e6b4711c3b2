/*
 * Detects quota-exhaustion replies by substring match against QUOTA_KEYWORDS and, on a match,
 * shows a dialog on the given activity. The dialog depends on UserPrefs.isPaymentEnabled. With
 * payment on, a confirm dialog runs BatteryOptimizationAction type 1, which opens the membership
 * screen. Otherwise a single-button notice is shown.
 */
package app.ui2;

import android.app.Activity;

import app.task.BaseActivity;
import com.welvalia.generator.R;

public final class QuotaErrorHelper {
    /**
     * Matching is case-sensitive, so "Quota Exceeded" does not match the English entry.
     */
    public static final String[] QUOTA_KEYWORDS = {
        "配额超限",
        "配额已用完",
        "配额不足",
        "quota exceeded",
        "配额受限"
    };

    /**
     * Returns true whenever a keyword matches, even when showQuotaDialog skips the dialog because
     * the activity is closing. Null or empty messages return false without any UI.
     */
    public static boolean isQuotaExceeded(BaseActivity activity, String responseMessage) {
        boolean s = false;
        if (responseMessage != null && !responseMessage.isEmpty()) {
            for (String keyword : QUOTA_KEYWORDS) {
                if (responseMessage.contains(keyword)) {
                    s = true;
                    break;
                }
            }
        }
        if (s) {
            showQuotaDialog(activity);
            return true;
        }
        return false;
    }

    public static void showQuotaDialog(BaseActivity activity) {
        // A finishing or destroyed activity gets no dialog, so nothing is attached to a window
        // that is going away.
        if (activity instanceof Activity && (((Activity) activity).isFinishing() || ((Activity) activity).isDestroyed())) {
            return;
        }
        if (UserPrefs.getInstance(activity).isPaymentEnabled()) {
            DialogUtils.showConfirmWithIcon(activity, 
                "💎 配额已用完", 
                "您的AI生成配额已用完，无法继续生成。\n\n" +
                "开通会员即可享受无限畅写体验，是否前往查看？",
                "去开通",
                "取消",
                new BatteryOptimizationAction(activity, 1),
                null,
                R.drawable.ic_member_recharge);
        } else {
            DialogUtils.showSingleButton(activity, 
                "上线庆典", 
                "为庆祝 App 正式上线，目前处于限时免费体验阶段。由于今日申请体验人数较多，您的今日免费额度已达最高上限。请明天再来继续免费体验，祝您创作愉快！", 
                "我知道了",
                null, 
                R.drawable.ic_member_recharge);
        }
    }

}

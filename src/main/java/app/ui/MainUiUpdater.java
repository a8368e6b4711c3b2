/*
 * Runnable that applies one of several updates to the main activity, chosen by action. It
 * refreshes the remaining-quota badge, shows outline progress or a save failure, or starts step 2
 * (outline) or step 3 (chapter text) of the guided creation flow for three chapters.
 */
package app.ui;

import android.view.View;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;

import app.ui2.UserPrefs;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;

import java.util.Locale;

public final class MainUiUpdater implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainUiUpdater(MainActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                try {
                    UserPrefs prefs = UserPrefs.getInstance(activity);
                    int used = prefs.getTodayWordCount();
                    // Clamped at zero so an overdrawn quota shows 0 rather than a negative count:
                    // a quota of 5000 with 6200 used gives max(0, -1200) = 0.
                    int rem = Math.max(0, prefs.getDailyQuota() - used);
                    if (!prefs.isMember()) {
                        // Non-members see the remaining count with digit grouping, so 12345 is
                        // shown as "剩余 12,345".
                        activity.showNavBadge(String.format(Locale.CHINA, "剩余 %,d", rem));
                    } else {
                        // 会员则隐藏角标
                        try {
                            // This depends on the navigation view tree: its first child must be a
                            // BottomNavigationMenuView whose first child is the first tab. Any other layout
                            // throws, the error is swallowed, and the badge stays as it was.
                            BottomNavigationMenuView menuView = (BottomNavigationMenuView) activity.bottomNavigation.getChildAt(0);
                            BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(0); // 第一个 Tab
                            View badgeView = itemView.findViewById(R.id.tv_nav_badge);
                            if (badgeView != null) badgeView.setVisibility(View.GONE);
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading prefs or updating the badge is swallowed; the
                    // message is read and then discarded.
                    e.getMessage();
                }
                return;

            case 1:

                // The progress text uses the activity's current batchCount as the chapter number.
                activity.showProgress("正在生成第" + activity.batchCount + "章大纲...");
                return;

            case 2:
                activity.showProgress("保存失败");
                // Also clears the generating state after the failed save.
                activity.setGenerating(false);
                return;

            case 3:
                activity.showToast("🚀 开始魔法创作：第 2 步 规划 1-3 章大纲");
                activity.startOutlineGeneration(3);
                return;

            default:
                activity.showToast("🚀 开始魔法创作：第 3 步 撰写 1-3 章正文");
                activity.generateChapters(3);
                return;
        }
    }
}

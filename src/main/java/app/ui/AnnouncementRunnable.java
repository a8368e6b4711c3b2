/*
 * Shows a one-button launch-celebration dialog on the host's main activity when run unforced, and
 * sets a static MainActivity flag so that only the first unforced run shows it.
 */
package app.ui;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;
import app.ui2.DialogUtils;

public final class AnnouncementRunnable implements Runnable {
    public final ConfigFetchCallback host;
    public final boolean forced;

    public AnnouncementRunnable(ConfigFetchCallback configFetchCallback, boolean z) {
        this.host = configFetchCallback;
        this.forced = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean z = this.forced;
        MainActivity mainActivity = host.activity;
        mainActivity.getClass();
        // The launch announcement is shown only once per process
        if (!z && !MainActivity.debugMode) {
            MainActivity.debugMode = true;
            DialogUtils.showSingleButton(mainActivity, "上线庆典", "为庆祝 App 正式上线，目前处于限时免费体验阶段。我们已暂时关闭会员购买通道，所有用户均可直接体验核心功能。祝您创作愉快！", "我知道了", null, R.drawable.ic_member_recharge);
        }
    }
}

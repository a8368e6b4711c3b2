/*
 * Runs MainActivity under Robolectric against files in StandInEnv.data, switches the bottom
 * navigation to the profile tab and checks what the page shows. The first test adds a membership
 * expiry to the signed-in user's properties file and waits for the member title. It then clicks
 * each profile row and matches the started activity against parallel arrays, and checks the
 * customer-service row's loading dialog and the URL its WebView loads. The second test writes a
 * config file that turns payment off, then checks the non-member text and the hidden recharge
 * controls.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welvalia.generator.AboutActivity;
import com.welvalia.generator.ConsumptionRecordActivity;
import com.welvalia.generator.MainActivity;
import com.welvalia.generator.PersonalInfoActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.SettingsActivity;
import com.welvalia.generator.StandInEnv;

import app.ui2.UserPrefs;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** J17: the profile page shows the server's user status and its rows open their screens. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePageTest {
    @Test
    public void profileShowsMembershipFromServerAndRowsOpenTheirScreens() throws Exception {
        StandInEnv.signedIn();
        // Without CREATE among the options, APPEND throws if the user file does not already exist,
        // so it must be present before this line; the expiry line goes after its existing keys.
        Files.writeString(StandInEnv.data.resolve("users/13800000000.properties"),
                "memberExpireAt=2030-01-01T00:00:00\n", StandardOpenOption.APPEND);
        StandInEnv.bindableService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.menu_profile);
        // The title is polled rather than read at once because the page fills in after the tab
        // switch; the null check covers the moment before the profile views are attached.
        StandInEnv.await(() -> main.findViewById(R.id.tvMemberTitle) != null
                && "VIP会员".equals(((TextView) main.findViewById(R.id.tvMemberTitle)).getText().toString()));
        assertEquals("已开通会员", ((TextView) main.findViewById(R.id.tvMemberDesc)).getText().toString());

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Clears intents started so far, such as any from MainActivity setup, so each
        // getNextStartedActivity in the loop returns the one from that row's click.
        app.clearNextStartedActivities();
        // rows and screens are parallel: a click on rows[i] must start screens[i], so both arrays
        // must keep the same length and order.
        int[] rows = {R.id.layoutPersonalInfo, R.id.layoutConsumptionRecord, R.id.layoutSettings, R.id.layoutAboutUs};
        Class<?>[] screens = {PersonalInfoActivity.class, ConsumptionRecordActivity.class, SettingsActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), app.getNextStartedActivity().getComponent().getClassName());
        }
        main.findViewById(R.id.layoutContactService).performClick();
        assertEquals("正在连接客服...", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.loading_message)).getText().toString());
        // Runs main-looper tasks posted with delays of up to one second, after which the page's
        // webView has loaded the service page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // FragmentStateAdapter tags each fragment "f" plus its item id, so with default ids "f3"
        // is the fourth page, the profile.
        ProfileFragment page = (ProfileFragment) main.getSupportFragmentManager().findFragmentByTag("f3");
        assertEquals("https://work.weixin.qq.com/kfid/KF_ID_PLACEHOLDER", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void withPaymentOffTheProfileHidesRechargeForNonMembers() throws Exception {
        StandInEnv.signedIn();
        // With no options, writeString creates or truncates the file, so payment_enabled=false is
        // the only key in it.
        Files.writeString(StandInEnv.data.resolve("config.properties"), "payment_enabled=false\n");
        try {
            StandInEnv.bindableService();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits until UserPrefs reports payment off before switching tabs, so the profile page
            // renders with the flag already set.
            StandInEnv.await(() -> !UserPrefs.getInstance(main).isPaymentEnabled());
            ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.menu_profile);
            // Only the view's presence is awaited; the text is checked right after.
            StandInEnv.await(() -> main.findViewById(R.id.tvMemberDesc) != null);
            assertEquals("限时免费开放使用", ((TextView) main.findViewById(R.id.tvMemberDesc)).getText().toString());
            // Both the recharge row and the open-member button must be GONE, not just INVISIBLE.
            assertEquals(View.GONE, main.findViewById(R.id.layoutMemberRecharge).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.btnOpenMember).getVisibility());
        } finally {
            // Runs even when an assertion fails, so the payment switch does not stay on disk.
            Files.delete(StandInEnv.data.resolve("config.properties"));
        }
    }
}

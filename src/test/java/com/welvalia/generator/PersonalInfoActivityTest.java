/*
 * Each test writes extra user lines to the server's user file and starts MainActivity. Its
 * start-up fetches the user status into the prefs, which the test detects through the user_info
 * key. Only then is PersonalInfoActivity opened, which renders from those prefs. One test covers a
 * member with an expiry and word counts plus copying the id; the other covers a non-member's
 * remaining quota and its warning colour.
 */
package com.welvalia.generator;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J20: personal info shows what the server's user status left in the prefs; the id copies. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoActivityTest {
    /**
     * Reads a TextView's current text by view id from the activity.
     */
    private static String text(PersonalInfoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The server's user with these extra lines; the main screen's start-up fetches the status. */
    private static PersonalInfoActivity open(String userLines) throws Exception {
        SharedPreferences prefs = StandInEnv.signedIn();
        // userLines must end with a newline, or the day line would merge into the last property.
        Files.writeString(StandInEnv.data.resolve("users/13800000000.properties"),
                userLines + "day=" + LocalDate.now() + "\n", StandardOpenOption.APPEND);
        StandInEnv.bindableService();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Opening the info screen before user_info is stored would render empty or default values.
        StandInEnv.await(() -> prefs.contains("user_info"));
        return Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
    }

    @Test
    public void showsIdMaskedPhoneMembershipAndCountsAndCopiesTheId() throws Exception {
        PersonalInfoActivity info = open("memberExpireAt=2030-01-01T00:00:00\ntodayWordCount=1200\ntotalWordCount=34567\n");
        assertEquals("10001", text(info, R.id.tvUserId));
        // The middle four digits of the phone number are masked with asterisks.
        assertEquals("138****0000", text(info, R.id.tvPhone));
        assertEquals("VIP会员", text(info, R.id.tvMemberStatus));
        // Only the date part of the expiry timestamp is shown, in year/month/day form; the time is
        // dropped.
        assertEquals("2030年01月01日", text(info, R.id.tvMemberExpireAt));
        assertEquals("1,200", text(info, R.id.tvTodayWordCount));
        assertEquals("34,567", text(info, R.id.tvTotalWordCount));
        // Members see no remaining-quota row.
        assertEquals(View.GONE, info.findViewById(R.id.layoutRemainingQuota).getVisibility());

        info.findViewById(R.id.ivCopyUserId).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy icon puts the plain id on the system clipboard as the first clip item.
        assertEquals("10001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("✅ 用户ID已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nonMemberSeesRemainingQuotaInOrangeBelowAFifth() throws Exception {
        PersonalInfoActivity info = open("dailyQuota=5000\ntodayWordCount=4200\n");
        assertEquals("普通用户", text(info, R.id.tvMemberStatus));
        assertEquals(View.GONE, info.findViewById(R.id.layoutMemberExpire).getVisibility());
        // 5000 - 4200 = 800 remaining. That is under a fifth of the quota (1000), so the text is
        // drawn in 0xFFFF6B35 instead of the normal colour.
        assertEquals("800", text(info, R.id.tvRemainingQuota));
        assertEquals(0xFFFF6B35, ((TextView) info.findViewById(R.id.tvRemainingQuota)).getCurrentTextColor());
    }
}

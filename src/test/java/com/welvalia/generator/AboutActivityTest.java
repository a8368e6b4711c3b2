/*
 * Builds AboutActivity for a signed-in user, clicks each agreement button and reads the intent
 * each click starts. It then builds MemberRechargeActivity and clicks the first link in its
 * agreement text. The privacy URL comes from a stored preference, while the membership agreement
 * points at an asset that is opened to prove it is packaged.
 */
package com.welvalia.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J24 (and J2's links on About and on the recharge screen): version shown, each agreement opens its page. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * Returns and removes the next intent started on the application, so the calls must follow the
     * clicks one for one.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aboutShowsVersionAndOpensAgreements() throws Exception {
        SharedPreferences prefs = StandInEnv.signedIn();
        String policy = StandInEnv.server.baseUrl() + "/pages/privacy_policy.html";
        // commit writes synchronously, so the URL is stored before the activity is built.
        prefs.edit().putString("privacy_policy_url", policy).commit();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());

        about.findViewById(R.id.btnPrivacyPolicy).performClick();
        Intent web = next();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("隐私政策", web.getStringExtra("extra_title"));
        // The opened URL is the stored one with a "?t=" query added, so only the prefix is
        // compared.
        assertTrue(web.getStringExtra("extra_url").startsWith(policy + "?t="));
        about.findViewById(R.id.btnUserAgreement).performClick();
        assertEquals("用户协议", next().getStringExtra("extra_title"));
        about.findViewById(R.id.btnMembershipAgreement).performClick();
        assertEquals("file:///android_asset/membership_agreement.html", next().getStringExtra("extra_url"));
        about.findViewById(R.id.btnBack).performClick();
        assertTrue(about.isFinishing());

        MemberRechargeActivity recharge = Robolectric.buildActivity(MemberRechargeActivity.class).setup().get();
        TextView agreement = recharge.findViewById(R.id.tvAgreement);
        ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(agreement);
        web = next();
        assertEquals("会员协议", web.getStringExtra("extra_title"));
        assertEquals("file:///android_asset/membership_agreement.html", web.getStringExtra("extra_url"));
        RuntimeEnvironment.getApplication().getAssets().open("membership_agreement.html").close();
    }
}

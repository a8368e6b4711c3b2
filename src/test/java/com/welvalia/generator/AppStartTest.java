/*
 * Drives SplashActivity through first-launch consent, decline, skip, leaving during the countdown
 * and a signed-in start, checking each intent it starts. Removing "privacy_agreed" from the prefs
 * that StandInEnv.start() returns gives the first-launch path with the consent dialog. The
 * countdown is run by moving the main looper's clock with idleMainLooper. The last test builds
 * MainActivity from the splash's intent and switches its pages.
 */
package com.welvalia.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J1/J4: the launcher goes to login without a token, to the main screen with one, and its pages switch. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** J1/J2: the first launch asks for consent; its agreement links open; agree counts down to login. */
    @Test
    public void firstLaunchAgreeStoresConsentAndCountsDown() throws Exception {
        // Without privacy_agreed this is a first launch; commit is synchronous, so the splash sees
        // the removal.
        android.content.SharedPreferences prefs = StandInEnv.start();
        prefs.edit().remove("privacy_agreed").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView skip = splash.findViewById(R.id.tvSkip);
        // Skip stays hidden until consent is given.
        assertEquals(View.GONE, skip.getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog.findViewById(R.id.tv_privacy_content);
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        // The second link in the consent text is the one that opens the privacy policy.
        links[1].onClick(content);
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("隐私政策", web.getStringExtra("extra_title"));
        assertTrue(web.getStringExtra("extra_url").endsWith("/privacy_policy.html"));

        // Agreeing both stores the flag and shows the skip button.
        dialog.findViewById(R.id.btn_privacy_agree).performClick();
        assertTrue(prefs.getBoolean("privacy_agreed", false));
        assertEquals(View.VISIBLE, skip.getVisibility());
        // 4100 ms is past the end of the countdown, so its final step has run; with no token it
        // opens login.
        ShadowLooper.idleMainLooper(4100, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firstLaunchDeclineFinishes() throws Exception {
        StandInEnv.start().edit().remove("privacy_agreed").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_privacy_decline).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashSkipsToLoginWithoutToken() throws Exception {
        StandInEnv.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Skip leaves at once, without waiting for the countdown.
        splash.findViewById(R.id.tvSkip).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Leaving the splash during its countdown opens no screen afterwards. */
    @Test
    public void leavingSplashDuringCountdownOpensNothing() throws Exception {
        StandInEnv.start();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Finishes and walks the lifecycle to destroyed before the countdown ends; idling past its
        // end must start nothing.
        splash.get().finish();
        splash.pause().stop().destroy();
        ShadowLooper.idleMainLooper(4100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void signedInSplashOpensMainWithFourPages() throws Exception {
        StandInEnv.signedIn();
        StandInEnv.bindableService();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.tvSkip).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Built with the intent the splash started, so MainActivity gets whatever that intent
        // carries.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager2 pager = main.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getItemCount());
        BottomNavigationView nav = main.findViewById(R.id.bottomNavigation);
        nav.setSelectedItemId(R.id.menu_manage);
        // menu_manage is the third tab, page index 2; the pager is polled until it reaches it.
        StandInEnv.await(() -> pager.getCurrentItem() == 2);
    }
}

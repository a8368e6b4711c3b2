/*
 * Drives SettingsActivity rows with a signed-in user against the local server. Each action opens a
 * dialog confirmed through its positive or single button. The battery row must launch the system's
 * ignore-battery-optimisation request for this package. With no update.properties on the server,
 * the update row reports being up to date. Logout and account deletion must both clear auth_token,
 * phone and user_id and start LoginActivity. A forced update must show a non-cancelable dialog and
 * a progress dialog while downloading. The progress dialog is cleared before the installer intent,
 * and the package lands as update.apk.
 */
package com.welvalia.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import app.ui2.UpdateManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J21 (and J22's settings row): battery optimisation, update check, logout and account deletion. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Presses the positive button of whichever dialog was shown last.
     */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
    }

    @Test
    public void batteryRowAsksForExemptionAndUpdateRowSaysLatest() throws Exception {
        StandInEnv.signedIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("去设置", ((TextView) settings.findViewById(R.id.tvBackgroundStatus)).getText().toString());
        settings.findViewById(R.id.layoutBackgroundOptimization).performClick();
        confirm();
        // The intent is queued on the activity's shadow, because the settings activity starts it
        // itself after the confirmation.
        Intent battery = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The request names this app's own package in a package: URI.
        assertEquals("package:com.welvalia.generator", battery.getDataString());

        settings.findViewById(R.id.layoutAppUpdate).performClick();
        // No update.properties exists on the server here, which the earlier update tests guarantee
        // by deleting theirs in finally.
        StandInEnv.await(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logoutAndAccountDeletionClearTheSessionAndOpenLogin() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Both rows run in one test, each with a fresh signedIn, because the prefs are shared and
        // the first pass clears the session.
        for (int row : new int[]{R.id.btnLogout, R.id.layoutAccountDeletion}) {
            SharedPreferences prefs = StandInEnv.signedIn();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.findViewById(row).performClick();
            confirm();
            // Advancing the main looper's clock by one second lets delayed posts run, such as the
            // navigation to the login screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // All three session keys must be gone, not just the token.
            assertFalse(prefs.contains("auth_token") || prefs.contains("phone") || prefs.contains("user_id"));
            assertEquals(LoginActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
            assertEquals("✅ 已退出登录", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void updateRowWithAForcedUpdateDownloadsBehindAProgressDialogAndInstalls() throws Exception {
        StandInEnv.signedIn();
        Files.createDirectories(StandInEnv.data.resolve("update"));
        Files.writeString(StandInEnv.data.resolve("update/app-3.apk"), "APK v3");
        // versionCode 3 with isForceUpdate=true; the file name differs from the main-screen test's
        // app-2.apk.
        Files.writeString(StandInEnv.data.resolve("update.properties"),
                "versionCode=3\nversionName=3.0\nisForceUpdate=true\nfile=app-3.apk\n");
        try {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.findViewById(R.id.layoutAppUpdate).performClick();
            StandInEnv.await(() -> UpdateManager.instance.updateDialog != null);
            // A forced update's dialog can't be dismissed with back or an outside tap.
            assertFalse(shadowOf(UpdateManager.instance.updateDialog).isCancelable());
            // The forced dialog offers a single button instead of the positive/negative pair.
            UpdateManager.instance.updateDialog.findViewById(R.id.dialog_button_single).performClick();
            // The progress dialog is already showing synchronously after the tap, before the
            // download finishes.
            assertTrue(UpdateManager.instance.progressDialog.isShowing());

            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            StandInEnv.await(() -> app.peekNextStartedActivity() != null);
            assertEquals("application/vnd.android.package-archive", app.getNextStartedActivity().getType());
            // UpdateManager clears progressDialog once the download ends, before the installer
            // intent is checked here.
            assertEquals(null, UpdateManager.instance.progressDialog);
            File apk = new File(settings.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
            assertEquals("APK v3", Files.readString(apk.toPath()));
        } finally {
            // Removed even on failure, so the up-to-date check in the other test still holds.
            Files.delete(StandInEnv.data.resolve("update.properties"));
        }
    }
}

/*
 * Each test starts the app's main screen against the local server from StandInEnv. It writes that
 * server's data files (user quota lines, device records, update packages) under StandInEnv.data
 * and binds the real NovelGenerationService. Then it builds MainActivity and polls with
 * StandInEnv.await until the asynchronous start-up calls show up in prefs, files, views, dialogs,
 * toasts or started intents. The data directory lives for the whole run. So a test that adds a
 * shared file such as update.properties or a device record deletes it in a finally block, and
 * later start-ups don't find it.
 */
package com.welvalia.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.TextView;

import com.welvalia.generator.service.NovelGenerationService;

import app.ui2.UpdateManager;
import app.ui2.UserPrefs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J4, J22, J23: what MainActivity's start-up does against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainStartupTest {
    @Test
    public void startUpRegistersDeviceSavesConfigAndShowsQuotaBadge() throws Exception {
        SharedPreferences prefs = StandInEnv.signedIn();
        // APPEND keeps the id, phone and token lines that signedIn has just rewritten, and adds
        // the quota lines and today's date after them.
        Files.writeString(StandInEnv.data.resolve("users/13800000000.properties"),
                "dailyQuota=5000\ntodayWordCount=1200\nday=" + LocalDate.now() + "\n", StandardOpenOption.APPEND);
        String hash = UserPrefs.getInstance(RuntimeEnvironment.getApplication()).getDeviceHash();
        Path device = StandInEnv.data.resolve("devices/" + hash + ".properties");
        // A leftover device record from an earlier test in the same data directory would make the
        // later Files.exists wait pass at once. Deleting it means only this start-up's
        // registration can create it.
        Files.deleteIfExists(device);
        // Must come before buildActivity, because the binder is handed out when MainActivity calls
        // bindService during setup.
        StandInEnv.bindableService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The first service the start-up starts is expected to be the generation service,
        // identified by its component class name.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NovelGenerationService.class.getName(), started.getComponent().getClassName());
        // Each wait covers one independent background result: the bound service, the device
        // registration, the saved config URL, and the quota stored from the user status.
        StandInEnv.await(() -> main.generationService != null);
        StandInEnv.await(() -> Files.exists(device));
        StandInEnv.await(() -> prefs.contains("user_agreement_url"));
        assertEquals(StandInEnv.server.baseUrl() + "/pages/user_agreement.html", prefs.getString("user_agreement_url", null));
        StandInEnv.await(() -> prefs.getInt("user_daily_quota", 0) == 5000);
        // The badge shows quota minus used, 5000 - 1200 = 3800, with a grouping separator.
        assertEquals("剩余 3,800", ((TextView) main.findViewById(R.id.tv_nav_badge)).getText().toString());
        // The device record written by registration carries the user id 10001 that signedIn gave
        // the server and the prefs.
        assertTrue(Files.readString(device).contains("user_id=10001"));
    }

    @Test
    public void startUpOffersTheServersUpdateDownloadsItAndHandsItToTheInstaller() throws Exception {
        StandInEnv.signedIn();
        // The server side of an update: the package bytes under update/, and update.properties
        // naming version 2 and that file.
        Files.createDirectories(StandInEnv.data.resolve("update"));
        Files.writeString(StandInEnv.data.resolve("update/app-2.apk"), "APK v2");
        Files.writeString(StandInEnv.data.resolve("update.properties"),
                "versionCode=2\nversionName=2.0\nreleaseNotes=更快了\nfile=app-2.apk\n");
        StandInEnv.bindableService();
        Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // UpdateManager.instance was reset to null by StandInEnv.start, so a non-null dialog
            // here can only come from this start-up's update check.
            StandInEnv.await(() -> UpdateManager.instance.updateDialog != null);
            Dialog dialog = UpdateManager.instance.updateDialog;
            assertEquals("🚀 发现新版本 2.0", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
            assertEquals("更快了", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
            // The positive button starts the download; the installer intent follows only after it
            // completes on a background thread.
            dialog.findViewById(R.id.dialog_button_positive).performClick();

            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            // Peek inside the poll so the intent stays queued, then take it with
            // getNextStartedActivity.
            StandInEnv.await(() -> app.peekNextStartedActivity() != null);
            Intent install = app.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The file is always saved as update.apk in the app's external downloads folder,
            // whatever the server's file name (app-2.apk here).
            assertEquals("update.apk", install.getData().getLastPathSegment());
            File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
            assertEquals("APK v2", Files.readString(apk.toPath()));
        } finally {
            // Removed even on failure, so later tests sharing the data directory don't find an
            // update.
            Files.delete(StandInEnv.data.resolve("update.properties"));
        }
    }

    @Test
    public void quotaUsedUpRefusesGenerationWithTheQuotaDialog() throws Exception {
        SharedPreferences prefs = StandInEnv.signedIn();
        // A quota of 100 with 100 already used leaves 100 - 100 = 0 words.
        Files.writeString(StandInEnv.data.resolve("users/13800000000.properties"),
                "dailyQuota=100\ntodayWordCount=100\nday=" + LocalDate.now() + "\n", StandardOpenOption.APPEND);
        StandInEnv.bindableService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tap below needs both the stored quota status from start-up and the bound service;
        // waiting on only one of them could race the other.
        StandInEnv.await(() -> prefs.getInt("ai_quota_status", 0) == 2 && main.generationService != null);

        main.findViewById(R.id.btnSmartWrite).performClick();
        // Confirms the generation dialog that the smart-write button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
        // The quota dialog arrives after the server refuses the request, so the latest dialog is
        // polled. Its title view may not exist until then, hence the null check.
        StandInEnv.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title) != null && "💎 配额已用完".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString()));
        assertEquals("生成失败: 配额超限", ShadowToast.getTextOfLatestToast());
        // After the refusal the service's generating flag is back to false, so a later request
        // isn't blocked.
        assertEquals(false, main.generationService.generating.get());
    }

    @Test
    public void blockedDeviceIsRecordedAndAnUnknownTokenLogsOut() throws Exception {
        SharedPreferences prefs = StandInEnv.signedIn();
        String hash = UserPrefs.getInstance(RuntimeEnvironment.getApplication()).getDeviceHash();
        Path device = StandInEnv.data.resolve("devices/" + hash + ".properties");
        Files.createDirectories(device.getParent());
        // The server already holds this device as blocked before start-up registers it.
        Files.writeString(device, "blocked=true\n");
        // The token no longer matches the server's t0k3n for this user, so authenticated calls are
        // refused.
        prefs.edit().putString("auth_token", "expired").commit();
        StandInEnv.bindableService();
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            // Waits for both outcomes together: the blocked device's 403 stored as
            // quota_error_code, and the session token removed by the logout.
            StandInEnv.await(() -> prefs.getInt("quota_error_code", 0) == 403 && !prefs.contains("auth_token"));
            assertEquals(1, prefs.getInt("ai_quota_status", 0));
            assertEquals(LoginActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
            assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        } finally {
            // Deleted even on failure, since a blocked record would affect every later start-up in
            // the run.
            Files.delete(device);
        }
    }
}

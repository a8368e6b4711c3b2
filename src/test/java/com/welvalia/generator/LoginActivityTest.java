/*
 * Runs LoginActivity against files in StandInEnv.data. The first test opens the agreement link,
 * requests a code, reads the code the server wrote to sms/<phone>.txt and signs in. It then checks
 * that the stored token and id match the user's properties file before MainActivity opens. The
 * second shows an invalid phone refused before any request. It then marks a device hash as banned
 * and checks that a new LoginActivity sets device_blocked, that sending a code is refused and no
 * SMS file is written, and that a LoginActivity start is recorded.
 */
package com.welvalia.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J3 (with J2's login links and J23's code 433): sign in by phone and the SMS code the server sends. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String PHONE = "13912345678";

    @Test
    public void smsCodeSignsInAndOpensMain() throws Exception {
        SharedPreferences prefs = StandInEnv.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Waits until the agreement URL is stored, so the link opens the server's page rather than
        // nothing.
        StandInEnv.await(() -> prefs.contains("user_agreement_url"));
        TextView agreement = login.findViewById(R.id.tvAgreement);
        ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(agreement);
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("用户协议", web.getStringExtra("extra_title"));
        assertEquals(StandInEnv.server.baseUrl() + "/pages/user_agreement.html", web.getStringExtra("extra_url"));

        Button getCode = login.findViewById(R.id.btnGetCode);
        ((EditText) login.findViewById(R.id.etPhone)).setText(PHONE);
        ((CheckBox) login.findViewById(R.id.cbAgreement)).setChecked(true);
        getCode.performClick();
        // Runs the work the click posted, so the button already shows 60s and is disabled.
        ShadowLooper.idleMainLooper();
        assertEquals("60s", getCode.getText().toString());
        assertFalse(getCode.isEnabled());
        Path sms = StandInEnv.data.resolve("sms/" + PHONE + ".txt");
        // The toast is awaited first; only then is the clock moved one second, taking the label
        // from 60s to 59s.
        StandInEnv.await(() -> "验证码已发送至您的手机".equals(ShadowToast.getTextOfLatestToast()));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("59s", getCode.getText().toString());

        ((EditText) login.findViewById(R.id.etVerificationCode)).setText(Files.readString(sms).trim());
        Button btnLogin = login.findViewById(R.id.btnLogin);
        assertTrue(btnLogin.isEnabled());
        btnLogin.performClick();
        // After the token is stored, the user file must hold matching token= and id= lines, and
        // the phone is saved too.
        StandInEnv.await(() -> prefs.contains("auth_token"));
        String user = Files.readString(StandInEnv.data.resolve("users/" + PHONE + ".properties"));
        assertTrue(user.contains("token=" + prefs.getString("auth_token", "")));
        assertTrue(user.contains("id=" + prefs.getLong("user_id", 0)));
        assertEquals(PHONE, prefs.getString("phone", ""));
        // One more second lets the delayed start of MainActivity run, after which login is
        // finishing.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPhoneAndBannedDeviceSendNoCode() throws Exception {
        SharedPreferences prefs = StandInEnv.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.cbAgreement)).setChecked(true);
        ((EditText) login.findViewById(R.id.etPhone)).setText("12345678901");
        assertFalse(login.findViewById(R.id.btnGetCode).isEnabled());
        login.findViewById(R.id.btnGetCode).performClick();
        assertEquals("手机号第二位必须是3-9之间的数字", ShadowToast.getTextOfLatestToast());

        // J23: the server answers code 433 for a banned device, and login is refused from then on.
        Path banned = StandInEnv.data.resolve("devices/banned433.properties");
        Files.createDirectories(banned.getParent());
        Files.write(banned, "banned=true\n".getBytes(StandardCharsets.UTF_8));
        try {
            // The hash is stored before the new LoginActivity is built, so that activity sends it
            // and gets code 433 back.
            prefs.edit().putString("device_hash", "banned433").commit();
            Robolectric.buildActivity(LoginActivity.class).setup();
            StandInEnv.await(() -> prefs.getBoolean("device_blocked", false));
            ((EditText) login.findViewById(R.id.etPhone)).setText("13700000001");
            login.findViewById(R.id.btnGetCode).performClick();
            assertEquals("设备已被限制，无法发送验证码", ShadowToast.getTextOfLatestToast());
            assertFalse(Files.exists(StandInEnv.data.resolve("sms/13700000001.txt")));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            // Runs even when an assertion fails, so the ban file does not stay on disk.
            Files.delete(banned);
        }
    }
}

package app.ai;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import app.ui2.UserPrefs;

import com.welvalia.generator.api.ApiClient;
import com.welvalia.generator.api.ApiClientTest;
import com.welvalia.generator.utils.UserManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrarTest {

    @Test
    public void unknownDeviceIsRegisteredThenRecheckedAndBlockRecorded() throws Exception {
        MockWebServer server = new MockWebServer();
        ApiClientTest.useServer(server, ApiClient.class, UserManager.class, UserPrefs.class);
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("novel_ai_user_prefs", Context.MODE_PRIVATE);
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody("{\"success\":true}"));
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"device\":{\"isBlocked\":true}}"));

        new DeviceRegistrar(app).checkDeviceStatus();

        String hash = prefs.getString("device_hash", null);
        assertEquals("/api/v1/device/status?deviceHash=" + hash, server.takeRequest().getPath());
        JSONObject register = new JSONObject(server.takeRequest().getBody().readUtf8());
        assertEquals(hash, register.getString("device_hash"));
        assertEquals(-1L, register.getLong("user_id"));
        assertEquals("/api/v1/device/status?deviceHash=" + hash, server.takeRequest().getPath());
        for (int i = 0; i < 400 && prefs.getInt("ai_quota_status", 0) != 1; i++) Thread.sleep(50);
        assertEquals(403, prefs.getInt("quota_error_code", 0));
        server.shutdown();
    }
}

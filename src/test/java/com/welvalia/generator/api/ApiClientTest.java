/*
 * Tests the app's HTTP client against a local MockWebServer. Before each test the server starts,
 * its address is written as the base_url setting and the ApiClient and UserManager singletons are
 * cleared, so the client they build reads that address. Calls go out asynchronously. A
 * CompletableFuture holds each reply for up to 10 seconds, and the server answers its queued
 * replies in the order the calls arrive.
 */
package com.welvalia.generator.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.welvalia.generator.utils.UserManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final MockWebServer server = new MockWebServer();
    private Application app;
    private SharedPreferences prefs;

    /** Points the app at the local server through the base_url setting, with fresh singletons. */
    public static void useServer(MockWebServer server, Class<?>... singletons) throws Exception {
        String url = server.url("/").toString();
        RuntimeEnvironment.getApplication().getSharedPreferences("novel_ai_user_prefs", Context.MODE_PRIVATE)
                .edit().putString("base_url", url.substring(0, url.length() - 1)).commit();
        for (Class<?> c : singletons) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // Nulling the static instance field drops any singleton built for an earlier server or
            // setting, so the next getInstance call starts from the prefs written above.
            f.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        useServer(server, ApiClient.class, UserManager.class);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("novel_ai_user_prefs", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private Response get(String path) throws Exception {
        CompletableFuture<Response> result = new CompletableFuture<>();
        ApiClient.getInstance(app).get(path, new Callback() {
            @Override public void onFailure(Call call, IOException e) { result.completeExceptionally(e); }
            @Override public void onResponse(Call call, Response response) { result.complete(response); }
        });
        Response response = result.get(10, TimeUnit.SECONDS);
        // Idling the main looper after the reply lets work posted to the UI thread run before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return response;
    }

    @Test
    public void baseUrlSettingReachesServerWithAuthOnlyOnPrivatePaths() throws Exception {
        ApiClient.getInstance(app).saveToken("tk");
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        get("/api/v1/app/config");
        get("/api/v1/device/status?deviceHash=abc");
        // get waits for each reply before the next call, so the requests are recorded in call
        // order: the config call first, then the device status call.
        RecordedRequest config = server.takeRequest();
        assertEquals("Bearer tk", config.getHeader("Authorization"));
        assertNotNull(config.getHeader("X-Device-Hash"));
        RecordedRequest status = server.takeRequest();
        // A token is saved, yet the device status path carries neither it nor the device hash.
        assertNull(status.getHeader("Authorization"));
        assertNull(status.getHeader("X-Device-Hash"));
    }

    @Test
    public void userStatusIsParsedOnlyFromSuccessfulReplies() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"data\":{\"todayWordCount\":12}}"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"data\":{}}"));
        // 12 is the count in the 200 reply. -1 stands for the null the parser must return for the
        // 500 reply, since that reply's empty data object has no count to read.
        for (int expected : new int[] {12, -1}) {
            CompletableFuture<JSONObject> result = new CompletableFuture<>();
            new UserApiService(app).getUserStatus(new Callback() {
                @Override public void onFailure(Call call, IOException e) { result.completeExceptionally(e); }
                @Override public void onResponse(Call call, Response response) {
                    result.complete(UserApiService.parseUserStatusResponse(response));
                }
            });
            JSONObject json = result.get(10, TimeUnit.SECONDS);
            assertEquals(expected, json == null ? -1 : json.getJSONObject("data").getInt("todayWordCount"));
        }
        // Only the first recorded request's path is checked.
        assertEquals("/api/v1/user/status", server.takeRequest().getPath());
    }
}

package com.welvalia.generator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import com.welvalia.generator.service.NovelGenerationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** The jobs' tests: one stand-in server for the run, the app pointed at it, fresh singletons. */
public final class StandInEnv {
    public static StandInServer server;
    public static Path data;

    /** Starts the server once, points base_url at it and clears the app's singletons. */
    public static SharedPreferences start() throws Exception {
        if (server == null) {
            data = Files.createTempDirectory("standin");
            server = StandInServer.start(0, data);
        }
        // A call the last test left running would bind the fresh singletons to its app: let it end.
        Field client = com.welvalia.generator.api.ApiClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        if (client.get(null) != null) {
            Field http = com.welvalia.generator.api.ApiClient.class.getDeclaredField("client");
            http.setAccessible(true);
            okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) http.get(client.get(null))).dispatcher();
            for (int i = 0; i < 250 && calls.runningCallsCount() > 0; i++) Thread.sleep(20);
        }
        for (String name : new String[]{"com.welvalia.generator.api.ApiClient", "com.welvalia.generator.utils.UserManager",
                "app.ui2.UserPrefs", "app.ui2.UpdateManager", "app.ui2.UpdateState"}) {
            Field f = Class.forName(name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // FileProvider keeps the first test's folders; each test has its own.
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("novel_ai_user_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("base_url", server.baseUrl()).putBoolean("privacy_agreed", true).commit();
        return prefs;
    }

    /** A user the server knows, signed in on the app as the login job leaves it. */
    public static SharedPreferences signedIn() throws Exception {
        SharedPreferences prefs = start();
        Files.createDirectories(data.resolve("users"));
        Files.write(data.resolve("users/13800000000.properties"),
                "id=10001\nphone=13800000000\ntoken=t0k3n\n".getBytes(StandardCharsets.UTF_8));
        prefs.edit().putString("auth_token", "t0k3n").putString("phone", "13800000000")
                .putLong("user_id", 10001).commit();
        return prefs;
    }

    /** Robolectric hands no binder to bindService by itself: give it the real service's. */
    public static NovelGenerationService bindableService() {
        NovelGenerationService service = Robolectric.buildService(NovelGenerationService.class).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), NovelGenerationService.class),
                service.onBind(new Intent()));
        return service;
    }

    /** Runs the main looper and waits for background work until done holds, or fails after 30 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        if (!done.getAsBoolean()) throw new AssertionError("not reached in time");
    }
}

/*
 * Robolectric test of NovelBackupClient.listBackups against a MockWebServer, which
 * ApiClientTest.useServer points the client at. The test logs in by writing a token into
 * UserPrefs, queues canned responses, and reads each listener outcome through a CompletableFuture.
 */
package app.ai;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.ui2.UserPrefs;

import com.welvalia.generator.api.ApiClient;
import com.welvalia.generator.api.ApiClientTest;
import com.welvalia.generator.model.CloudBackup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NovelBackupClientTest {
    private final MockWebServer server = new MockWebServer();
    private Context app;
    private NovelBackupClient client;

    @Before
    public void setUp() throws Exception {
        server.start();
        ApiClientTest.useServer(server, ApiClient.class, UserPrefs.class);
        app = RuntimeEnvironment.getApplication();
        client = new NovelBackupClient(app);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private void login() {
        UserPrefs.getInstance(app).prefs.edit().putString("auth_token", "tk").commit();
    }

    /**
     * Completes with the backup list on success or with the error message on failure, so one
     * future covers both callbacks.
     */
    private CompletableFuture<Object> list() {
        CompletableFuture<Object> result = new CompletableFuture<>();
        client.listBackups(new NovelBackupClient.BackupListListener() {
            @Override public void onBackups(ArrayList<CloudBackup> b) { result.complete(b); }
            @Override public void onError(Exception e) { result.complete(e.getMessage()); }
        });
        return result;
    }

    @Test
    public void listReportsLoginServerErrorsAndBackups() throws Exception {
        // Without a token the test expects the error before any request is made, so getNow already
        // finds the future completed.
        assertEquals("未登录，请先登录", list().getNow(null));
        login();
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"success\":false,\"error\":\"boom\"}"));
        // For the 500 response, the body's "error" field becomes the message.
        assertEquals("boom", list().get(10, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"data\":[{\"id\":7,\"novelName\":\"Full_Backup\",\"backupTime\":\"2026-01-02T03:04:05\"}]}"));
        Object backups = list().get(10, TimeUnit.SECONDS);
        assertEquals(7L, (long) ((ArrayList<CloudBackup>) backups).get(0).getId());
        // takeRequest returns the first recorded request, the 500 one, which confirms that the
        // list endpoint path was called.
        assertEquals("/api/v1/novel/backup/list", server.takeRequest().getPath());
    }
}

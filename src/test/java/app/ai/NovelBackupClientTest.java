package app.ai;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.ui2.UserPrefs;

import com.welvalia.generator.api.ApiClient;
import com.welvalia.generator.api.ApiClientTest;
import com.welvalia.generator.model.CloudBackup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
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

    private CompletableFuture<Object> list() {
        CompletableFuture<Object> result = new CompletableFuture<>();
        client.listBackups(new NovelBackupClient.BackupListListener() {
            @Override public void onBackups(ArrayList<CloudBackup> b) { result.complete(b); }
            @Override public void onError(Exception e) { result.complete(e.getMessage()); }
        });
        return result;
    }

    @Test
    public void uploadChainSendsTokenRequestFileAndCompletion() throws Exception {
        login();
        String putUrl = server.url("/put/obj1").toString();
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"data\":{\"uploadUrl\":\"" + putUrl + "\",\"objectKey\":\"obj1\"}}"));
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setBody("{\"success\":true}"));
        File zip = File.createTempFile("backup", ".zip");
        Files.write(zip.toPath(), new byte[20000]);

        CompletableFuture<String[]> token = new CompletableFuture<>();
        client.requestUploadToken(new NovelBackupClient.UploadTokenListener() {
            @Override public void onToken(String uploadUrl, String objectKey) { token.complete(new String[] {uploadUrl, objectKey}); }
            @Override public void onError(Exception e) { token.completeExceptionally(e); }
        });
        String[] got = token.get(10, TimeUnit.SECONDS);
        CompletableFuture<Integer> uploaded = new CompletableFuture<>();
        int[] lastProgress = {0};
        client.uploadFile(got[0], zip, new NovelBackupClient.UploadProgressListener() {
            @Override public void onProgress(int progress) { lastProgress[0] = progress; }
            @Override public void onComplete() { uploaded.complete(lastProgress[0]); }
            @Override public void onError(Exception e) { uploaded.completeExceptionally(e); }
        });
        assertEquals(100, (int) uploaded.get(10, TimeUnit.SECONDS));
        CompletableFuture<Integer> marked = new CompletableFuture<>();
        client.markBackupComplete(got[1], zip.length(), "md5", 0, new Callback() {
            @Override public void onFailure(Call call, IOException e) { marked.completeExceptionally(e); }
            @Override public void onResponse(Call call, Response response) { marked.complete(response.code()); }
        });
        assertEquals(200, (int) marked.get(10, TimeUnit.SECONDS));

        RecordedRequest tokenRequest = server.takeRequest();
        assertEquals("/api/v1/novel/backup/upload-token", tokenRequest.getPath());
        assertEquals("Bearer tk", tokenRequest.getHeader("Authorization"));
        RecordedRequest put = server.takeRequest();
        assertEquals("PUT", put.getMethod());
        assertEquals(20000, put.getBodySize());
        assertEquals("application/zip", put.getHeader("Content-Type"));
        RecordedRequest mark = server.takeRequest();
        assertEquals(UserPrefs.getInstance(app).getDeviceHash(), mark.getHeader("X-Device-Hash"));
        assertEquals("obj1", new JSONObject(mark.getBody().readUtf8()).getString("backupUrl"));
    }

    @Test
    public void listReportsLoginServerErrorsAndBackups() throws Exception {
        assertEquals("未登录，请先登录", list().getNow(null));
        login();
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"success\":false,\"error\":\"boom\"}"));
        assertEquals("boom", list().get(10, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"data\":[{\"id\":7,\"novelName\":\"Full_Backup\",\"backupTime\":\"2026-01-02T03:04:05\"}]}"));
        Object backups = list().get(10, TimeUnit.SECONDS);
        assertEquals(7L, (long) ((ArrayList<CloudBackup>) backups).get(0).getId());
        assertEquals("/api/v1/novel/backup/list", server.takeRequest().getPath());
    }
}

package com.welvalia.generator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvalia.generator.api.ApiClient;
import com.welvalia.generator.api.ApiClientTest;

import app.ui2.GenerationRequest;
import app.ui2.UserPrefs;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NovelGenerationServiceTest {
    private MockWebServer server;
    private NovelGenerationService service;

    /** Records what the service reports; the stream calls back on OkHttp's threads. */
    static final class Recorder implements NovelGenerationService.GenerationCallback {
        final List<String> progress = new CopyOnWriteArrayList<>();
        final List<String> results = new CopyOnWriteArrayList<>();
        final List<String> errors = new CopyOnWriteArrayList<>();

        public void onProgress(String text) { progress.add(text); }
        public void onSuccess(String content) { results.add(content); }
        public void onError(String message) { errors.add(message); }
        boolean done() { return !results.isEmpty() || !errors.isEmpty(); }
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        ApiClientTest.useServer(server, ApiClient.class, UserPrefs.class);
        service = Robolectric.buildService(NovelGenerationService.class).create().get();
        service.initHttpClient();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static String chunk(String field, String text, String finish) {
        return "data: {\"choices\":[{\"delta\":{\"" + field + "\":" + (text == null ? "null" : "\"" + text + "\"")
                + "},\"finish_reason\":" + (finish == null ? "null" : "\"" + finish + "\"") + "}]}\n\n";
    }

    private static MockResponse stream(String body) {
        return new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(body);
    }

    /** Runs the main looper (retry delays, posted tasks) until the callback has an outcome. */
    private static void await(Recorder recorder) throws Exception {
        for (int i = 0; i < 400 && !recorder.done(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertTrue("no outcome", recorder.done());
    }

    @Test
    public void streamKeepsContentDropsThinkingAndFinishesOnce() throws Exception {
        UserPrefs.getInstance(service).prefs.edit().putString("auth_token", "tok").commit();
        server.enqueue(stream(": keep-alive\n\n"
                + chunk("content", "<thi", null)
                + chunk("content", "nk>plan</think>  你好", null)
                + chunk("content", null, null).replace("null}", "null,\"reasoning_content\":\"，世界\"}")
                + "data: not json\n\n"
                + chunk("content", "！", "stop")
                + "data: [DONE]\n\n"));
        Recorder recorder = new Recorder();
        service.sendPrompt("写一段", recorder);
        await(recorder);
        Thread.sleep(200);

        assertEquals(List.of("你好", "，世界", "！"), recorder.progress);
        assertEquals(List.of("你好，世界！"), recorder.results);
        assertTrue(recorder.errors.isEmpty());
        RecordedRequest request = server.takeRequest();
        assertEquals("/v1/chat/completions", request.getPath());
        assertEquals("Bearer tok", request.getHeader("Authorization"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertTrue(body.getBoolean("stream"));
        assertEquals(1, body.getJSONArray("messages").length());
        assertTrue(body.getJSONArray("messages").getJSONObject(0).getString("content").startsWith("写一段\n"));
        assertFalse(service.generating.get());
    }

    @Test
    public void cutStreamEndsInErrorWithoutRetry() throws Exception {
        server.enqueue(stream(chunk("content", "开头", null) + chunk("content", "一半", null))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        Recorder recorder = new Recorder();
        service.sendPrompt("写一段", recorder);
        await(recorder);

        assertTrue(recorder.results.isEmpty());
        assertTrue(recorder.errors.get(0), recorder.errors.get(0).startsWith("解析响应失败"));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void retriesServerErrorsAndRateLimitsButNotClientErrors() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(429));
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(stream(chunk("content", "第三次", "stop")));
        Recorder retried = new Recorder();
        service.sendPrompt("写一段", retried);
        await(retried);
        assertEquals(List.of("第三次"), retried.results);
        assertEquals(3, server.getRequestCount());

        server.enqueue(new MockResponse().setResponseCode(400));
        Recorder refused = new Recorder();
        service.sendPrompt("写一段", refused);
        await(refused);
        assertEquals(List.of("请求失败: HTTP 400"), refused.errors);
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void wordsAreCountedAndReportedAndAQuotaReplyBlocksTheNextPrompt() throws Exception {
        UserPrefs prefs = UserPrefs.getInstance(service);
        prefs.prefs.edit().putString("auth_token", "tok").putLong("user_id", 7L).putString("phone", "13800000000").commit();
        prefs.setUserInfo(new JSONObject("{\"data\":{\"todayWordCount\":10,\"totalWordCount\":100}}"));
        server.enqueue(stream(chunk("content", "你好世界 abc", "stop")));
        server.enqueue(new MockResponse().setBody("{\"success\":false,\"error\":\"429 TOO_MANY_REQUESTS\"}"));
        Recorder recorder = new Recorder();
        service.sendPrompt("写一段", recorder);
        await(recorder);

        JSONObject data = prefs.getUserInfo().getJSONObject("data");
        assertEquals(15, data.getInt("todayWordCount"));
        assertEquals(105, data.getInt("totalWordCount"));
        server.takeRequest();
        RecordedRequest report = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/v1/ai/report", report.getPath());
        JSONObject body = new JSONObject(report.getBody().readUtf8());
        assertEquals(5, body.getInt("wordCount"));
        assertEquals("13800000000", body.getString("account"));
        for (int i = 0; i < 200 && prefs.prefs.getInt("ai_quota_status", 0) != 2; i++) Thread.sleep(50);
        assertEquals(2, prefs.prefs.getInt("ai_quota_status", 0));

        Recorder blocked = new Recorder();
        service.sendPrompt("再写一段", blocked);
        assertEquals(List.of("配额超限"), blocked.errors);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void chapterPromptFollowsSettingAndCountersRestartWithEachRange() throws Exception {
        String setting = "【叙事视角】\n第一人称\n【目标频道】\n女频\n";
        server.enqueue(stream(chunk("content", "第五章正文", "stop")));
        service.pendingCount = 5;
        service.generateChapter(5, 0, setting, "第5章：《风起》\n• 林轩下山", "");
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        String prompt = new JSONObject(request.getBody().readUtf8()).getJSONArray("messages").getJSONObject(0).getString("content");
        assertTrue(prompt.contains("必须强制使用标题：《风起》"));
        assertTrue(prompt.contains("必须且只能使用‘第一人称’"));
        assertTrue(prompt.contains("【风格定向：女频】"));
        assertFalse(prompt.contains("Infinity"));
        for (int i = 0; i < 400 && (service.generating.get() || service.runCounter != 5); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(5, service.runCounter);

        server.enqueue(stream(chunk("content", "第一章", "stop")));
        service.pendingCount = 1;
        service.generateChapter(1, 10, setting, "第1章：《开端》", "");
        assertEquals(1, service.firstChapter);
        assertEquals(1, service.maxChapter);
        assertEquals(0, service.runCounter);
    }

    @Test
    public void finishedChapterFeedsHistoryAndTrackersWithoutThrowing() {
        service.chapterHistory = new GenerationRequest();
        service.chapterHistoryEnabled = true;
        service.contextEnabled = true;
        service.loadSession(100, "【人物档案库】\n1. 主角：林轩（冷静）\n【剧情里程碑规划】\n第一卷：困龙在渊（1-100章）\n- 核心冲突：家族内斗\n");
        List<String> completed = new CopyOnWriteArrayList<>();
        service.stateListener = new NovelGenerationService.StateListener() {
            public void onProgress(int chars, String chunk) {}
            public void onComplete(int mode, String text) { completed.add(mode + text); }
            public void onError(int code, String message) { completed.add("error " + message); }
        };
        String outline = "第2章\n【剧情推进】\n• 林轩离开家族\n\n【伏笔埋设】\n- 玉佩发光";
        String text = "林轩来到青云山，家族内斗终于平息。林轩受伤\n\n但是他没有停下。";
        new ChapterContentCallback(service, outline, "", 2).onSuccess(text);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("3" + text), completed);
        assertEquals(List.of(text), service.chapterHistory.knowledgeChunks);
    }

    /** Past the history limit, the summary lists who is where, not whole paragraphs. */
    @Test
    public void historySummaryListsPlacesNotParagraphs() throws Exception {
        service.chapterHistory = new GenerationRequest();
        service.chapterHistoryEnabled = true;
        service.useOutlineSummary = true;
        service.chapterHistory.knowledgeChunks.add("林轩来到青云山，" + "山风吹过松林。".repeat(700));
        server.enqueue(stream(chunk("content", "第二章", "stop")));
        service.generateChapter(2, 0, "", "第2章：《入山》", "");
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        String prompt = new JSONObject(request.getBody().readUtf8()).getJSONArray("messages").getJSONObject(0).getString("content");
        assertTrue(prompt.contains("【人物位置】\n• 林轩：青云山\n"));
    }
}

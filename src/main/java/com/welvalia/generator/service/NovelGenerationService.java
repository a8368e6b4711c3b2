/*
 * Runs a foreground Android service that builds long chapter-writing prompts, sends them as
 * streaming chat-completion requests over OkHttp, and reports progress through notifications and a
 * bound listener. A client binds through LocalBinder and must call initHttpClient before
 * canGenerate will pass. It then calls generateChapter, which gathers context from previous text
 * or chapter history, the outline title, constraint lists and genre guidance, and hands the prompt
 * to sendPrompt. sendPrompt checks the stored quota flag, takes the wake and Wi‑Fi locks and calls
 * sendChatRequest, which stores the live Call in activeCall so cancelGeneration can abort it. The
 * generating and cancelRequested flags, the status fields and the locks are shared by these paths,
 * and finishGeneration clears generating and releases the locks.
 */
package com.welvalia.generator.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.model.AiUsageReport;
import com.welvalia.generator.model.Novel;
import com.welvalia.generator.model.NovelGenre;
import com.welvalia.generator.api.ApiClient;
import com.welvalia.generator.api.UserApiService;

import androidx.core.app.NotificationCompat;

import app.ai.SyncSession;
import app.backup.BackupIo;

import app.generator.callback.ReportCallback;
import app.generator.callback.ReportTask;

import app.context.ChapterAnalyzer;
import app.context.CharacterTracker;
import app.tasks2.CancelTaskRunnable;

import app.ui2.ErrorInfo;
import app.ui2.ErrorReporter;
import app.ui2.GenerationRequest;
import app.ui2.NovelStorage;
import app.ui2.PlotPacingBuilder;
import app.ui2.RetryScheduler;
import app.ui2.TaskRunner;
import app.ui2.TextTrimmer;
import app.ui2.UserPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import memory.ContextStore;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;

import story.StoryModel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小说生成前台服务
 * 发送章节生成请求，并通过通知显示任务状态
 */
public class NovelGenerationService extends Service {

    /**
     * Channel id used both by the ongoing foreground notification built in onCreate and by the
     * auto-cancel messages from showMessageNotification; onCreate creates the channel before
     * either posts on it.
     */
    private static final String CHANNEL_ID = "novel_generation_channel";

    /**
     * Callback passed to sendPrompt. sendPrompt calls onError on it directly when the stored quota
     * flag blocks the request; otherwise it wraps the callback and passes it to the streaming
     * response handler.
     */
    public interface GenerationCallback {

        void onProgress(String contextGenContent);

        void onSuccess(String content);

        void onError(String message);
    }

    /**
     * Returned from every onBind, so a bound client reaches this instance through getService.
     */
    public final LocalBinder binder = new LocalBinder();
    /**
     * Created in onCreate on the main looper; canGenerate posts its rejection actions and
     * finishGeneration posts its completion runnable through it, so both run on the main thread.
     */
    public Handler mainHandler;
    /**
     * Stays null until initHttpClient runs; canGenerate refuses to start while it is null, and
     * sendChatRequest uses it without a null check.
     */
    public OkHttpClient httpClient;
    /**
     * Within this class it is only assigned in initHttpClient and checked for null in canGenerate,
     * together with httpClient.
     */
    public JsonParser requestFactory;
    /**
     * Read by generateChapter for the current novel's genre; while null or holding no current
     * novel, the genre stays XUANHUAN.
     */
    public NovelStorage novelStore;
    public ErrorReporter dataStore;
    public SyncSession userSession;
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Next id for one-off message notifications. showMessageNotification post-increments it, so
     * messages get 2000, 2001 and so on, apart from the foreground id 1001.
     */
    public int notificationId = 2000;
    /**
     * Wall-clock time of the last notification that updateNotification actually posted, used to
     * limit non-forced updates to one per second.
     */
    public long lastNotifyTime = 0L;

    // 聊天服务客户端
    public RetryScheduler chatClient;

    // ====== 状态管理 ======
    public final AtomicBoolean generating = new AtomicBoolean(false);
    /**
     * Raised by cancelGeneration and reset to false by generateChapter and sendPrompt when a new
     * generation starts.
     */
    public final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    /**
     * Created in onCreate, acquired in sendPrompt with a ten-minute timeout, and released by
     * releaseLocks; it stays null if no PowerManager was available.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Created in onCreate, acquired in sendPrompt without a timeout, and held until releaseLocks;
     * it stays null if no WifiManager was available.
     */
    public WifiManager.WifiLock wifiLock;

    // 当前请求引用（用于取消）
    public Call activeCall;

    // 当前状态
    public int statusCode = -1;
    /**
     * Shown again as the text of the forced cancel notification; generateChapter sets it per
     * chapter, and sendPrompt fills a default only when it is empty.
     */
    public String statusText = "";

    // 进度记录
    public int currentChapterChars = 0;

    // 任务管理
    public int runCounter = 0;

    // 任务信息
    public int currentChapter = 0;
    /**
     * Chapter total of the current request, shown as the denominator in the progress notification.
     */
    public int totalChapters = 0;
    /**
     * First chapter of the current run; 0 means no run has started, which makes generateChapter
     * reset the run counters.
     */
    public int firstChapter = 0;
    /**
     * Highest chapter number requested since the last run reset.
     */
    public int maxChapter = 0;
    /**
     * Compared with chapterNumber in generateChapter; a match counts as the start of a new run.
     */
    public int pendingCount = 0;
    public int errorCount = 0;

    /**
     * canGenerate posts its rejection actions only when this is set, and finishGeneration notifies
     * through it only when a generation was actually running.
     */
    public StateListener stateListener;
    /**
     * Built in onCreate; a construction failure is swallowed and leaves it null, which
     * generateChapter checks before use.
     */
    public ContextStore contextStore;
    /**
     * Source of earlier chapter text for generateChapter when no previousContent is passed. Its
     * knowledgeChunks are joined with blank lines, and its maxTokens caps the outline-summary
     * path.
     */
    public GenerationRequest chapterHistory;
    /**
     * When true, generateChapter puts a fresh ContextSummary and a new, selected ContextEntry into
     * contextStore for every chapter.
     */
    public boolean contextEnabled = false;
    public boolean chapterHistoryEnabled = false;

    // 长篇稳定输出上下文
    public StoryModel.ParsedDocument sessionData;
    /**
     * Filled by loadSession together with sessionData and sessionIndex; the two flags below become
     * true only after all three are built.
     */
    public ChapterAnalyzer sessionStats;
    public CharacterTracker sessionIndex;
    public boolean sessionReady = false;
    public boolean sessionActive = false;
    // 大纲摘要记忆模式
    public boolean useOutlineSummary = false;

    /**
     * Content type of the JSON body built in sendChatRequest.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    // ====== 内部类 ======

    /** 从流式输出中过滤 <think>...</think> 块，并去掉正文开头的空白 */
    public static final class ThinkTagFilter {
        /**
         * True between a complete opening tag and the matching closing tag. It persists across
         * calls, so a block split over several stream chunks is still dropped.
         */
        public boolean inThinkBlock = false;
        /**
         * Holds characters that may still form part of a tag. Outside a block they are released by
         * flushPending once they stop matching; inside a block only a possible closing-tag start
         * is kept.
         */
        public final StringBuilder pending = new StringBuilder();
        /**
         * Cleared by the first visible character written, so only whitespace at the very start of
         * the output is skipped, not whitespace inside later chunks.
         */
        public boolean skipLeadingWhitespace = true;

        /**
         * Moves pending characters into out, dropping whitespace only while nothing visible has
         * been written yet, then empties pending.
         */
        public final void flushPending(StringBuilder out) {
            String s = pending.toString();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (skipLeadingWhitespace) {
                    if (Character.isWhitespace(c)) continue;
                    skipLeadingWhitespace = false;
                }
                out.append(c);
            }
            pending.setLength(0);
        }

        /**
         * Processes one stream chunk and returns its visible text, matching tags character by
         * character across chunk boundaries. Example: chunks "<thi" and "nk>x</think> Hi" return
         * "" and then "Hi": the first chunk is held as a tag start, x is dropped inside the block,
         * and the leading space is skipped. A partial tag left at the end of a chunk stays in
         * pending until a later chunk settles it.
         */
        public final String filter(String chunk) {
            if (chunk.isEmpty()) {
                return "";
            }
            StringBuilder out = new StringBuilder();
            outer:
            for (char c : chunk.toCharArray()) {
                // Outside a block, characters are held while they are still a start of the opening
                // tag and flushed as text once they diverge; "<b" is emitted whole.
                if (!inThinkBlock) {
                    pending.append(c);
                    String s = pending.toString();
                    if ("<think>".equals(s)) {
                        inThinkBlock = true;
                        pending.setLength(0);
                        continue;
                    }
                    if ("<think>".startsWith(s)) {
                        continue;
                    }
                    flushPending(out);
                } else {
                    pending.append(c);
                    String s = pending.toString();
                    if ("</think>".equals(s)) {
                        inThinkBlock = false;
                        pending.setLength(0);
                        continue;
                    }
                    if ("</think>".startsWith(s)) {
                        continue;
                    }
                    // 丢弃think内容，只保留可能是结束标签开头的后缀
                    String current = pending.toString();
                    for (int i = 1; i < current.length(); i++) {
                        String suffix = current.substring(i);
                        if ("</think>".startsWith(suffix)) {
                            pending.setLength(0);
                            pending.append(suffix);
                            continue outer;
                        }
                    }
                    // No tail can start the closing tag, so everything held is discarded as think
                    // content.
                    pending.setLength(0);
                }
            }
            return out.toString();
        }
    }

    public interface StateListener {
        void onProgress(int chars, String chunk);

        void onComplete(int mode, String text);

        void onError(int code, String message);
    }

    /**
     * Gives an in-process client direct access to the service object, so the client reads and sets
     * the public fields without IPC.
     */
    public final class LocalBinder extends Binder {
        public NovelGenerationService getService() {
            return NovelGenerationService.this;
        }
    }

    /** 发送一条可自动清除的提示通知 */
    public static void showMessageNotification(NovelGenerationService service, String title, String text) {
        int id = service.notificationId++;
        Intent intent = new Intent(service, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with the same MainActivity intent matches the PendingIntent created in
        // onCreate, so FLAG_UPDATE_CURRENT reuses and updates that one; FLAG_IMMUTABLE stops the
        // receiver from altering it.
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID);
        builder.setContentTitle("AI一键智写 - " + title);
        builder.setContentText(text);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        builder.setStyle(style);
        builder.setSmallIcon(R.mipmap.logo_icon);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        Notification base = builder.build();
        // Clears defaults, vibration and sound on the built notification so the message posts
        // silently on the low-importance channel.
        base.defaults = 0;
        base.vibrate = null;
        base.sound = null;
        base.audioStreamType = -1;
        base.audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        Notification notification = base;
        NotificationManager manager = service.notificationManager;
        if (manager != null) {
            manager.notify(id, notification);
        }
    }

    /** 根据错误信息记录配额状态（403 关闭，429 超限） */
    public static void checkQuotaError(NovelGenerationService service, String message, UserPrefs prefs) {
        int status;
        int code;
        if (message.contains("403") || message.contains("FORBIDDEN")) {
            status = 1;
            code = 403;
        } else if (message.contains("429") || message.contains("TOO_MANY_REQUESTS")) {
            status = 2;
            code = 429;
        } else {
            return;
        }
        prefs.saveQuotaError(status, code);
    }

    /**
     * Builds a streaming chat-completion body with a fixed model name and fixed sampling settings,
     * posts it asynchronously, and hands the response to SseResponseCallback together with both
     * prompts, the attempt number and the start time. initHttpClient must have run first, because
     * httpClient is used directly.
     */
    public static void sendChatRequest(NovelGenerationService service, String systemPrompt, String userPrompt,
                                       GenerationCallback callback, int attempt) {
        JsonObject body = new JsonObject();
        body.addProperty("model", "tongyi-qwen3-max-model");
        body.add("stream", new JsonPrimitive(Boolean.TRUE));
        body.add("think", new JsonPrimitive(Boolean.FALSE));
        body.addProperty("temperature", 0.8);
        body.addProperty("top_p", 0.9);
        body.addProperty("max_tokens", 8192);
        body.addProperty("repetition_penalty", 1.2);
        Double penalty = 0.6;
        body.addProperty("presence_penalty", penalty);
        body.addProperty("frequency_penalty", penalty);
        JsonArray messages = new JsonArray();
        // A null or empty system prompt adds no system message; sendPrompt always passes null, so
        // its requests carry only the user message.
        if (systemPrompt != null && !systemPrompt.isEmpty()) {
            JsonObject systemMessage = new JsonObject();
            systemMessage.addProperty("role", "system");
            systemMessage.addProperty("content", systemPrompt);
            messages.add(systemMessage);
        }
        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        // Every user prompt gets an instruction appended against emitting think tags;
        // ThinkTagFilter and recordWordUsage can still remove such blocks if they appear.
        userMessage.addProperty("content", userPrompt + "\n不要输出 <think>、</think> 这些思考的字符 /no_think");
        messages.add(userMessage);
        body.add("messages", messages);
        String json = body.toString();
        // The base URL and token are read on every request rather than cached in the service.
        String url = ApiClient.getInstance(service).getBaseUrl() + "/v1/chat/completions";
        RequestBody requestBody = RequestBody.create(json, JSON_MEDIA_TYPE);
        String token = UserPrefs.getInstance(service).getAuthToken();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.method("POST", requestBody);
        // When no token is stored the Authorization header is left out and the request goes
        // without it.
        if (token != null && !token.isEmpty()) {
            requestBuilder.addHeader("Authorization", "Bearer " + token);
        }
        Request request = requestBuilder.build();
        long startTime = System.nanoTime();
        Call call = service.httpClient.newCall(request);
        // Overwritten on each request, so cancelGeneration aborts only the most recent call.
        service.activeCall = call;
        call.enqueue(new SseResponseCallback(service, startTime, attempt, systemPrompt, userPrompt, callback));
    }

    /** 统计生成内容的字数，累加到本地统计并在登录时上报 */
    public static void recordWordUsage(NovelGenerationService service, String content) {
        try {
            String cleaned;
            if (content != null && !content.isEmpty()) {
                // The lazy pattern removes each closed block, and the second removes an unclosed
                // block. Neither sets DOTALL, so "." stops at line breaks: a block spanning lines
                // is cut only from its opening tag to the end of that line.
                cleaned = content.replaceAll("<think>.*?</think>", "").replaceAll("<think>.*", "").trim();
            } else {
                cleaned = "";
            }
            int wordCount = BackupIo.countWords(cleaned);
            if (wordCount > 0) {
                UserPrefs prefs = UserPrefs.getInstance(service);
                JSONObject user = prefs.getUserInfo();
                if (user != null) {
                    try {
                        JSONObject data;
                        // Counters live under "data" when the stored object wraps its payload, and
                        // at the top level otherwise. Writing into data changes user, so saving
                        // user persists both layouts. Example: today 100, total 5000 and 250 new
                        // words give 350 and 5250.
                        if (user.has("data")) {
                            data = user.getJSONObject("data");
                        } else {
                            data = user;
                        }
                        int todayWordCount = data.optInt("todayWordCount", 0);
                        int totalWordCount = data.optInt("totalWordCount", 0);
                        data.put("todayWordCount", todayWordCount + wordCount);
                        data.put("totalWordCount", totalWordCount + wordCount);
                        prefs.setUserInfo(user);
                    } catch (JSONException e) {
                        e.getMessage();
                    }
                }
                if (prefs.isLoggedIn()) {
                    long userId = prefs.getUserId();
                    String accountName = prefs.prefs.getString("phone", null);
                    // The hex of String.hashCode identifies the counted text; requestId joins the
                    // current millisecond with a random number from 0 to 999.
                    String contentHash = Integer.toHexString(cleaned.hashCode());
                    String requestId = "req_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 1000.0);
                    AiUsageReport report = new AiUsageReport(userId, accountName, wordCount, contentHash, requestId);
                    TaskRunner.getInstance().execute(new ReportTask(service, report, wordCount, prefs));
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Sets up the handler, helpers, notification channel and foreground notification. It creates
     * the wake and Wi‑Fi locks but does not acquire them; sendPrompt does that later. httpClient
     * is not built here, so initHttpClient is still required.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        dataStore = new ErrorReporter(this);
        userSession = new SyncSession(this);
        // 创建通知渠道
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "小说生成服务", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("用于显示小说生成进度和完成提示");
        channel.setLightColor(Color.BLUE);
        channel.setShowBadge(true);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        // The channel has low importance with no sound, vibration or lights; it must exist before
        // startForeground posts on CHANNEL_ID below.
        if (notificationManager != null) notificationManager.createNotificationChannel(channel);
        // 点击通知打开 MainActivity
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // 创建前台服务通知
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notificationBuilder.setContentTitle("AI一键智写 - 服务已启动");
        notificationBuilder.setContentText("等待生成任务");
        notificationBuilder.setSmallIcon(R.mipmap.logo_icon);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        Notification notification = notificationBuilder.build();
        // Id 1001 equals NOTIFICATION_ID, so updateNotification rewrites this same foreground
        // notification instead of adding another.
        startForeground(1001, notification);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // A partial wake lock keeps the CPU running during long streams with the screen off;
            // if it stays null, sendPrompt and releaseLocks skip it.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WelvaLia:GenerationWakeLock");
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // The high-performance Wi‑Fi lock keeps the radio active while the stream is open; if
            // it stays null, it is skipped in the same way.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WelvaLia:GenerationWifiLock");
        }
        try {
            // A failure leaves contextStore null, and generateChapter checks for that before using
            // it.
            contextStore = new ContextStore();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * STOP_SERVICE cancels and stops the service, CANCEL_TASK only cancels, and other or missing
     * actions are ignored. START_STICKY lets the system restart the service after it is killed,
     * and such a restart can deliver a null intent, which the null check handles.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.welvalia.generator.STOP_SERVICE".equals(action)) {
                cancelGeneration();
                stopSelf();
            } else if ("com.welvalia.generator.CANCEL_TASK".equals(action)) {
                cancelGeneration();
            }
        }
        return START_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Cancels any running generation, requests the user status when a token is stored, removes the
     * foreground notification and releases the locks. releaseLocks runs again here because
     * cancelGeneration reaches finishGeneration only while generating is true.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // 取消正在进行的请求
        cancelGeneration();
        // 存在登录令牌时加载会员信息
        String token = UserPrefs.getInstance(this).getAuthToken();
        if (token != null && !token.isEmpty()) {
            new UserApiService(this).getUserStatus(new ReportCallback(this));
        }
        // 移除前台通知状态
        stopForeground(true);
        // 释放系统锁
        releaseLocks();
    }

    /**
     * Rewrites the title and text of the foreground notification, dropping non-forced updates that
     * come within 1000 ms of the last posted one. Example: after a post at t=500, an unforced
     * update at t=1000 is dropped, while a forced one posts and resets the timer to 1000.
     */
    public final void updateNotification(String content, String text, boolean force) {
        if (notificationBuilder == null || notificationManager == null) return;
        long now = System.currentTimeMillis();
        if (!force && now - lastNotifyTime < 1000) return;
        notificationBuilder.setContentTitle("AI一键智写 - " + content);
        notificationBuilder.setContentText(text);

        Notification updatedNotification = notificationBuilder.build();
        notificationManager.notify(NOTIFICATION_ID, updatedNotification);
        lastNotifyTime = now;
    }

    /**
     * Same id passed to startForeground in onCreate.
     */
    private static final int NOTIFICATION_ID = 1001;


    /**
     * Must be called before any generation, since canGenerate rejects while httpClient or
     * requestFactory is null. A read timeout of 0 removes the per-read limit, so the stream may
     * pause between chunks, while the 600-second call timeout caps each whole request. The pool
     * keeps up to five idle connections for five minutes.
     */
    public final void initHttpClient() {
        requestFactory = new JsonParser();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(60L, unit);
        builder.readTimeout(0L, unit);
        builder.writeTimeout(60L, unit);
        builder.callTimeout(600L, unit);
        builder.connectionPool(new ConnectionPool(5, 5L, TimeUnit.MINUTES));
        // 仅使用 HTTP/1.1
        Protocol http11 = Protocol.HTTP_1_1;
        List<Protocol> protocols = Collections.singletonList(http11);
        ArrayList<Protocol> protocolsCopy = new ArrayList<>(protocols);
        Protocol h2PriorKnowledge = Protocol.H2_PRIOR_KNOWLEDGE;
        // These checks apply OkHttp's protocol rules to the list; with HTTP/1.1 as its only entry,
        // none of them throws.
        if (!protocolsCopy.contains(h2PriorKnowledge) && !protocolsCopy.contains(http11)) {
            throw new IllegalArgumentException(
                    "protocols must contain h2_prior_knowledge or http/1.1: " + protocolsCopy);
        }
        if (protocolsCopy.contains(h2PriorKnowledge) && protocolsCopy.size() > 1) {
            throw new IllegalArgumentException(
                    "protocols containing h2_prior_knowledge cannot use other protocols: " + protocolsCopy);
        }
        if (protocolsCopy.contains(Protocol.HTTP_1_0)) {
            throw new IllegalArgumentException("protocols must not contain http/1.0: " + protocolsCopy);
        }
        if (protocolsCopy.contains(null)) {
            throw new IllegalArgumentException("protocols must not contain null");
        }
        protocolsCopy.remove(Protocol.SPDY_3);
        builder.protocols(Collections.unmodifiableList(protocolsCopy));
        builder.pingInterval(15L, unit);
        httpClient = builder.build();

        // 初始化聊天服务客户端
        chatClient = new RetryScheduler();
        String.format("最大重试: %d次, 初始延迟: %dms, 退避乘数: %.1f",
                3, 2000L, 2.0);
    }

    /**
     * Does nothing unless a generation is running. Otherwise it raises cancelRequested, cancels
     * the last stored Call and ignores any exception from that, posts a forced cancel notification
     * with the current statusText, and ends through finishGeneration.
     */
    public final void cancelGeneration() {
        if (generating.get()) {
            cancelRequested.set(true);
            Call call = activeCall;
            if (call != null) {
                try {
                    call.cancel();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            updateNotification("任务已取消", statusText, true);
            finishGeneration();
        }
    }

    /**
     * Rejects when initHttpClient has not run or a generation is already running, posting a
     * different UI action for each case when a listener is set, and returns true otherwise. It
     * changes no state, so callers set generating themselves.
     */
    public final boolean canGenerate() {
        if (httpClient == null || requestFactory == null) {
            if (stateListener != null) mainHandler.post(new androidx.activity.UiAction2(16, this));
            return false;
        }
        if (generating.get()) {
            if (stateListener != null) mainHandler.post(new androidx.activity.UiAction(18, this));
            return false;
        }
        return true;
    }

    /**
     * Parses the story data for novelId, then seeds a chapter analyzer for volumeNumber and a
     * character tracker from it. Both session flags become true only if every step succeeds. On
     * any exception both flags are false, and fields assigned before the failure keep their new
     * values.
     */
    public final void loadSession(int volumeNumber, String novelId) {
        try {
            sessionData = StoryModel.parse(novelId);
            sessionStats = new ChapterAnalyzer(volumeNumber);
            sessionStats.importFrom(sessionData);
            sessionIndex = new CharacterTracker();
            sessionIndex.initCharacters(sessionData);
            sessionReady = true;
            sessionActive = true;
            sessionData.mentions.size();
            sessionData.relatedNotes.size();
            sessionData.characters.size();
        } catch (Exception e) {
            e.getMessage();
            sessionReady = false;
            sessionActive = false;
        }
    }

    /**
     * Releases each lock only if it is held, so calls from finishGeneration and again from
     * onDestroy never release a lock twice; any exception is swallowed.
     */
    public final void releaseLocks() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }


    /**
     * Marks a generation as running if none is, then refuses to send while the stored quota flag
     * is 1 or 2. In that case it reports the message through the unwrapped callback and clears
     * generating directly. Otherwise it acquires the locks, wraps the callback in GuardedCallback
     * and sends with attempt 1.
     */
    public final void sendPrompt(String prompt, GenerationCallback callback) {
        if (!generating.get()) {
            generating.set(true);
            cancelRequested.set(false);
            // Defaults apply only when the fields are unset, so statusCode -1 becomes 0 and values
            // set earlier by generateChapter are kept.
            if (statusCode == -1) statusCode = 0;
            if (statusText == null || statusText.isEmpty()) statusText = "正在生成内容...";
        }
        // The flag is read from the raw preferences on every call, so a stored 1 or 2 blocks each
        // request until the preference changes.
        int quotaStatus = UserPrefs.getInstance(this).prefs.getInt("ai_quota_status", 0);
        if (quotaStatus == 1 || quotaStatus == 2) {
            quotaStatus = UserPrefs.getInstance(this).prefs.getInt("ai_quota_status", 0);
            String errorMsg;
            switch (quotaStatus) {
                case 1:
                    errorMsg = "AI服务已关闭或配额超限";
                    break;
                case 2:
                    errorMsg = "配额超限";
                    break;
                default:
                    errorMsg = "正常";
                    break;
            }
            generating.set(false);
            callback.onError(errorMsg);
            return;
        }
        try {
            // The ten-minute timeout (600000 ms) lets the wake lock lapse by itself if a stream
            // never finishes; the Wi‑Fi lock has no timeout and is held until releaseLocks.
            if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(10 * 60 * 1000L);
            if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
        } catch (Exception e) {
            e.getMessage();
        }
        GuardedCallback wrapped = new GuardedCallback(this, callback);
        sendChatRequest(this, null, prompt, wrapped, 1);
    }

    /**
     * Builds the full chapter prompt and sends it through sendPrompt with a
     * ChapterContentCallback. Sections go in fixed order: base setting, recent context, role and
     * task, progress, key constraints, outline rules, output format and support guidance.
     * canGenerate must pass and outline must be non-null; novelSetting and previousContent may be
     * null.
     */
    public final void generateChapter(int chapterNumber, int chapterCount, String novelSetting,
                                      String outline, String previousContent) {

        if (!canGenerate()) return;
        statusCode = 3;
        statusText = ("生成第 " + chapterNumber + " 章内容");
        // generating is set before sendPrompt runs, so sendPrompt skips its defaults and keeps the
        // statusCode and statusText set here.
        generating.set(true);
        cancelRequested.set(false);
        currentChapterChars = 0;
        currentChapter = chapterNumber;
        totalChapters = chapterCount;
        // firstChapter == 0 or the range start set in pendingCount marks the start of a new run.
        // The counters are reset only then, and maxChapter keeps the highest chapter seen.
        if (firstChapter == 0 || chapterNumber == pendingCount) {
            firstChapter = chapterNumber;
            maxChapter = 0;
            runCounter = 0;
        }
        if (chapterNumber > maxChapter) maxChapter = chapterNumber;
        updateNotification("正在生成章节内容", String.format("📝 生成中... | 第 %d/%d 章", chapterNumber, totalChapters), true);
        // Each chapter starts a fresh context summary and a new entry that becomes the selected
        // one in the store.
        if (contextEnabled) {
            ContextStore store = contextStore;
            if (store != null) {
                store.currentSummary = new ContextStore.ContextSummary();
                ContextStore.ContextEntry entry = new ContextStore.ContextEntry();
                store.entries.add(entry);
                store.selectEntry(entry);
            }
        }
        String actualContextContent = "";
        if (previousContent != null && !previousContent.isEmpty()) {
            if (previousContent.isEmpty()) {
                actualContextContent = "";
            } else {
                // Passed-in previous text takes priority over chapter history. Text of 12000
                // characters or more is cut to its last 12000 behind an ellipsis marker; for
                // example, 15000 characters keep indices 3000 to 14999.
                if (previousContent.length() >= 12000) {
                    actualContextContent = "......\n\n" + previousContent.substring(previousContent.length() - 12000);
                } else {
                    actualContextContent = previousContent;
                }
            }
        } else if (chapterHistoryEnabled && chapterHistory != null && chapterNumber > 1) {
            // History is used only when no previous text was given, history is enabled and the
            // chapter is past the first. Outline-summary mode compresses the joined chunks when
            // they exceed maxTokens; the other mode trims by how far through the book the chapter
            // is.
            if (useOutlineSummary) {
                if (!chapterHistory.knowledgeChunks.isEmpty()) {
                    StringBuilder fullContext = new StringBuilder();
                    for (Object chapter : chapterHistory.knowledgeChunks) {
                        fullContext.append(chapter).append("\n\n");
                    }
                    actualContextContent = fullContext.toString();
                    // maxTokens is compared against the character length of the joined text, not
                    // against a token count.
                    int MAX_CONTENT_LIMIT = chapterHistory.maxTokens;
                    if (actualContextContent == null || actualContextContent.isEmpty()) {
                        actualContextContent = "";
                    } else if (actualContextContent.length() > MAX_CONTENT_LIMIT) {
                        StringBuilder summary = new StringBuilder();
                        StringBuilder extracted = new StringBuilder();
                        // Each match of a name or 主角, then a location verb, then a place becomes a
                        // bullet "• name：place", and a bullet already collected is not added
                        // again.
                        Pattern locationPattern = Pattern.compile("(主角|[\\u4e00-\\u9fa5]+)(在|位于|身处|来到|到达)([\\u4e00-\\u9fa5]+)");
                        Pattern standingPattern = Pattern.compile("(主角|[\\u4e00-\\u9fa5]+)(站在|坐在|躺在|趴在)([\\u4e00-\\u9fa5]+)");
                        Pattern movementPattern = Pattern.compile("(主角|[\\u4e00-\\u9fa5]+)(进入|走出|离开)([\\u4e00-\\u9fa5]+)");
                        Pattern[] locationPatterns = {locationPattern, standingPattern, movementPattern};
                        for (Pattern pattern : locationPatterns) {
                            Matcher matcher = pattern.matcher(actualContextContent);
                            while (matcher.find()) {
                                String location = "• " + matcher.group(1) + "：" + matcher.group(3) + "\n";
                                if (!extracted.toString().contains(location)) {
                                    extracted.append(location);
                                }
                            }
                        }
                        String locationInfo = extracted.toString();
                        if (!locationInfo.isEmpty()) {
                            summary.append("【人物位置】\n").append(locationInfo).append("\n");
                        }
                        StringBuilder events = new StringBuilder();
                        String[] paragraphs = actualContextContent.split("\n\n");
                        // Takes the first sentence of each of the last three paragraphs when it is
                        // longer than 10 characters; for example, "他推开沉重的石门走进了大殿。" becomes "•
                        // 他推开沉重的石门走进了大殿。".
                        int startIndex = Math.max(0, paragraphs.length - 3);
                        for (int i = startIndex; i < paragraphs.length; i++) {
                            String para = paragraphs[i].trim();
                            String[] sentences = para.split("[。！？]");
                            if (sentences.length > 0 && sentences[0].length() > 10) {
                                String event = "• " + sentences[0].trim() + "。\n";
                                if (!events.toString().contains(event)) {
                                    events.append(event);
                                }
                            }
                        }
                        String eventInfo = events.toString();
                        if (!eventInfo.isEmpty()) {
                            summary.append("【主要事件】\n").append(eventInfo).append("\n");
                        }
                        String[] allParagraphs = actualContextContent.split("\n\n");
                        String lastState = "";
                        if (allParagraphs.length > 0) {
                            String last = allParagraphs[allParagraphs.length - 1].trim();
                            // The final paragraph is kept as the closing state, cut to 200
                            // characters plus an ellipsis when longer.
                            lastState = last.length() > 200 ? last.substring(0, 200) + "..." : last;
                        }
                        if (!lastState.isEmpty()) {
                            summary.append("【结尾状态】\n").append(lastState).append("\n");
                        }
                        // If even the summary exceeds the limit, TextTrimmer.lastParagraphs of the
                        // full text is used instead.
                        if (summary.length() > MAX_CONTENT_LIMIT) {
                            actualContextContent = TextTrimmer.lastParagraphs(actualContextContent);
                        } else {
                            actualContextContent = summary.toString().trim();
                        }
                    }
                } else {
                    actualContextContent = "";
                }
            } else {
                if (!chapterHistory.knowledgeChunks.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (Object ch : chapterHistory.knowledgeChunks) {
                        sb.append(ch).append("\n\n");
                    }
                    // The phase comes from chapter/total: below 0.1 is 1, below 0.3 is 2, below
                    // 0.5 is 3, below 0.7 is 4, and anything else is 5. Example: chapter 3 of 20
                    // gives 0.15, phase 2, so the last 30% of the joined history is kept. A
                    // chapterCount of 0 gives infinity and phase 5.
                    double progress = (double) chapterNumber / chapterCount;
                    int phase;
                    if (progress < 0.1) {
                        phase = 1;
                    } else if (progress < 0.3) {
                        phase = 2;
                    } else if (progress < 0.5) {
                        phase = 3;
                    } else if (progress < 0.7) {
                        phase = 4;
                    } else {
                        phase = 5;
                    }
                    String fullContent = sb.toString();
                    actualContextContent = "";
                    if (fullContent != null && !fullContent.isEmpty()) {
                        switch (phase) {
                            case 1:
                                actualContextContent = fullContent.substring(fullContent.length() / 2);
                                break;
                            case 2:
                                int len2 = fullContent.length();
                                actualContextContent = fullContent.substring((int) (len2 * 0.7));
                                break;
                            case 3:
                                actualContextContent = TextTrimmer.lastParagraphs(fullContent);
                                break;
                            case 4:
                                // Phase 4 joins the first sentences longer than 5 characters from
                                // the last two paragraphs and caps them at 150 characters plus an
                                // ellipsis. Phase 5 keeps only the first sentence of the last
                                // paragraph, capped at 100, so later chapters receive less
                                // history.
                                StringBuilder outlineBuilder = new StringBuilder();
                                String[] paras = fullContent.split("\n\n");
                                int startIdx = Math.max(0, paras.length - 2);
                                for (int i = startIdx; i < paras.length; i++) {
                                    String para = paras[i].trim();
                                    String[] sentences = para.split("[。！？]");
                                    if (sentences.length > 0 && sentences[0].length() > 5) {
                                        outlineBuilder.append(sentences[0].trim()).append("。");
                                    }
                                }
                                String outlineStr = outlineBuilder.toString();
                                actualContextContent = outlineStr.length() > 150 ? outlineStr.substring(0, 150) + "..." : outlineStr;
                                break;
                            case 5:
                                String[] lastParas = fullContent.split("\n\n");
                                if (lastParas.length > 0) {
                                    String lastPara = lastParas[lastParas.length - 1];
                                    String[] sentences = lastPara.trim().split("[。！？]");
                                    if (sentences.length > 0 && sentences[0].length() > 5) {
                                        actualContextContent = sentences[0].trim() + "。";
                                        if (actualContextContent.length() > 100) {
                                            actualContextContent = actualContextContent.substring(0, 100) + "...";
                                        }
                                    } else {
                                        actualContextContent = "";
                                    }
                                } else {
                                    actualContextContent = "";
                                }
                                break;
                            default:
                                actualContextContent = TextTrimmer.lastParagraphs(fullContent);
                                break;
                        }
                    } else {
                        actualContextContent = "";
                    }
                } else {
                    actualContextContent = "";
                }
            }
            if (actualContextContent == null || actualContextContent.isEmpty()) {
                actualContextContent = "";
            }
        }
        // XUANHUAN is the fallback genre; the genre chooses the writer role, the pacing directive
        // and the genre anchors below.
        NovelGenre genre = NovelGenre.XUANHUAN;
        if (novelStore != null) {
            Novel currentNovel = novelStore.currentNovel;
            if (currentNovel != null) {
                genre = currentNovel.getGenre();
            }
        }
        StringBuilder prompt = new StringBuilder();
        String chapterTitle = "";
        // Tries three patterns in order: a 《》 title after 第N章, the rest of the 第N章 line, and a
        // bold heading form. It keeps the first candidate that is non-empty, under 100 characters
        // and not a section label. Example: for chapter 5 and the line "第5章：《血夜》", the first
        // pattern yields 血夜.
        if (!outline.isEmpty()) {
            String[] patterns = {"第" + chapterNumber + "章[:：]?\\s*《([^》\\n]+)》", "第" + chapterNumber + "章[:：]?\\s*([^\\n\\*\\#]+)", "####\\s*\\*\\*第" + chapterNumber + "章[:：]?\\s*([^\\*\\n]+)"};
            for (String patternStr : patterns) {
                Pattern p = Pattern.compile(patternStr);
                Matcher m = p.matcher(outline);
                if (m.find()) {
                    String candidate = m.group(1).trim();
                    candidate = candidate.replace("**", "").replace("《", "").replace("》", "").trim();
                    String chapterPrefix = "第" + chapterNumber + "章";
                    if (candidate.startsWith(chapterPrefix)) {
                        candidate = candidate.substring(chapterPrefix.length()).trim();
                        if (candidate.startsWith(":") || candidate.startsWith("：")) {
                            candidate = candidate.substring(1).trim();
                        }
                    }
                    if (!candidate.isEmpty() && candidate.length() < 100 && !candidate.contains("章节大纲") && !candidate.contains("章节内容特定约束")) {
                        chapterTitle = candidate;
                        break;
                    }
                }
            }
        }
        if (novelSetting != null && !novelSetting.isEmpty()) {
            prompt.append("=== 小说基础设定 ===\n").append(novelSetting).append("\n\n");
        }
        // The recap section is added only when some context text was gathered from either source.
        if (!actualContextContent.isEmpty() && !actualContextContent.isEmpty()) {
            prompt.append("=== 前序章节内容回顾 (最近3章上下文) ===\n").append("（以下是最近3章的正文内容，用于保持剧情连贯、人物状态一致和伏笔回收。请仔细阅读并确保新章节与此无缝衔接）\n").append(actualContextContent).append("\n\n");
        }
        String finalTask = "创作第" + chapterNumber + "章的完整内容";
        prompt.append("=== 核心身份与任务 ===\n").append("你是一位专业的").append(genre.getDisplayName()).append("小说作家。\n").append("任务：").append(finalTask).append("\n\n");
        // Empty when chapterCount is 0 or less. Otherwise it lists chapter N/total, a percentage
        // with one decimal and one of six stage labels split at 0.1, 0.3, 0.5, 0.7 and 0.9.
        // Example: 3/20 gives 15.0% and the 发展期 label.
        String progressHint = chapterCount <= 0 ? "" : "章节号：" + chapterNumber + "/" + chapterCount + "\n" + "进度：" + String.format("%.1f%%", (double) chapterNumber / chapterCount * 100) + "\n" + "阶段：" + (((double) chapterNumber / chapterCount < 0.1) ? "开篇期（世界观建立、人物登场、初始冲突）" : ((double) chapterNumber / chapterCount < 0.3) ? "发展期（能力提升、关系建立、小冲突）" : ((double) chapterNumber / chapterCount < 0.5) ? "成长期（能力提升期、配角关系深化、小高潮）" : ((double) chapterNumber / chapterCount < 0.7) ? "冲突期（主线矛盾激化、反派崛起、伏笔回收）" : ((double) chapterNumber / chapterCount < 0.9) ? "危机期（重大危机、角色考验、悬念强化）" : "高潮期（终极对决、线索收束、结局设计）");
        if (!progressHint.isEmpty()) {
            String trimmedHint = progressHint.trim();
            // A non-empty progressHint begins with "章节号", so this header is always written.
            if (!trimmedHint.startsWith("===")) {
                prompt.append("=== 上下文信息 ===\n");
            }
            prompt.append(progressHint).append("\n\n");
        }
        // Each ErrorInfo carries a priority code and a rule text; the loop below prints code 1 as
        // CRITICAL and code 2 as IMPORTANT by mapping code minus one to a prefix.
        List<ErrorInfo> errors = new ArrayList<>();
        errors.add(new ErrorInfo(1, "严格按照大纲展开，不得偏离大纲。严禁在本章描写任何大纲未提及的境界突破或新能力。"));
        errors.add(new ErrorInfo(1, "【阶段锁定】主角当前处于章节" + chapterNumber + "对应的实力水平，严禁表现出超越该阶段的战力或心态。"));
        if (!chapterTitle.isEmpty()) {
            errors.add(new ErrorInfo(1, "必须强制使用标题：《" + chapterTitle + "》，严禁自行取名或修改标题"));
        }
        errors.add(new ErrorInfo(1, "【地理位移锚点】严禁在一个密闭空间或单一环境状态（如‘昏迷中’、‘盯着天花板’）内滞留超过500字。每写满500字，主角必须发生一次物理位置的改变或一次决定性的、不可撤销的动作决策（如：推门而出、烧掉信件、发起攻击）。"));
        errors.add(new ErrorInfo(1, "【状态循环禁令】严禁在一个章节内反复出现相同的‘生理/环境反馈’逻辑。例如：严禁在同一章内两次‘苏醒又昏迷’、两次‘揉眼睛以为看花眼’。所有状态切换必须是线性前进的。"));
        errors.add(new ErrorInfo(1, "【出版级颗粒度】严禁泛泛而谈。描述‘恐惧’时，必须通过具体的物理表现（如：‘指甲在粗糙的墙面上刮下一层石灰’、‘呼吸时喉咙深处的血腥味’）来传达。严禁使用‘他感到非常害怕’等肤浅描述。"));
        errors.add(new ErrorInfo(1, "【逻辑状态机溯源】严禁出现逻辑断层或人物性格崩坏。所有情节必须源自《基础设定》中的伏笔或性格驱动。严禁无逻辑的‘强行降智’或‘剧情杀’。"));
        errors.add(new ErrorInfo(1, "【逻辑一致性防死】严禁出现低级逻辑逻辑错误（如：角色在一段话中由于重伤昏迷，下一段却在正常行走）。所有动作执行前，必须核对角色当前的身心状态。"));
        errors.add(new ErrorInfo(1, "【绝对去重指令】检测到前文中若已出现类似场景或对话，本章必须更换地点、人物或冲突模式。严禁使用‘他心想’、‘不禁’、‘顿时’、‘与此同时’等廉价连接词。"));
        errors.add(new ErrorInfo(1, "【情感沉浸法则】严禁直接描写情绪标签（如‘他很愤怒’）。必须通过‘肌肉抽搐’、‘血管暴起’、‘将茶杯捏成粉末’等客观物理现象来投射心理状态。"));
        // Perspective and channel are read from novelSetting by BackupIo; any result other than
        // 第一人称 selects the third-person rule, and any result other than 女频 selects the 男频 style
        // line.
        boolean firstPersonFlag = "第一人称".equals(BackupIo.detectPerspective(novelSetting));
        if (firstPersonFlag) {
            errors.add(new ErrorInfo(1, "【叙事视角死令】必须且只能使用‘第一人称’（我）进行写作。你即是主角，严禁在任何地方出现主角的名字（如‘卢轩’）作为主语，严禁使用‘他’来指代主角。所有感官体验必须描述为‘我看到’、‘我听到’、‘我感觉到’。若违反此条，生成内容将判定为失败。"));
        } else {
            errors.add(new ErrorInfo(1, "【叙事视角死令】必须使用‘第三人称’（他/主角名）进行写作。你作为旁观者叙述故事，严禁在任何地方出现‘我’来指代主角，严禁出现‘我看到’、‘我内心想’等描述。必须保持绝对的旁观视角。"));
        }
        boolean isFemaleChapter = "女频".equals(BackupIo.extractChannel(novelSetting));
        if (isFemaleChapter) {
            errors.add(new ErrorInfo(2, "【风格定向：女频】请极致化情感张力、环境氛围、以及人物间的心理博弈。侧重描写微表情、眼神交汇和内心细腻的宿命感。"));
        } else {
            errors.add(new ErrorInfo(2, "【风格定向：男频】请极致化力量感、热血打脸、以及宏大的世界观压制感。侧重描写升级带来的破坏力冲突和爽快感。"));
        }
        errors.add(new ErrorInfo(1, "【句法多样性禁令】严禁连续三段使用相同的主语开头（如：连续三段都是‘他...’、‘他...’、‘他...’）。必须通过环境描写、侧面反馈、意象隐喻来打破AI特有的重复感。"));
        errors.add(new ErrorInfo(1, "【五感三角法则】每个主要场景必须至少包含三种感官描写（视觉、听觉、嗅觉/触觉）。例如：写‘风雪’时，需写出风的呼啸声（听）、雪粒割脸的痛感（触）、以及空气中铁锈般的冷味（嗅）。"));
        errors.add(new ErrorInfo(1, "【环境共生隐喻】人物的内心剧变必须投射到环境上。严禁孤立描写心理。心乱时狂风需卷起碎石，绝望时油灯需爆出黑火花。让世界成为角色的情绪回声。"));
        errors.add(new ErrorInfo(2, "章节长度：1500-4000字。内容必须包含：复杂的人格微动作（Micro-gestures）、环境的隐喻化描写、以及至少一段深刻的‘非套路化’对白。"));
        errors.add(new ErrorInfo(2, "负面约束：严禁使用‘命运的齿轮开始转动’、‘原本...但...’、‘殊不知’、‘这一刻’、‘他知道...’、‘他突然意识到...’等AI常用套路，文字需具有冷峻感或史诗感，而非说明文感。"));
        errors.add(new ErrorInfo(2, "细节要求：注重触觉、听觉、嗅觉的多维描写，严禁平铺直叙地描述逻辑动作。"));
        prompt.append("=== 关键约束 ===\n");
        for (ErrorInfo error : errors) {
            // Codes outside 1 to 3 get an empty prefix, so the rule prints after a single leading
            // space.
            int priority = error.code - 1;
            String prefix;
            switch (priority) {
                case 0:
                    prefix = "🔴 [CRITICAL]";
                    break;
                case 1:
                    prefix = "⚠️ [IMPORTANT]";
                    break;
                case 2:
                    prefix = "💡 [OPTIONAL]";
                    break;
                default:
                    prefix = "";
                    break;
            }
            prompt.append(prefix).append(" ").append(error.message).append("\n");
        }
        prompt.append("\n");
        prompt.append("=== 章节内容特定约束 ===\n");
        prompt.append("🔴 [CRITICAL] 严格按照以下大纲展开，不得偏离：\n");
        // Copies the outline line by line and skips the first line when the first two lines, with
        // spaces removed, both name this chapter and one contains the other, so a repeated heading
        // appears once. Example: "第5章 血夜" followed by "第5章血夜" starts from the second line.
        if (!outline.isEmpty()) {
            String[] lines = outline.split("\n");
            String currentChapterStr = "第" + chapterNumber + "章";
            boolean startWithTitle = false;
            if (lines.length > 1) {
                String first = lines[0].trim().replace(" ", "");
                String second = lines[1].trim().replace(" ", "");
                if ((first.contains(currentChapterStr) && second.contains(currentChapterStr)) && (first.equals(second) || first.contains(second) || second.contains(first))) {
                    startWithTitle = true;
                }
            }
            // 大纲前两行是重复的章节标题时跳过第一行
            int startIndex = startWithTitle ? 1 : 0;
            for (int k = startIndex; k < lines.length; k++) {
                prompt.append(lines[k]).append("\n");
            }
        } else {
            prompt.append(outline).append("\n");
        }
        prompt.append("🔴 [CRITICAL] 大纲中的每个要点都必须在正文中体现\n");
        prompt.append("🔴 [CRITICAL] 严禁重复前文已描述的场景、对话或事件，必须向前推进剧情\n");
        prompt.append("🔴 [CRITICAL] 严禁内容自我重复或陷入无限循环，若内容已完整表达大纲要点，必须立即停止输出\n");
        prompt.append("🔴 [CRITICAL] 转场平滑衔接：必须承接前章结尾，严禁生硬跳跃或无交代转场\n");
        prompt.append("🔴 [CRITICAL] 去除AI味：严禁使用“命运的齿轮”、“不得不说”、“值得一提的是”等AI惯用语，严禁大量使用形容词堆砌\n");
        prompt.append("⚠️ [IMPORTANT] 章节长度：1500-4000字，必须写满细节\n");
        prompt.append("⚠️ [IMPORTANT] 情感深度：通过动作、微表情和环境侧写来表达情感，禁止直接描写“他感到悲伤”\n");
        prompt.append("⚠️ [IMPORTANT] 角色状态、位置、情绪必须与前章衔接，限制章节之间大跨度跳跃（避免让读者一头雾水）\n");
        prompt.append("⚠️ [IMPORTANT] 对话要符合人物性格，避免生硬说教，拒绝流水账式对话\n");
        prompt.append("💡 [OPTIONAL] 注重沉浸感，调动五感（视、听、嗅、味、触）进行描写\n\n");
        StringBuilder expectedOutput = new StringBuilder();
        expectedOutput.append("请严格按照以下格式输出：\n\n");
        // When no title was extracted, the placeholder 章节标题 appears in the format block and the
        // forced-title line.
        String chapterTitleDisplay = !chapterTitle.isEmpty() ? chapterTitle : "章节标题";
        expectedOutput.append("## 第").append(chapterNumber).append("章 ").append(chapterTitleDisplay).append("\n\n").append("（此处开始输出小说正文，1200-4000字，严禁附带任何大纲或注释）\n\n").append("⚠️ 特别要求：\n").append("• 必须强制使用标题：").append(chapterTitleDisplay).append("\n").append("• 必须与前章末尾无缝衔接，平稳转场\n").append("• 严格按照本章大纲展开\n").append("• 输出内容是能出版的内容, 不能携带其他非正文的内容信息\n").append("• 结尾预留下一个悬念\n");
        String expectedOutputString = expectedOutput.toString();
        prompt.append("=== 输出格式 ===\n").append(expectedOutputString).append("\n\n");
        StringBuilder supportInstructions = new StringBuilder();
        if (!chapterTitle.isEmpty()) {
            supportInstructions.append("• 【标题强制建议】大纲中提取的标题为《").append(chapterTitle).append("》，请务必在正文开头以此作为标题。\n");
        }
        supportInstructions.append("• 【平滑过渡】必须紧跟前章结尾，严禁出现没有任何解释的时间或空间大跳跃，转场需有交代。\n").append("• 【剧情衔接】确保本章起始处的动作、情绪、环境描写与上一章末尾完全呼应。\n").append("• 【画面感要求】使用‘摄影机位’思维：从宏观环境过渡到微观物体，再到人物心理。每一段转场都要有视觉色彩或光影的变化点。\n").append("• 【去低级化】禁止出现‘主角感到震惊/无奈/愤怒’等直白心理，必须通过‘拳头紧攥、瞳孔骤缩、沉默地推开椅子’等动作来侧面表现。\n").append("• 【对白张力】删除所有无意义的寒暄。每一句对话必须包含三个目的之一：推进任务、揭示性格、制造悬念。\n").append("• 【防循环检测】每写完一个场景，必须强制切换观察视角或物理位置，严禁在一个密闭空间内反复进行口舌之争。\n").append("• 【出版级用词】增加书面语丰富度，减少‘虽然、但是、因为、所以’等口头连接词的使用。\n\n");
        // The pacing text from PlotPacingBuilder sits between the general guidance bullets and the
        // genre-specific anchors.
        supportInstructions.append(PlotPacingBuilder.buildPacingDirective(chapterNumber, chapterCount, genre));
        supportInstructions.append("=== 类型特定逻辑锚点与术语倾向 ===\n");
        // XUANHUAN and XIANXIA share one block, and genres without a case get a single generic
        // line.
        switch (genre) {
            case XUANHUAN:
            case XIANXIA:
                supportInstructions.append("• 【逻辑锚点】修炼不仅是等级提升，更是‘生命层次的跃迁’。必须描写灵气入体时的体质净化与神魂变化。\n");
                supportInstructions.append("• 【术语倾向】灵力、境界、道韵、因果、秘境、法宝。严禁出现任何科技/现代商业词汇。\n");
                supportInstructions.append("• 【画面感】战斗场面要有‘天地之威’，强调规则律动而非简单的物理碰撞。\n");
                break;
            case YOUXI:
                supportInstructions.append("• 【逻辑锚点】一切行为结果必须反馈到‘数值/状态栏’。侧重玩家思维与NPC交互的真实感。\n");
                supportInstructions.append("• 【术语倾向】等级、经验、技能树、CD、红名、掉落、副本。禁止过度仙侠化表述。\n");
                supportInstructions.append("• 【节奏感】体现‘爆率’带来的瞬时多巴胺回馈，注重系统成就感的即时性。\n");
                break;
            case DUSHI:
                supportInstructions.append("• 【逻辑锚点】核心矛盾必须是‘阶层/权力/资本/人情’的较量。所有的资源获取必须有可见的商业逻辑。\n");
                supportInstructions.append("• 【术语倾向】职级、期权、溢价、风投、人脉、规则。严禁任何超凡能力描写（除非是都市异能，也需保持低调）。\n");
                supportInstructions.append("• 【人性深度】侧重细腻的神态博弈和话语后的潜台词。反派必须有其合理的‘利益出发点’。\n");
                break;
            case KEHUAN:
                supportInstructions.append("• 【逻辑锚点】所有的强大武器必须涉及‘高能耗/热疲劳/算力上限’。强调物理定律的不可违背感。\n");
                supportInstructions.append("• 【术语倾向】能谱、曲率、量子纠缠、能级坍塌、机甲、战舰。严禁玄学、神学倾向的描述。\n");
                supportInstructions.append("• 【真实度】描写星际尺度时要有空间孤独感。强调科技对人类社会结构的异化影响。\n");
                break;
            case LISHI:
                supportInstructions.append("• 【逻辑锚点】时代局限性是最大的反派（如：交通、信息传播）。侧重制度惯性与个人意志的对抗。\n");
                supportInstructions.append("• 【术语倾向】爵位、官职、门阀、恩荫、科举、礼记。严禁现代俚语。对白需含蓄、有阶级感。\n");
                supportInstructions.append("• 【历史厚重】描写环境时要加入考究的古物、服饰名词。体现古代生产力下的生活颗粒感。\n");
                break;
            case JUNSHI:
                supportInstructions.append("• 【逻辑锚点】战术胜过勇气。侧重班组配合、火力覆盖与后勤补给对结局的决定作用。\n");
                supportInstructions.append("• 【术_语倾向】掩体、弹夹、射界、跳弹、后坐力、坐标。严禁孤胆英雄式的降智冲锋。\n");
                supportInstructions.append("• 【战场感知】增加耳鸣、火药味、泥土进入口腔、肌肉震颤等真实的生理本能描写。\n");
                break;
            case LINGYI:
                supportInstructions.append("• 【逻辑锚点】恐惧源于规则的未知。主角必须通过‘解谜/寻找真相’而非‘暴力攻击’来对抗邪灵。\n");
                supportInstructions.append("• 【术语倾向】阴气、禁忌、怨念、结界、命悬一线。侧重心理压力的堆叠而非血腥堆砌。\n");
                supportInstructions.append("• 【环境压制】将环境作为‘活的敌人’来描写。侧重触觉、嗅觉的异样感堆砌。\n");
                break;
            default:
                supportInstructions.append("• 确保故事逻辑自洽，人物形象鲜明，严格遵循类型逻辑。\n");
                break;
        }
        String supportInstructionsString = supportInstructions.toString();
        if (supportInstructionsString != null && !supportInstructionsString.isEmpty()) {
            prompt.append("=== 辅助指导 ===\n").append(supportInstructionsString).append("\n\n");
        }
        // The callback gets the outline, the raw previousContent and the chapter number, not the
        // trimmed context that went into the prompt.
        sendPrompt(prompt.toString(), new ChapterContentCallback(this, outline, previousContent, chapterNumber));
    }

    /**
     * Clears generating and releases the locks. cancelRequested and activeCall are left as they
     * are, and the next sendPrompt or generateChapter resets cancelRequested itself.
     */
    public final void finishGeneration() {
        // Only the call that ends a running generation tells the listener, so a cancel that is
        // followed by the stream's own error is reported once.
        boolean wasGenerating = generating.getAndSet(false);
        releaseLocks();
        if (stateListener != null && wasGenerating) {
            // statusCode is read now, so the runnable reports the status at finish time even if a
            // new generation changes it before the post runs.
            int status = statusCode;
            mainHandler.post(new CancelTaskRunnable(status, 1, this));
        }
    }
}

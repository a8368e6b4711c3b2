package com.welvalia.generator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.e_2;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welvalia.generator.model.Novel;
import com.welvalia.generator.model.NovelGenre;
import com.welvalia.generator.service.NovelGenerationService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import app.backup.ConfigBottomSheet;
import app.backup.GenerateFragment;
import app.backup.NovelTextFragment;
import app.ai.ApiClient;
import app.ai.DeviceHashSaver;
import app.ai.DeviceRegistrar;
import app.ai.NovelBackupClient;
import app.ai.ReportCallback;
import app.ai.SyncSession;
import app.generator.callback.TokenListener;
import app.main.MainCallback;
import app.post.ProgressRunnable;
import app.task.BaseActivity;
import app.task.DispatchRunnable;
import app.ui.ConfigFetchCallback;
import app.ui.MainActivityCallback;
import app.ui.MainActivityListener;
import app.ui.MainPageChangeListener;
import app.ui.MainServiceConnection;
import app.ui.MainUiUpdater;
import app.ui.NovelCreateCallback;
import app.ui.TaskRunnable;
import app.ui2.ClientState;
import app.ui2.DeviceId;
import app.ui2.DialogUtils;
import app.ui2.GenerationRequest;
import app.ui2.NovelStorage;
import app.ui2.UpdateManager;
import app.ui2.UpdateState;
import app.ui2.UserPrefs;
import novellist.MainPagerAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    public static boolean debugMode = false;

    public String customRequirements;
    public ViewPager2 viewPager;
    public BottomNavigationView bottomNavigation;
    public ArrayList novelList;
    public boolean busy = false;
    public boolean autoContinue = false;
    public StringBuilder outputBuffer = new StringBuilder();
    public int chapterCount = 0;
    public int groupStart = -1;
    public int selectedIndex = -1;
    public String blueprint;
    public NovelGenre currentGenre;
    public Novel currentNovel;
    public NovelStorage novelManager;
    public UserPrefs chapterGenerator;
    public int contentStart = -1;
    public int contentEnd = -1;
    public Handler handler;
    public String lastMessage;

    public NovelGenerationService generationService;
    public MainCallback callback;
    public MainServiceConnection serviceConnection;
    public ClientState outlineStore;

    public final void refreshPage() {
        // Only the first NovelTextFragment found is updated.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof NovelTextFragment) {
                NovelTextFragment ntf = (NovelTextFragment) f;
                ntf.hideContentCard();
                // The fragment's novel is copied from its store before the file list is rebuilt.
                if (ntf.novelStore != null) ntf.currentNovel = ntf.novelStore.currentNovel;
                ntf.refreshFileList();
                break;
            }
        }
    }

    public final void reportNovel() {
        // Nothing is sent without a current novel, a bound service or a non-empty name.
        if (this.currentNovel == null) return;
        NovelGenerationService service = this.generationService;
        if (service == null) return;

        String novelName = this.currentNovel.getNovelName();
        String genre = this.currentNovel.getGenre() != null
                ? this.currentNovel.getGenre().getDisplayName() : "现代言情"; // genre default
        int totalChapters = this.currentNovel.getTotalChapters();

        int outlineChapters = 0;
        int contentChapters = 0;

        NovelGenerationService service2 = this.generationService;
        NovelStorage storage = this.novelManager;

        if (novelName == null || novelName.isEmpty()) return;

        // Chapter counts stay 0 when storage or its current novel is null.
        if (storage != null && storage.currentNovel != null) {
            Novel currentNovel = storage.currentNovel;
            if (currentNovel != null) NovelStorage.countOutlineFiles(currentNovel);
            Novel currentNovel2 = storage.currentNovel;
            if (currentNovel2 != null) NovelStorage.countContentFiles(currentNovel2);
            outlineChapters = storage.countOutlineChapters();
            contentChapters = storage.countChapters();
        }

        SyncSession userSession = service2.userSession;
        TokenListener tl = new TokenListener(novelName);

        org.json.JSONObject payload = new org.json.JSONObject();
        try {
            payload.put("novelTitle", novelName);
            payload.put("novelGenre", genre);
            payload.put("totalChapters", totalChapters);
            payload.put("generatedChapters", contentChapters);
            payload.put("outlineChapters", outlineChapters);
            payload.put("contentChapters", contentChapters);
            // Local time with no zone offset, formatted in the default locale.
            payload.put("reportedAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(new Date()));
        } catch (JSONException e) {
            e.getMessage();
            return;
        }
        payload.toString();
        userSession.api.post("/api/v1/novel/report", payload.toString(),
                new ReportCallback(userSession, tl));
    }

    public final void trackUserLogin(JSONObject loginData) {
        if (loginData == null) return;
        try {
            String deviceHash = DeviceId.getHash(this);
            // A missing or JSON-null phone becomes "", a missing userId becomes 0.
            String phone = loginData.has("phone") && !loginData.isNull("phone")
                    ? loginData.getString("phone") : "";
            long userId = loginData.has("userId") && !loginData.isNull("userId")
                    ? loginData.getLong("userId") : 0L;
            java.util.Map<String, Object> map = new java.util.HashMap<>();
            map.put("device_hash", deviceHash);
            map.put("phone", phone);
            map.put("user_id", userId);
            MobclickAgent.onEventObject(this, "user_login_info", map);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public final void switchNovel(Novel novel, boolean clearContent) {
        if (novel == null) return;
        this.currentNovel = novel;
        // The storage's current novel is switched before readSettings runs, so the blueprint is
        // read with the new novel current.
        this.novelManager.currentNovel = novel;
        this.chapterGenerator.setLastSelectedNovel(novel.getNovelName());

        this.blueprint = this.novelManager.readSettings();
        updateNovelName(novel);
        // With clearContent false, only state and the name label change; no toast, refresh or page
        // jump.
        if (clearContent) {
            showToast(e_2.s("已切换到《").append(novel.getNovelName()).append("》").toString());
            refreshPage();
            this.viewPager.setCurrentItem(0);
        }
    }

    /**
     * 设置生成状态
     * @param isGenerating true=生成中，false=生成结束
     */
    public final void setGenerating(boolean isGenerating) {
        outlineStore.active = isGenerating;
        if (outlineStore.session != null) {
            outlineStore.session.setGenerating(isGenerating);
        }
        // The navigation is refreshed only when generation ends.
        if (!isGenerating) {
            refreshNavigation();
        }
        // 通知 ConfigBottomSheet 同步提示词锁定状态
        ConfigBottomSheet sheet = (ConfigBottomSheet) getSupportFragmentManager()
                .findFragmentByTag("ConfigBottomSheet");
        // The sheet is found by tag and is null when not shown; the tag must match the one it was
        // shown with.
        if (sheet != null) {
            sheet.setPromptLocked(isGenerating);
        }
    }

    /**
     * genre must be non-null; its display name is put into the prompt.
     */
    public final void askTotalChapters(String fileName, NovelGenre genre, Runnable onAdded) {
        DialogUtils.showInputDialog(
                this,
                "🎯 设置总章节数",
                e_2.s("类型：").append(genre.getDisplayName())
                        .append("\n\n请输入计划生成的总章节数（总章节数不能小于10）：").toString(),
                "例如：100",
                "",
                InputType.TYPE_CLASS_NUMBER,
                new NovelCreateCallback(this, onAdded, genre, fileName)
        );
    }

    public final void confirmOutlineGeneration(int start, int end, int targetFiles) {
        // 统计已有大纲
        int totalFiles = 0;
        Novel cn = this.novelManager.currentNovel;
        if (cn != null) {
            totalFiles = NovelStorage.countOutlineFiles(cn);
        }
        int totalChapters = this.novelManager.countOutlineChapters();

        Math.ceil((double) targetFiles / 1);

        // 构建确认消息
        String message = String.format(
                "📝 生成信息确认\n\n" +
                        "📊 当前状态：\n" +
                        "  · 已有大纲：%d 个文件，共 %d 章\n\n" +
                        "🎯 将要生成：\n" +
                        "  · 章节范围：第 %d-%d 章\n" +
                        "  · 生成数量：%d 个独立大纲文件\n\n" +
                        "❓ 确认开始生成吗？",
                totalFiles, totalChapters,
                start, end,
                targetFiles
        );

        // 显示确认对话框
        DialogUtils.showConfirm(
                this,
                "✅ 确认生成章节大纲",
                message,
                "开始生成", "取消",
                new MainActivityCallback(this, start, end, 1)
        );
    }

    public final void showNavBadge(String text) {
        try {
            // Assumes the bottom navigation's first child is a y2.b_2 and its items are y2.a_2; a
            // failed cast is swallowed and no badge appears.
            ViewGroup menuView = (y2.b_2) this.bottomNavigation.getChildAt(0);
            y2.a_2 generateNavView = null;
            for (int i = 0; i < menuView.getChildCount(); i++) {
                View child = menuView.getChildAt(i);
                if (child.getId() == R.id.menu_generate) {
                    generateNavView = (y2.a_2) child;
                    break;
                }
            }
            if (generateNavView == null) return;
            TextView badge = (TextView) generateNavView.findViewById(R.id.tv_nav_badge);
            // The badge is inflated once, attached without attachToRoot, then found by id and
            // reused on later calls.
            if (badge == null) {
                LayoutInflater inflater = LayoutInflater.from(this);
                badge = (TextView) inflater.inflate(R.layout.layout_nav_badge, generateNavView, false);
                generateNavView.addView(badge);
            }
            badge.setText(text);
            badge.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public final void showToast(String message) {
        Context context = this.outlineStore.context;
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public final void generateChapterContent(int startChapter, int endChapter) {
        String outline;
        // Proceeds only when busy is true and the service is bound.
        if (!this.busy || this.generationService == null) {
            this.showToast("后台服务未就绪，请稍后再试");
            return;
        }
        this.setGenerating(true);
        this.showProgress("正在生成章节内容...");
        this.contentStart = startChapter;
        this.contentEnd = endChapter;
        if (this.generationService != null) {
            try {
                this.generationService.chapterHistory = new GenerationRequest();
                this.generationService.chapterHistoryEnabled = true;
            } catch (Exception e) {
                e.getMessage();
                this.generationService.chapterHistoryEnabled = false;
            }
            try {
                this.generationService.chapterHistoryEnabled = true;
                // A session is loaded only for a non-empty blueprint; without a current novel it
                // assumes 100 chapters.
                if (this.blueprint != null && !this.blueprint.isEmpty()) {
                    int totalChapters = 100;
                    if (this.currentNovel != null) {
                        totalChapters = this.currentNovel.getTotalChapters();
                    }
                    this.generationService.loadSession(totalChapters, this.blueprint);
                    this.generationService.sessionReady = true;
                    this.generationService.sessionActive = true;
                }
                this.generationService.contextEnabled = true;
                this.generationService.useOutlineSummary = true;
            } catch (Exception e) {
                e.getMessage();
                e.printStackTrace();
            }
        }
        this.generationService.initHttpClient();
        // The chapter range is handed to the service through pendingCount and errorCount.
        this.generationService.pendingCount = this.contentStart;
        this.generationService.errorCount = this.contentEnd;
        String.format("🎯 设置全局范围: 第 %d-%d 章", this.contentStart, this.contentEnd);
        // A start past the end finishes the run and resets the range to -1.
        if (startChapter > endChapter) {
            this.setGenerating(false);
            this.showProgress(String.format("✅ 第 %d-%d 章内容全部生成完成！\n🎯 共完成 %d 章", this.contentStart, endChapter, endChapter - this.contentStart + 1));
            this.showToast("内容全部生成完成");
            this.contentStart = -1;
            this.contentEnd = -1;
            return;
        }
        int baseProgress = this.contentStart;
        // The first number is always 1 here since baseProgress equals startChapter; start 5, end 8
        // shows "1/4".
        this.showProgress(String.format("📝 正在生成第 %d 章内容...\n🎯 进度: %d/%d 章", startChapter, startChapter - baseProgress + 1, endChapter - baseProgress + 1));
        this.outputBuffer.setLength(0);
        this.appendOutput("");
        this.viewPager.setCurrentItem(0);
        new ArrayList<>();
        outline = this.novelManager.readOutlineContent(startChapter, startChapter);
        if (outline == null || outline.isEmpty()) {
            int i = 1;
            // With one chapter per file, start 7 gives fileStart 7 and fileEnd 7, the same range
            // as the first read.
            int chapterInFile = (startChapter - 1) / i;
            int fileStart = chapterInFile * i + 1;
            int fileEnd = fileStart + i - 1;
            String fileContent = this.novelManager.readOutlineContent(fileStart, fileEnd);
            // Only a null file counts as a missing outline; an empty one goes on to extraction and
            // reports the chapter not found.
            if (fileContent == null) {
                this.showToast("请先生成第 " + startChapter + " 章的大纲");
                return;
            }
            String chapterOutline = this.extractChapterText(startChapter, fileContent);
            if (chapterOutline == null || chapterOutline.isEmpty()) {
                this.showToast("未找到第 " + startChapter + " 章的大纲");
                return;
            }
            outline = chapterOutline;
        }
        String previousContext = this.novelManager.buildPreviousChaptersContext(startChapter);
        // Falls back to 0 total chapters when no novel is selected.
        int novelTotal = this.currentNovel != null ? this.currentNovel.getTotalChapters() : 0;
        this.generationService.generateChapter(startChapter, novelTotal, this.blueprint, outline, previousContext);
    }

    public final void generateOutline(int start, int end) {
        if (!this.busy || this.generationService == null) {
            this.showToast("后台服务未就绪，请稍后再试");
            return;
        }
        this.setGenerating(true);
        this.outputBuffer.setLength(0);
        this.showProgress("正在生成章节大纲...");
        this.viewPager.setCurrentItem(0);
        this.appendOutput("");
        // The outline range is kept in groupStart and selectedIndex.
        this.groupStart = start;
        this.selectedIndex = end;
        this.generationService.initHttpClient();
        this.generationService.pendingCount = this.groupStart;
        this.generationService.errorCount = this.selectedIndex;
        String.format("🎯 设置全局范围: 第 %d-%d 章", this.groupStart, this.selectedIndex);
        this.setChapterRange(start, end);
    }

    public final void updateNovelName(Novel novel) {
        String novelName = null;
        if (novel != null) {
            novelName = novel.getNovelName();
        }
        // "f0" is the tag FragmentStateAdapter gives the fragment for item id 0; the method
        // returns when that page is not created yet.
        Fragment f = getSupportFragmentManager().findFragmentByTag("f0");
        if (!(f instanceof GenerateFragment)) return;
        GenerateFragment ntf = (GenerateFragment) f;
        if (ntf.currentNovelText != null) {
            if (novelName != null && !novelName.isEmpty()) {
                ntf.currentNovelText.setText("当前小说：" + novelName);
            } else {
                ntf.currentNovelText.setText("当前小说：未选择");
            }
        }
    }

    public final void appendOutput(String output) {
        ClientState state = outlineStore;
        // Posted through the state's handler, so it may be called from any thread.
        state.handler.post(new DispatchRunnable(state, 17, output));
    }

    public final void setStatusText(String message) {
        customRequirements = message;
        ConfigBottomSheet sheet = (ConfigBottomSheet) getSupportFragmentManager().findFragmentByTag("ConfigBottomSheet");
        if (sheet != null && sheet.promptInput != null) {
            // settingPrompt is true only while setText runs.
            sheet.settingPrompt = true;
            sheet.promptInput.setText(message);
            sheet.settingPrompt = false;
        }
    }
    public final void refreshNavigation() {
        if (bottomNavigation == null) return;
        // runOnUiThread runs at once on the UI thread and posts otherwise, so callers may be on
        // any thread.
        runOnUiThread(new MainUiUpdater(this, 0));
    }

    public final void showProgress(String message) {
        ClientState state = outlineStore;
        // Posted through the state's handler, so progress may be reported from any thread.
        state.handler.post(new ProgressRunnable(state, 17, message));
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Returns after setContentView, so a failed login check still leaves the layout shown but
        // skips all setup below.
        if (!ensureLoggedIn()) return;

        boolean vIsHooked = false;
        try {
            // loadClass throws ClassNotFoundException when the bridge class is absent, so reaching
            // the assignment means it is loadable from the system class loader.
            if (ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedBridge") != null) {
                vIsHooked = true;
            }
        } catch (ClassNotFoundException ignored) {
        }

        if (!vIsHooked) {
            for (final ApplicationInfo app2 : getPackageManager().getInstalledApplications(android.content.pm.PackageManager.GET_META_DATA)) {
                if (app2.packageName.contains("xposed") || app2.packageName.contains("edxposed") || app2.packageName.contains("lsposed")) {
                    vIsHooked = true;
                    break;
                }
            }
            // The exception is thrown only to capture the current call stack; a hooked call chain
            // carries frames from the bridge class.
            try {
                throw new Exception("check_xposed");
            } catch (Exception ex) {
                for (StackTraceElement el : ex.getStackTrace()) {
                    if (el.getClassName().contains("de.robv.android.xposed.XposedBridge")) {
                        vIsHooked = true;
                        break;
                    }
                }
            }
        }

        // Starts false, so any earlier hook detection keeps it false; it becomes true only when
        // neither check fires.
        boolean vLegit = false;
        if (!vIsHooked) {
            boolean vIsFridaDetected = false;
            try {
                // /proc/self/maps lists every file mapped into this process, including loaded
                // native libraries; a read error is ignored and counts as nothing found.
                BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps"));
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.toLowerCase().contains("frida") || line.toLowerCase().contains("gadget")) {
                        vIsFridaDetected = true;
                        break;
                    }
                }
                br.close();
            } catch (Exception ignored) {
            }
            if (!vIsFridaDetected) {
                String[] vFiles = {"/data/local/tmp/frida-server", "/data/local/tmp/re.frida.server", "/usr/bin/frida-server"};
                for (String vFile : vFiles) {
                    if (new File(vFile).exists()) {
                        vIsFridaDetected = true;
                        break;
                    }
                }
            }
            vLegit = !vIsFridaDetected;
        }

        // Ends the process before any service, network or analytics setup runs.
        if (!vLegit) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            return;
        }

        // A failing analytics init is swallowed so startup continues without it.
        try {
            WelvaLiaApplication application = (WelvaLiaApplication) getApplication();
            UMConfigure.init(application, "YOUR_UMENG_APP_KEY", "default", 1, null);
        } catch (Exception e) {
            e.getMessage();
        }
        handler = new Handler(Looper.getMainLooper());
        this.novelManager = new NovelStorage(this);
        this.chapterGenerator = UserPrefs.getInstance(this);

        Handler mainHandler = new Handler(Looper.getMainLooper());
        novelList = new ArrayList();

        // outlineStore must exist before showToast, appendOutput or showProgress are called; each
        // dereferences it.
        this.outlineStore = new ClientState(this);
        this.callback = new MainCallback(this);

        this.serviceConnection = new MainServiceConnection(this);

        Intent serviceIntent = new Intent(this, NovelGenerationService.class);
        serviceIntent.setAction("com.welvalia.generator.START_SERVICE");
        // startForegroundService obliges the service to call startForeground shortly after it
        // starts, or the platform stops the app.
        startForegroundService(serviceIntent);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // ---- 页面与底部导航初始化 ----
        viewPager = findViewById(R.id.viewPager);
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // OFFSCREEN_PAGE_LIMIT_DEFAULT keeps the RecyclerView default caching rather than
        // preloading neighbouring pages.
        viewPager.setOffscreenPageLimit(ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT);
        // Swiping is off, so pages change only through the bottom navigation or setCurrentItem.
        viewPager.setUserInputEnabled(false);

        try {
            // Child 0 of a ViewPager2 is its internal RecyclerView; any failure here only loses
            // the overscroll and touch-splitting tweaks.
            View recyclerView = viewPager.getChildAt(0);
            if (recyclerView != null) {
                recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                if (recyclerView instanceof ViewGroup) {
                    ((ViewGroup) recyclerView).setMotionEventSplittingEnabled(false);
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }

        viewPager.setPageTransformer(null);

        bottomNavigation = findViewById(R.id.bottomNavigation);
        // Navigation selects pages and page changes update navigation; both listeners are needed
        // to keep them in step.
        bottomNavigation.setOnItemSelectedListener(new MainActivityListener(this));
        viewPager.registerOnPageChangeCallback(new MainPageChangeListener(this));

        refreshNavigation();

        reloadNovels();

        // ---- 设备记录：注册 + 状态检查 ----
        DeviceRegistrar deviceRegistrar = new DeviceRegistrar(this);

        UserPrefs prefs2 = UserPrefs.getInstance(this);
        String hash = prefs2.getDeviceHash();
        // Registration runs only when no device hash is stored; DeviceHashSaver gets the same hash
        // sent in the request. The status check below runs on every start.
        if (hash == null || hash.isEmpty()) {
            String generatedHash = DeviceId.getHash(deviceRegistrar.context);
            JSONObject match = new JSONObject();
            try {
                match.put("device_hash", generatedHash);
                match.put("user_id", prefs2.getUserId());
                match.put("device_model", Build.MODEL);
                match.put("os_version", Build.VERSION.RELEASE);
                String appVer;
                try {
                    appVer = deviceRegistrar.context.getPackageManager()
                            .getPackageInfo(deviceRegistrar.context.getPackageName(), 0).versionName;
                } catch (Exception e) {
                    e.getMessage();
                    // Fallback when the package info lookup fails.
                    appVer = "1.0.0";
                }
                match.put("app_version", appVer);
                match.put("last_ip", "unknown");
                deviceRegistrar.api.post("/api/v1/device/register", match.toString(),
                        new DeviceHashSaver(deviceRegistrar, prefs2, generatedHash));
            } catch (JSONException e) {
                e.getMessage();
            }
        }
        deviceRegistrar.checkDeviceStatus();
        // ---- 获取应用配置 ----
        ApiClient.getInstance(this).get("/api/v1/app/config", new ConfigFetchCallback(this));

        // ---- 自动检查更新 ----
        boolean autoUpdateCheckEnabled = UserPrefs.getInstance(this).prefs.getBoolean("app_update_check_enabled", true);
        // Defaults to true when the preference was never written.
        if (autoUpdateCheckEnabled) {
            UpdateManager updateManager = UpdateManager.getInstance(this);
            updateManager.checkUpdate(this, false);
        }

        // ---- 每天自动备份 ----
        if (UpdateState.instance == null) {
            UpdateState.instance = new UpdateState();
        }
        UpdateState updateBG = UpdateState.instance;
        if (!updateBG.running) {
            Context appCtx = getApplicationContext();
            UserPrefs prefs = UserPrefs.getInstance(appCtx);
            if (prefs.isLoggedIn()) {
                // 只有 Wi-Fi 才执行自动备份
                boolean onWifi = false;
                ConnectivityManager cm = (ConnectivityManager)
                        appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    // Only TYPE_WIFI counts; no active network gives null and no backup.
                    if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
                        onWifi = true;
                    }
                }
                if (!onWifi) {
                    // 手机网络不执行自动备份
                } else {
                    SharedPreferences bPrefs = appCtx.getSharedPreferences("backup_prefs", Context.MODE_PRIVATE);
                    long lastTime = bPrefs.getLong("last_auto_backup_time", 0);
                    // 86400000 ms is 24 hours. With no stored time the default 0 makes the first
                    // run always qualify.
                    if (System.currentTimeMillis() - lastTime >= 86400000L) {
                        // Set before the thread starts, so a later check in this process already
                        // sees it.
                        updateBG.running = true;
                        final Context ctx = appCtx.getApplicationContext();
                        final NovelStorage storage = new NovelStorage(ctx);
                        final NovelBackupClient bc = new NovelBackupClient(ctx);
                        new Thread(new TaskRunnable(updateBG, storage, ctx, bc, 4)).start();
                    }
                }
            }
        }
    }
}

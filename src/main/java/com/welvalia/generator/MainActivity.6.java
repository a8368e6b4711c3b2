package com.welvalia.generator;

import android.content.Intent;
import android.os.Handler;

import app.ai.MembershipLoader;
import app.task.BaseActivity;
import app.ui2.ClientState;
import app.ui2.NovelTagCatalog;
import app.ui2.UpdateManager;
import files.ChapterFileNames;
import names.NameGenerator;
import tasks.CallbackRunnable;
import app.ui.MainRunnableTask;
import app.ui.MainServiceConnection;
import app.ui.ResponseHandler;
import ui.TaskRunnable;
import com.welvalia.generator.model.NovelGenre;
import com.welvalia.generator.service.NovelGenerationService;
import com.umeng.analytics.MobclickAgent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity {

    public static boolean DEBUG_MODE;

    public NovelGenerationService generationService;
    public MainServiceConnection serviceConnection;
    public NameGenerator callback;
    public String currentText;
    public NovelGenre currentGenre;
    public Handler handler;
    public ClientState clientState;
    public boolean serviceBound = false;
    public int currentIndex = -1;
    public boolean active = false;
    public StringBuilder outputBuffer = new StringBuilder();

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // 检查登录状态
        ClientState ai = ClientState.getInstance(this);
        String token = ai.getAuthToken();
        // Submitted only when a token exists. A logged-out user triggers no membership task on
        // destroy.
        if (token != null && !token.isEmpty()) {
             ChapterFileNames triggerTask = new ChapterFileNames();
             new MembershipLoader(this).submit(triggerTask);
        }

        // 解绑服务
        if (serviceBound && serviceConnection != null) {
            unbindService(serviceConnection);
            // Cleared so a second pass does not unbind again. Android throws on unbinding a
            // connection that is not bound.
            serviceBound = false;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // 友盟统计
        MobclickAgent.onPause(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // 友盟统计
        MobclickAgent.onResume(this);

        // 检查版本更新
        UpdateManager updateManager = UpdateManager.getInstance(this);
        // The dialog is only re-shown when no check or download is running and no dialog is
        // visible. Otherwise two dialogs could stack.
        if (!updateManager.checking && !updateManager.downloading) {
            // 只要没有显示更新弹窗
            if (updateManager.updateDialog == null || !updateManager.updateDialog.isShowing()) {
                // 如果标记为强制更新但弹窗未显示，重新显示
                if (updateManager.pendingUpdateInfo != null && updateManager.pendingUpdateInfo.optBoolean("isForceUpdate", false)) {
                    updateManager.showUpdateDialog(this, updateManager.pendingUpdateInfo);
                }
            }
        }

        // 检查登录状态
        if (!ensureLoggedIn()) {
            return; // 未登录，会跳转到登录页
        }

        refreshNavigation();
        new MembershipLoader(this).load(new ResponseHandler(this));
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /**
     * 确保用户已登录，如果未登录则跳转到登录页
     * @return true如果已登录，false如果未登录并会跳转到登录页
     */
    public final boolean ensureLoggedIn() {
        ClientState ai = ClientState.getInstance(this);
        String token = ai.getAuthToken();
        String phone = ai.prefs.getString("phone", null);

        // Both the token and the stored phone must be non-empty. A token alone does not count as
        // logged in.
        if (token == null || token.isEmpty() || phone == null || phone.isEmpty()) {
            Intent intent = new Intent(this, LoginActivity.class);
            // Clears the task so Back cannot return to this activity without a login. finish()
            // also ends this instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return false;
        }
        return true;
    }


    /**
     * 使用AI助手生成故事概述配置
     */
    public final void generateOutline(final NovelGenre genre, final Map<String, List<String>> selectedTags) {
        String genreName = genre.getDisplayName();

        // 保存当前genre到成员变量
        currentGenre = genre;

        // 显示进度
        showProgress("正在通过 AI 助手生成配置...");

        // 设置生成状态
        setGenerating(true);

        // 显示Toast提示
        showToast("🤖 正在生成" + genreName + "故事概述...");

        // 显示进度条
        String progressMsg = "正在生成" + genreName + "故事概述，请稍候...";
        showProgress(progressMsg);

        // 清空输出缓冲区和相关UI
        outputBuffer.setLength(0);
        appendOutput("");
        setStatusText("");

        // 通过生成服务调用AI
        if (generationService == null) {
            showToast("服务未就绪，请稍候重试");
            showProgress("服务未就绪");
            return;
        }

        // 确保HTTP客户端已初始化
        generationService.initHttpClient();

        // 构建提示词
        StringBuilder promptBuilder = new StringBuilder();
        // 检查是否有非空标签
        boolean hasTags = false;
        // A map whose lists are all null or empty counts as no selection and falls into random
        // picking.
        if (selectedTags != null && !selectedTags.isEmpty()) {
            for (List<String> tags : selectedTags.values()) {
                if (tags != null && !tags.isEmpty()) {
                    hasTags = true;
                    break;
                }
            }
        }

        // 如果没有选择任何特定元素（完全随机），随机挑选部分标签
        Map<String, List<String>> promptTags = selectedTags;
        if (!hasTags) {
            promptTags = new HashMap<>();
            java.util.ArrayList<NovelTagCatalog.TagGroup> availableGroups = NovelTagCatalog.buildTagGroups(genre, null);
            if (!availableGroups.isEmpty()) {
                java.util.Random rand = new java.util.Random();
                // 随机打乱分组顺序
                java.util.ArrayList<NovelTagCatalog.TagGroup> shuffledGroups = new java.util.ArrayList<>(availableGroups);
                java.util.Collections.shuffle(shuffledGroups);

                // 最多选取3个分组，每个分组从中随机选一个标签
                int targetCount = 3;
                int count = 0;
                for (NovelTagCatalog.TagGroup group : shuffledGroups) {
                    if (count >= targetCount) break;
                    // Groups with null or empty tags are skipped and not counted, so fewer than
                    // three tags are possible.
                    if (group.tags != null && !group.tags.isEmpty()) {
                        String selectedOne = group.tags.get(rand.nextInt(group.tags.size()));
                        java.util.ArrayList<String> singleTag = new java.util.ArrayList<>();
                        singleTag.add(selectedOne);
                        // Keyed by group title. A random group titled "目标频道" or "叙事视角" takes the
                        // special handling below. Groups with the same title overwrite each other.
                        promptTags.put(group.title, singleTag);
                        count++;
                    }
                }
            }
        }
        // Requires callback to be set before this call. The prompt offers ten names of each sex.
        ArrayList<String> maleNames = MainActivity.this.callback.getMaleNames(10);
        ArrayList<String> femaleNames = MainActivity.this.callback.getFemaleNames(10);

        promptBuilder.append("你是一位专业的").append(genre.getDisplayName()).append("小说策划师，擅长创作引人入胜的爽文故事概述。\n\n");
        promptBuilder.append("请为一部").append(genre.getDisplayName()).append("小说生成故事概述，要求如下：\n\n");

        promptBuilder.append("=== 创作要求 ===\n");
        promptBuilder.append("1. 类型：").append(genre.getDisplayName()).append("，").append(genre.getDescription()).append("\n");
        promptBuilder.append("2. 风格：典型爽文路线，主角逆袭、打脸、机缘不断\n");
        promptBuilder.append("3. 字数：800-1000字左右，精练简洁，信息密度高\n");
        promptBuilder.append("4. 内容：简述主角背景、金手指、核心冲突、爆点设计\n");
        promptBuilder.append("5. 人物名字：必须使用以下提供的名字，不要自己创造\n");
        promptBuilder.append("   - 男性角色可选：").append(String.join("、", maleNames)).append("\n");
        promptBuilder.append("   - 女性角色可选：").append(String.join("、", femaleNames)).append("\n\n");

        promptBuilder.append("=== ").append(genre.getDisplayName()).append("特定要求 ===\n");
        // 判断性别倾向并注入针对性指令
        if (promptTags != null && !promptTags.isEmpty()) {
            List<String> targetChannels = promptTags.get("目标频道");
            List<String> povs = promptTags.get("叙事视角");

            if (targetChannels != null && !targetChannels.isEmpty()) {
                // Only the first channel is used. Any value without "女频" gets the male-oriented
                // instruction.
                String channel = targetChannels.get(0);
                if (channel.contains("女频")) {
                    promptBuilder.append("• **风格微调**：此为女频风格。请加强对情感张力、环境氛围、心理博弈、以及人物微表情的描写。强调宿命感和细腻的关系变化。\n");
                } else {
                    promptBuilder.append("• **风格微调**：此为男频风格。请加强对力量等级、热血打脸、世界观宏大感、以及极致爽点的描写。强调个人英雄主义和爆发力。\n");
                }
            }

            if (povs != null && !povs.isEmpty()) {
                promptBuilder.append("• **叙事视角约束**：").append(povs.get(0)).append("。请在全文中严格遵守该视角的叙事边界和语气特点。\n");
            }

            // 其余标签逐项列出
            for (Map.Entry<String, List<String>> entry : promptTags.entrySet()) {
                String category = entry.getKey();
                // 已经处理过的特殊项，跳过
                if ("目标频道".equals(category) || "叙事视角".equals(category)) continue;
                List<String> tags = entry.getValue();
                if (tags != null && !tags.isEmpty()) {
                    promptBuilder.append("• ").append(category).append("：").append(String.join("/", tags)).append("\n");
                }
            }

            // 抽象爽点设计 - 区分男女频
            promptBuilder.append("• 爽点/看点：请围绕上述选择的元素，设计高潮迭起的剧情。如果是女频，请将‘爽点’转化为‘情感爆发点’或‘身份反转点’。\n\n");

        } else {
            // 没有标签时按类型使用固定要求
            switch (genre) {
                case XUANHUAN:
                    promptBuilder.append("• 主角：废柴/天才陷落/重生复仇/穿越异界\n");
                    promptBuilder.append("• 金手指：系统/传承/神器/血脉/前世记忆\n");
                    promptBuilder.append("• 爽点：打脸打击、境界突破、收服天才、获得神器\n\n");
                    break;
                case DUSHI:
                    promptBuilder.append("• 主角：重生商界/觉醒能力/资本逆袭\n");
                    promptBuilder.append("• 金手指：系统/特殊能力/前世记忆\n");
                    promptBuilder.append("• 爽点：商战打脸、财富积累、情场得意\n\n");
                    break;
                case XIANXIA:
                    promptBuilder.append("• 主角：废灵根逆袭/天才陷落/重生修仙\n");
                    promptBuilder.append("• 金手指：仙器/特殊功法/仙界传承\n");
                    promptBuilder.append("• 爽点：打脸宗门、神器入手、飞升仙界\n\n");
                    break;
                case KEHUAN:
                    promptBuilder.append("• 主角：星际战士/机甲驾驶员/科学天才\n");
                    promptBuilder.append("• 金手指：黑科技/AI系统/特殊基因\n");
                    promptBuilder.append("• 爽点：科技突破、星际征服、机甲战斗\n\n");
                    break;
                case LISHI:
                    promptBuilder.append("• 主角：穿越古代/重生王朝/历史改变者\n");
                    promptBuilder.append("• 金手指：现代知识/预知能力/系统\n");
                    promptBuilder.append("• 爽点：权谋胜利、战争凯旋、王朝崛起\n\n");
                    break;
                case JUNSHI:
                    promptBuilder.append("• 主角：特种兵王/重生军人/战术天才\n");
                    promptBuilder.append("• 金手指：特殊训练/现代战术/兵王系统\n");
                    promptBuilder.append("• 爽点：战场逆转、兵王之名、兄弟情义\n\n");
                    break;
                case YOUXI:
                    promptBuilder.append("• 主角：游戏高手/重生开局/隐藏职业\n");
                    promptBuilder.append("• 金手指：系统辅助/隐藏任务/神级技能\n");
                    promptBuilder.append("• 爽点：升级打怪、首杀BOSS、公会争霸\n\n");
                    break;
                case LINGYI:
                    promptBuilder.append("• 主角：灵异侦探/阴阳眼/重生预知者\n");
                    promptBuilder.append("• 金手指：特殊能力/神秘物品/灵异系统\n");
                    promptBuilder.append("• 爽点：解谜真相、破解诅咒、打败鬼怪\n\n");
                    break;
            }
        }

        promptBuilder.append("=== 输出规范 ===\n");
        promptBuilder.append("• 直接输出故事概述，无需标题和格式化\n");
        promptBuilder.append("• 内容精练，冲突明确，爽点突出\n");
        promptBuilder.append("• 严格控制800-1000字左右，信息密度高\n");
        promptBuilder.append("• 不要使用\"炼气、筑基、金丹\"等传统术语，要原创名称\n");
        promptBuilder.append("• 人物名字只能从上面提供的名字中选择，严禁自创名字\n\n");
        promptBuilder.append("请开始生成故事概述：\n");

        String prompt = promptBuilder.toString();
        String statusMsg = "AI帮写 - " + genreName;
        // Resets progress and sets the title before sending, so status from an earlier task is not
        // shown.
        generationService.taskProgress = 0;
        generationService.taskTitle = statusMsg;

        // 调用生成服务
        generationService.sendPrompt(prompt, new NovelGenerationService.GenerationCallback() {
            // Collects streamed chunks across onProgress calls. It is per request, so a new
            // generateOutline call starts from empty.
            private final StringBuilder buffer = new StringBuilder();

            @Override
            public final void onProgress(String text) {
                buffer.append(text);
                final int currentLength = buffer.length();

                // Inside this anonymous class "this" is the callback, not the activity. Only the
                // accumulated length is posted, not the text.
                handler.post(new MainRunnableTask(this, genre, currentLength));
            }

            @Override
            public final void onSuccess(final String result) {
                // Passes the caller's selectedTags, not promptTags, so tags picked at random above
                // are not forwarded with the result.
                handler.post(new TaskRunnable(this, genre, selectedTags, result, 0));
            }

            @Override
            public final void onError(final String error) {
                handler.post(new CallbackRunnable(this, 4, error));
            }
        });
    }
}

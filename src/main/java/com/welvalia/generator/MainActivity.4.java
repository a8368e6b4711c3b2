package com.welvalia.generator;

import androidx.viewpager2.widget.ViewPager2;
import app.task.BaseActivity;
import com.welvalia.generator.model.Novel;
import com.welvalia.generator.model.NovelGenre;
import com.welvalia.generator.service.NovelGenerationService;
import java.util.ArrayList;
import util.NameLibrary;

public class MainActivity extends BaseActivity {

    public static boolean isActive;

    public NovelGenerationService generationService;
    public NameLibrary nameLibrary;

    // --- UI Components ---
    public ViewPager2 viewPager;

    // --- Novel Management ---
    public Novel currentNovel;
    public String lastRequestText;
    public boolean isServiceBound = false;
    public int selectedIndex = -1;
    public int currentChapterTotalLimit = 0;
    public boolean isLooping = false;
    public StringBuilder outputBuffer = new StringBuilder();

    /**
     * The chapter limit is stored before the readiness check, so it is kept even when the call
     * returns early.
     */
    public final void startGeneration(int chapterLimit, String rawPrompt) {
        currentChapterTotalLimit = chapterLimit;
        // Only the chapter limit has changed at this point, so leaving here affects no other
        // state.
        if (!isServiceBound || generationService == null) {
            showMessage("后台服务未就绪，请稍后再试");
            return;
        }
        // currentNovel must already be set; it is read without a null check.
        NovelGenre genre = currentNovel.getGenre();
        setGenerating(true);
        // Keeps the prompt exactly as the user typed it, without the name block and rules added
        // below.
        lastRequestText = rawPrompt;

        // Emptied so text from a previous run is not mixed into the new output.
        outputBuffer.setLength(0);
        showProgress("正在生成小说基础设定...");
        viewPager.setCurrentItem(0);
        appendOutput("");

        // The HTTP client is initialised here, before sendPrompt further down uses the service.
        generationService.initHttpClient();

        // 1. Reference names from the name library
        NameLibrary lib = new NameLibrary(this);
        lib.pickNames(2);
        lib.pickExtraNames(1);
        ArrayList<String> supportNames = lib.pickNames(4);
        ArrayList<String> supportExtraNames = lib.pickExtraNames(3);
        ArrayList<String> passerbyNames = lib.pickNames(5);
        ArrayList<String> passerbyExtraNames = lib.pickExtraNames(5);
        StringBuilder libInfo = new StringBuilder();
        libInfo.append("\n\n=== 【架构指令：人物与名字库同步】 ===\n");
        libInfo.append("【核心基准】：用户输入内容拥有最高优先级。所有出现在用户输入中的人名、关系、金手指必须100%保留。\n");
        libInfo.append("【扩展指引】：仅当用户未定义次要角色时，才可从下方参考库中选取名字，严禁替换已有角色名。\n\n");
        libInfo.append("「参考配角名」：");
        // Each name is followed by a space, so the line ends with a trailing space. An empty list
        // leaves the label with nothing after it.
        for (String name : supportNames) {
            libInfo.append(name).append(" ");
        }
        for (String name : supportExtraNames) {
            libInfo.append(name).append(" ");
        }
        libInfo.append("\n「参考路人名」：");
        for (String name : passerbyNames) {
            libInfo.append(name).append(" ");
        }
        for (String name : passerbyExtraNames) {
            libInfo.append(name).append(" ");
        }

        // 2. 构建提示词
        String finalUserPrompt = rawPrompt + libInfo.toString() +
                "\n\n【逻辑要求】：\n"
                + "1. **视角与频道对齐**：请严格从下方的《故事蓝图》中提取【叙事视角】（第一人称或第三人称）和【目标频道】。设定中的所有对齐表、角色互动描述必须100%符合该视角的逻辑。若蓝图未明确提及，请根据内容风格自动判定并在设定中明确标出。\n"
                + "2. **章节对齐**：确保本设定中的所有章节节点（第X章）与全书总章节数（" + chapterLimit + "）匹配，严禁产生逻辑冲突。\n";
        // Local alias. All status fields below are set on this instance before sendPrompt runs.
        NovelGenerationService mGenService = generationService;

        // When canGenerate() is false, nothing is sent, but setGenerating(true) and the progress
        // text from above stay in effect.
        if (mGenService.canGenerate()) {
            // Status, notification and flags are set before sendPrompt, so the service already
            // reports the setting step when the request starts.
            mGenService.statusCode = 1;
            mGenService.statusText = "生成小说基础设定";
            mGenService.generating.set(true);
            // Cleared before the request so a cancel flag left from an earlier run is not carried
            // into this one.
            mGenService.cancelRequested.set(false);
            mGenService.currentChapterChars = 0;
            mGenService.updateNotification("正在生成小说设定", "处理中...", true);

            // ---  黄金篇幅策划与人设校准框架 ---
            StringBuilder apiBody = new StringBuilder();
            String displayName = genre.getDisplayName();
            String pacingName;
            // Pacing label by chapter count: up to 100 is short, 101 to 500 mid-length, 501 to
            // 1500 long, anything above that epic. For example, 800 chapters gives the long label.
            if (chapterLimit <= 100) {
                pacingName = "短篇";
            } else if (chapterLimit <= 500) {
                pacingName = "中长篇";
            } else if (chapterLimit <= 1500) {
                pacingName = "长篇巨制";
            } else {
                pacingName = "史诗级超长篇";
            }
            apiBody.append("你是一位起点/纵横等顶级玄幻网文平台的【金牌主编】兼【世界观架构师】。\n")
                   .append("当前任务：为一部目标长度为 **").append(chapterLimit).append("章** 的")
                   .append(pacingName).append("【").append(displayName).append("】小说，撰写一份详尽的《官方设定圣经》。\n\n");

            // 1. 篇幅策略分析
            apiBody.append("=== 篇幅与节奏规划（").append(pacingName).append("） ===\n");
            // Guidance has only three tiers: 501 chapters and up all get the long-form block, so
            // the 1500 threshold above changes only the label, not the instructions.
            if (chapterLimit <= 100) {
                apiBody.append("• 本书为短篇，节奏必须极快。开局即高潮，去除所有无效支线，全程围绕主线冲突展开。\n")
                       .append("• 只有一张核心地图，人物关系网不要超过3层。\n");
            } else if (chapterLimit <= 500) {
                apiBody.append("• 本书为标准网文长度。采用‘三段式’结构：新手村(20%) -> 广阔世界(50%) -> 巅峰对决(30%)。\n")
                       .append("• 建议设计2-3张主要地图（如：帝国、大陆、异界）。\n");
            } else {
                apiBody.append("• 本书为宏大长篇。必须采用‘换地图升级流’或‘无限流’架构，防止后期无聊。\n")
                       .append("• **层级设计**：必须至少设计3层世界观（如：下位面-中位面-上位面）。\n")
                       .append("• **战力迭代**：每300-400章完成一次大的力量体系迭代（飞升/破界）。\n")
                       .append("• **群像塑造**：中后期必须引入大量高质量配角，分担主角的剧情压力。\n")
                       .append("• **伏笔跨度**：第一卷埋下的伏笔，要在全书70%进度时才完全揭开。\n");
            }
            apiBody.append("=== 核心创作铁律（违者视为任务失败） ===\n")
                   .append("1. **格式绝对红线**：所有关键字段必须使用【】包裹。例如：【小说标题】、【核心爽点】。\n")
                   .append("2. **逻辑闭环**：设定必须服务于剧情。严禁“为了设定而设定”。金手指必须在第1-3章内显化。\n");
            apiBody.append("3. **战力通货膨胀控制**：对于长篇小说，必须设计“战力回收机制”或“换地图机制”，防止数据崩坏。\n");
            // Climax interval shrinks with length: above 500 chapters every 30, 101 to 500 every
            // 15, 100 or fewer every 5. For example, 300 chapters asks for a turn every 15
            // chapters.
            apiBody.append("4. **期待感管理**：每").append(chapterLimit > 500 ? 30 : (chapterLimit > 100 ? 15 : 5)).append("章必须设定一个高潮/大转折。\n");
            apiBody.append("5. **沉浸感构建**：拒绝枯燥的数据罗列。必须通过“经济体系”和“场景氛围”来构建真实的世界质感。\n\n");

            // 2. 全面流派指导
            apiBody.append("=== 【").append(genre.getDisplayName()).append("】流派世界观构建细则 ===\n");

            // Switching on a null genre throws NullPointerException, so getGenre() must return a
            // value.
            switch (genre) {
                case XIANXIA:
                case XUANHUAN:
                    apiBody.append("1. **修炼体系（去同质化）**：严禁‘只有名字区别’的境界。每个大境界必须有质的生理/能力变化（如：筑基期寿元倍增，可御剑）。\n")
                           .append("   - **晋升代价**：必须设定‘硬门槛’（如丹药、机缘、天劫），体现‘逆天而行’的艰难。\n")
                           .append("2. **资源与经济**：\n")
                           .append("   - **硬通货**：灵石/源石（需划分品阶）。\n")
                           .append("   - **购买力**：必须清晰定义底层购买力（例：1块下品灵石 = 杂役弟子一月工钱）。\n")
                           .append("   - **稀缺资源**：丹药、符箓、阵法是引发冲突的核心。\n")
                           .append("3. **场景美学**：强调‘仙凡之别’。仙家福地需缥缈宏大，凡人城镇需繁华烟火或战乱疾苦。\n");
                    break;
                case KUAIZHUAN:
                    apiBody.append("1. **数据化规则**：\n")
                           .append("   - **经济系统**：金币/绑定元宝。必须考虑游戏内的通货膨胀和交易所机制。\n")
                           .append("   - **职业平衡**：战法牧铁三角或隐藏职业的克制关系。\n")
                           .append("2. **伪现实体验**：NPC的高智能AI互动，或游戏能力具现化到现实的冲突。\n");
                    break;
                case DUSHI:
                    apiBody.append("1. **现实逻辑**：\n")
                           .append("   - **金钱观**：货币为现实货币。必须注意数值通胀控制，不要开局就‘千亿资产’，要有积累过程。\n")
                           .append("   - **社会阶层**：冲突往往源于阶层跨越的阻力（富二代/权贵/行业潜规则）。\n")
                           .append("2. **特殊圈子**：若涉及异能/古武，必须隐藏在现代社会之下，流通‘人情’或‘特殊资源’。\n")
                           .append("3. **代入感**：主角的职业技能必须具备极高的现代变现能力或打脸爽感。\n");
                    break;
                case KEHUAN:
                    apiBody.append("1. **科技树与能源**：\n")
                           .append("   - **核心能源**：定义驱动世界的能源（如：反物质、灵能、晶体）。\n")
                           .append("   - **货币**：信用点/能量块。购买力通常与能源挂钩。\n")
                           .append("2. **未来图景**：必须描述科技对人类生活的异化（如：赛博朋克的高科技低生活）。\n")
                           .append("3. **宏大叙事**：文明冲突、星际战争或时空悖论。\n");
                    break;
                case KONGBU:
                    apiBody.append("1. **恐怖法则**：鬼怪杀人必须有逻辑（规则类怪谈）。严禁单纯的物理互殴，强调‘代价’与‘禁忌’。\n")
                           .append("2. **冥币体系**：阴德、冥钞或寿命作为交易物。\n")
                           .append("3. **氛围营造**：场景必须压抑、阴冷。多运用感官描写（腐臭味、脚步声、窥视感）。\n");
                    break;
                default:
                    apiBody.append("• **爽点优先**：一切设定为爽点服务。确保世界观逻辑自洽，不要出现明显的常识性漏洞。\n");
                    if (genre == NovelGenre.XIANXIA || genre == NovelGenre.XUANHUAN) {
                        apiBody.append("【副职/辅助体系】\n")
                               .append("（定义世界中的特殊职业，如：炼丹师、炼器师、阵法师、御兽师。注明其等级划分及在经济体系中的地位）\n\n");
                    }
                    break;
            }
            apiBody.append("\n");

            // 3. 详细的大纲指令
            apiBody.append("=== 必须严格输出的模块结构（请按以下格式输出，不要使用Markdown列表符号） ===\n")
                   .append("必须包含以下Tag，Tag内容不能为空（比如 【小说标题】 这个Tag 不能没有），其中小说标题必须独占一行：\n\n")
                   .append("【小说标题】\n").append("（仅输出书名，严禁包含《》、冒号、序号，例如：苍穹战神）\n\n")
                   .append("【一句话简介】\n").append("（最具吸引力的简介，30字以内）\n\n")
                   .append("【核心爽点分析】\n").append("（列出3-5个核心卖点）\n\n")
                   .append("【世界观层级架构】\n").append("（针对长篇，必须设计多层地图。例如：凡人界 -> 灵界 -> 仙界 -> 神界。注明每个层级的战力天花板）\n\n")
                   .append("【经济与货币体系】\n")
                   .append("（定义基础货币及其购买力锚点。例如：1块下品灵石 = 外门弟子3个月生活费。设计高端交易通货，如宗门贡献点或以物易物规则）\n\n");

            // 成长路线模块随流派而定
            switch (genre) {
                // KUAIZHUAN joins the cultivation genres here for the realm table and level-up
                // plan, although the first switch gives it its own game-economy rules.
                case XIANXIA:
                case XUANHUAN:
                case KUAIZHUAN:
                    apiBody.append("【力量体系表】\n").append("（详细列出所有大境界及小境界。必须注明：每个境界的表现力、寿命、关键突破条件及**晋升代价**）\n")
                           .append("（⚠️ **长篇特化指令**：若本书超过1000章，请务必设计 **9个以上** 的大境界，防止后期战力崩坏或升级过慢）\n\n")
                           .append("【主角升级节奏规划】\n")
                           .append("（**防崩坏核心**：必须将力量体系与剧情进度进行强制绑定，防止后期战力无限膨胀）\n")
                           .append("格式要求：\n")
                           .append("- 第一阶段（新手期，1-[xx]章）：从[境界A]成长至[境界B]。核心地图：[xxx]。关键爽点：[xxx]。\n")
                           .append("- ...（按此逻辑规划至大结局）\n\n");
                    break;
                case DUSHI:
                    apiBody.append("【社会阶层与财富体系】\n").append("（定义现实世界的等级差。如：平民->中产->富豪->门阀。必须量化每个阶层对应的金钱/权力/影响力）\n\n")
                           .append("【主角阶层跃迁路线】\n").append("（**节奏核心**：规划主角在社会地位上的具体上升路径。避免由俭入奢太快）\n")
                           .append("格式要求：\n")
                           .append("- 第一阶段（积累期，1-[xx]章）：达成[百万身家/职场新秀]。核心事件：[xxx]。\n")
                           .append("- ...（按此逻辑规划至大结局）\n\n");
                    break;
                case KEHUAN:
                    apiBody.append("【科技/文明等级体系】\n").append("（定义科技或文明的层级。如：行星级->恒星级->河系级。注明每个等级的能源利用率和毁灭能力）\n\n")
                           .append("【主角文明/能力跃迁路线】\n").append("（**节奏核心**：规划主角科技树的解锁或生命形式的进化）\n\n");
                    break;
                case KONGBU:
                    apiBody.append("【诡秘/恐怖法则等级】\n").append("（定义鬼怪/异常的危害等级。如：D级(干扰)->A级(灭城)->S级(灭世)）\n\n")
                           .append("【主角生存与解密进阶】\n").append("（**节奏核心**：规划主角解锁的禁忌能力或洞察的真相深度）\n\n");
                    break;
                default:
                    apiBody.append("【核心设定体系】\n").append("（列出本书最核心的设定规则）\n\n")
                           .append("【主角成长关键节点】\n").append("（规划主角获得关键成长或成就的各个阶段）\n\n");
                    break;
            }

            // 4. 通用模块指令
            apiBody.append("【典型场景锚点】\n").append("（设计3-5个具有强画面感的专属场景，如：‘终年积雪的刑罚堂’、‘充斥发霉丹药味的杂役院’，并注明其氛围基调，用于后续正文描写参考）\n\n")
                   .append("【叙事视角】\n").append("（必须明确输出：‘第一人称’或‘第三人称’。设定必须服务于氛围，不可随意更改）\n\n")
                   .append("【人物档案库】\n")
                   .append("1. 主角（姓名/性格/核心金手指）\n")
                   .append("   - **金手指代价/限制**：严禁无敌。必须设定使用代价（如消耗寿元、资源）或冷却机制，创造危机感。\n")
                   .append("   - **核心驱动力**：必须明确【长远宏大目标】（如成仙）和【当前紧迫压力】（如为了救妹妹急需五百灵石）。\n")
                   .append("2. 核心配角（至少3人，注明与主角的关系及命运走向）\n")
                   .append("3. 关键反派（至少2人，注明与主角的冲突点）\n")
                   .append("   - **反派哲学/逻辑**：拒绝“为了坏而坏”。必须设定其行为的合理逻辑或扭曲的价值观（如：坚信“牺牲小部分人是为了拯救苍生”）。\n\n")
                   .append("【势力阵营划分】\n").append("（宗门/家族/组织，注明友好度及势力等级）\n\n")
                   .append("【剧情里程碑规划】\n")
                   .append("（必须覆盖全书1-").append(chapterLimit).append("章。建议划分为 **").append(Math.max(3, chapterLimit / 100)).append("** 卷左右，每卷约100-150章。按卷划分，每卷注明：卷名、章节范围、本卷核心冲突、高潮事件）")
                   .append("\n")
                   .append("示例格式：\n")
                   .append("第一卷：困龙在渊（1-100章）\n")
                   .append("- 核心冲突：家族内斗\n")
                   .append("- 高潮事件：宗族大比夺魁\n")
                   .append("...\n\n")
                   .append("【伏笔与填坑计划】\n")
                   .append("（设计3个贯穿全文的惊天伏笔，并注明预计揭开的章节区间）\n\n")
                   .append("⚠️ **最高指令**：输出必须足够详细，世界观必须**落地**。不仅要有人物，还要有钱（经济）、有景（场景）、有情（驱动力），足以支撑作者直接开始撰写正文。");

            // 5. 核心指令注入
            StringBuilder apiBody2 = new StringBuilder();
            // The user's blueprint, including the name library block and chapter rules, goes in
            // this second section, after all format rules.
            apiBody2.append("=== 甲方（用户）需求书 ===\n")
                    .append("【目标流派】：").append(genre.getDisplayName()).append("\n")
                    .append("【签约总字数/章节】：").append(chapterLimit).append("章\n")
                    .append("【核心蓝图】：\n").append(finalUserPrompt).append("\n\n");

            apiBody2.append("=== 执行指令 ===\n")
                    .append("1. **精准还原**：用户指定的人名、地名、金手指设定，必须100%保留在设定中。\n")
                    .append("2. **深度扩充**：用户提供的蓝图可能比较精简。作为主编，你需要基于总章节数（").append(chapterLimit).append("章）的体量，对世界观、势力、副线剧情进行大幅度的脑补和扩充，填补剧情空白，确保内容足够丰富。\n")
                    .append("3. **格式执行**：严格按照上述系统设定中的【Tag】格式输出，确保【小说标题】单独一行且不含特殊符号。\n")
                    .append("4. **细节填充**：在生成设定时，请务必填充【经济体系】、【典型场景】以及【叙事视角】这三个模块，这对于提升小说的真实感和逻辑性至关重要。\n");

            // Extra long-form instruction only above 800 chapters. This is a different cut-off
            // from the 500 and 1500 used above.
            if (chapterLimit > 800) {
                apiBody2.append("5. **长篇特化**：由于这是一部长篇小说，请务必详细规划中后期的换地图流程和战力体系升级路径。\n");
            }

            // The final prompt is the rules section, a blank line, then the requirements section.
            // The listener is built around the same service instance.
            mGenService.sendPrompt(apiBody.toString() + "\n\n" + apiBody2.toString(), new com.welvalia.generator.service.GenerationListener(mGenService));
        }
    }
}

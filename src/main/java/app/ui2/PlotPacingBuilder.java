/*
 * Builds a multi-line, Chinese-language pacing directive for one chapter of a novel in a given
 * genre. The single static method splits the book into seven chapter ranges using fixed fractions
 * of the total. It picks the range that holds the current chapter and fills a StagePlan with that
 * range's title, goal and tone, which are genre-specific for three of the ranges. It then appends
 * numbered restriction rules whose thresholds depend on the chapter number, its fraction of the
 * total, and whether the book has at least 1000 chapters. No state is kept between calls.
 */
package app.ui2;

import com.welvalia.generator.model.NovelGenre;

public final class PlotPacingBuilder {

    /**
     * Holds one pacing range as an inclusive chapter span plus the title, goal and tone text
     * printed for it; the fields are public and mutable, and the constructor takes the span first.
     */
    public static final class StagePlan {
        public String title;
        public String goal;
        public String action;
        public int startChapter;
        public int endChapter;

        public StagePlan(int startChapter, int endChapter, String title, String goal, String action) {
            this.title = title;
            this.goal = goal;
            this.action = action;
            this.startChapter = startChapter;
            this.endChapter = endChapter;
        }
    }

    /**
     * Returns the directive for absoluteChapterNum out of totalChapters. genre must be non-null
     * because its display name is read first and it drives the switch statements. The chapter
     * number is not range-checked: values below 1 fall into the first range and values past the
     * total fall into the last.
     */
    public static String buildPacingDirective(int absoluteChapterNum, int totalChapters, NovelGenre genre) {
        StringBuilder pacing = new StringBuilder();
        pacing.append("\n=== 【剧情节拍器 - 动态架构指令(").append(genre.getDisplayName()).append(")】 ===\n");
        // Clamping to 1 keeps the boundaries positive when totalChapters is zero or negative.
        int safeTotal = Math.max(1, totalChapters);
        // s1 to s6 are the last chapters of the first six ranges. Each is the truncated fraction
        // of the total, but it is forced to be at least one past the previous boundary so every
        // range stays non-empty in short books. For 100 chapters they are 3, 8, 15, 30, 60, 85;
        // for 10 chapters the minimums take over and give 1, 2, 3, 4, 6, 8.
        int s1 = Math.max(1, (int) (safeTotal * 0.03)); 
        int s2 = Math.max(s1 + 1, (int) (safeTotal * 0.08)); 
        int s3 = Math.max(s2 + 1, (int) (safeTotal * 0.15)); 
        int s4 = Math.max(s3 + 1, (int) (safeTotal * 0.30)); 
        int s5 = Math.max(s4 + 1, (int) (safeTotal * 0.60)); 
        int s6 = Math.max(s5 + 1, (int) (safeTotal * 0.85)); 
        
        StagePlan stage;
        // Ranges are tested in ascending order with <=, so a chapter equal to a boundary belongs
        // to the earlier range; with 100 chapters, chapter 8 gets the second range and chapter 9
        // the third. DUSHI, LISHI and KEHUAN have their own text in the switched ranges, and every
        // other genre uses the default.
        if (absoluteChapterNum <= s1) {
            switch (genre) {
                case DUSHI: stage = new StagePlan(1, s1, "职场新人/蛰伏期", "【求存】低调入职或回乡。处理琐碎的人际关系，严禁展现财富或异能。", "灰色平静调。");
                    break;
                case LISHI: stage = new StagePlan(1, s1, "草莽/寒门蛰伏期", "【隐忍】生存第一。面对地方豪强的压迫选择避让，累积原始资本（知识或人脉）。", "厚重压抑调。");
                    break;
                case KEHUAN: stage = new StagePlan(1, s1, "拾荒/底层生存期", "【生存】在低技术区或废土求生。收集基础零件，严禁接触核心科技。", "清冷寂静调。");
                    break;
                default: stage = new StagePlan(1, s1, "潜龙在渊 (潜伏期)", "【生存第一】极致化平凡。描写卧底细节，禁止任何实力展现。", "冷色压抑调。");
                    break;
            }
        } else if (absoluteChapterNum <= s2) {
            stage = new StagePlan(s1 + 1, s2, "微光初现 (萌芽期)", "【小规模获益】主角开始利用边缘资源或微弱修正偷偷提升。所有的进步必须包裹在‘巧合’或‘运气’之下。", "灰色调。冲突开始点状爆发。");
        } else if (absoluteChapterNum <= s3) {
            switch (genre) {
                case DUSHI: stage = new StagePlan(s2 + 1, s3, "第一桶金/初露头角", "【小胜】利用信息差获得首笔资源。开始建立自己的小圈子，解决初期小反派。", "明快励志调。");
                    break;
                case LISHI: stage = new StagePlan(s2 + 1, s3, "科举入仕/名声在野", "【扬名】通过诗词、策论或勇武获得初级地位。引起地方官员或名流注意。", "朝气蓬勃调。");
                    break;
                case KEHUAN: stage = new StagePlan(s2 + 1, s3, "系统激活/技术突破", "【起锚】获得初级人工智能辅助或修复关键设备。开始探索外部区域。", "金属质感调。");
                    break;
                default: stage = new StagePlan(s2 + 1, s3, "初绽锋芒 (首个高潮期)", "【局部爆发】针对初期反派进行清算。实力小规模显名，但严禁暴露最终底牌。", "暖色高燃调。");
                    break;
            }
        } else if (absoluteChapterNum <= s4) {
            stage = new StagePlan(s3 + 1, s4, "风起云涌 (扩张期)", "【势力纠葛】离开初始地图或进入核心圈。引入中后期核心矛盾，建立宏大目标。", "冲突对比调。冲突频率上升。");
        } else if (absoluteChapterNum <= s5) {
            stage = new StagePlan(s4 + 1, s5, "声名鹊起 (中盘博弈期)", "【中流砥柱】主角已拥有一席之地。重点在于解密核心遗迹、建立自己的势力。开始正面硬刚大型组织。", "明亮基调。大开大合。");
        } else if (absoluteChapterNum <= s6) {
            switch (genre) {
                case DUSHI: stage = new StagePlan(s5 + 1, s6, "行业巨头/跨国巅峰", "【统治】重组全球经济秩序。对抗隐世家族或顶层控制者。", "辉煌霸气调。");
                    break;
                case LISHI: stage = new StagePlan(s5 + 1, s6, "封王加爵/改朝换代", "【鼎革】登基称帝或辅佐真龙。重塑法度，彻底改写历史走向。", "肃穆威严调。");
                    break;
                case KEHUAN: stage = new StagePlan(s5 + 1, s6, "星际统治/维度进阶", "【跨越】掌控恒星级能量。对抗高级外星文明，保卫人类种火。", "科幻史诗调。");
                    break;
                default: stage = new StagePlan(s5 + 1, s6, "独步青天 (巅峰期)", "【巅峰对决】对抗世界终极反派（如上界先锋）。收集完核心宝物，准备最终决战。", "深沉史诗调。");
                    break;
            }
        } else {
            // Catches every chapter after s6, so this is the only range with no upper test.
            stage = new StagePlan(s6 + 1, totalChapters, "万法归一 (大结局)", "【重塑秩序】完成终极使命。填补所有伏笔，实现人格与世界的双修复。", "圆满金色调。");
        }
        pacing.append("📍 当前节点：第 ").append(absoluteChapterNum).append(" / ").append(totalChapters).append(" 章\n");
        pacing.append("⚠️ 战略规划阶段：【").append(stage.title).append("】 (范围: 第 ").append(stage.startChapter).append(" - ").append(stage.endChapter).append(" 章)\n");
        pacing.append("🎯 本阶段战略目标：").append(stage.goal).append("\n");
        pacing.append("🎭 动作/冲突基调：").append(stage.action).append("\n\n");
        pacing.append("1. **境界红线**：主角修为上限为【");
        String genreRedline = "匹配当前情节的合理动力水平，严禁出现超越当前环境的武力值。";
        // Only XUANHUAN and XIANXIA get a staged power ceiling; other genres keep the generic
        // default. The absolute cutoffs (5 and 15, or 20 and 50 for books of 1000+ chapters) are
        // checked before the fractional ones. So in a 1000-chapter book, chapter 40 gets the
        // second level, chapter 60 (p = 0.06) gets the fourth, and anything past 15% defers to the
        // settings text.
        if (genre == NovelGenre.XUANHUAN || genre == NovelGenre.XIANXIA) {
            double p = (double) absoluteChapterNum / Math.max(1, totalChapters);
            int phaseThreshold = totalChapters >= 1000 ? 50 : 15;
            int early = totalChapters >= 1000 ? 20 : 5;
            if (absoluteChapterNum <= early) genreRedline = "【初始等级：微弱】 - 身体素质平庸或受损。无法动用任何超自然力量，任何尝试都将导致严重的身体负荷或失败。";
            else if (absoluteChapterNum <= phaseThreshold) genreRedline = "【入门等级：起步】 - 仅能产生极微弱的力量感。力量无法外放，战斗手段严格限于基础肉身搏击或简陋器械。";
            else if (p <= 0.05) genreRedline = "【第一境界：初期】 - 力量核心初成。能量总量极低，支撑一次正式招式即会脱力。严禁出现群体击退、飞行或大范围破坏。";
            else if (p <= 0.10) genreRedline = "【第一境界：中期】 - 力量运转趋于顺滑。依然处于世界观底层，严禁越过大境界挑战高手。";
            else if (p <= 0.15) genreRedline = "【第一境界：后期/瓶颈】 - 积累即将圆满。但在真正的进阶强者面前依然毫无还手之力，强调等级压制感。";
            else genreRedline = "根据《基础设定》中的里程碑严格执行。严禁提前突破。";
        }
        pacing.append(genreRedline).append("】。请根据本小说《基础设定》中的体系，将此红线对应到相应的境界名称。严禁任何超脱此描述的行为。\n");
        pacing.append("2. **核心节点禁令**：");
        StringBuilder back = new StringBuilder("【基础设定防线】");
        // Rules are chosen by strict < against two absolute cutoffs: 30 and 50 chapters, or 100
        // and 200 for books of 1000+ chapters. So chapter 30 of a 300-chapter book already gets
        // the middle set of two rules.
        int m = totalChapters >= 1000 ? 100 : 30;
        int sMax = totalChapters >= 1000 ? 200 : 50;
        if (absoluteChapterNum < m) {
            back.append("1. **禁止正面反馈**：严禁金手指（如回溯、记忆）带给主角‘爽感’。此时产生的所有异象（如瞳孔闪变、感知增强）必须伴随剧烈疼痛、流鼻血甚至昏厥。主角必须将其视为‘走火入魔’或‘高烧幻觉’，禁止其主观探索和重复触发。\n");
            back.append("2. **神兵废铁化**：核心宝物必须保持‘无用/有害’。除了给主角带来负重、割伤或干扰感知外，禁止在战斗中发挥任何超凡威力。其背后的真名或纹路必须是模糊且不可解读的。\n");
            back.append("3. **禁止实质性沟通**：禁止与器灵或辅助角色进行任何形式的对答，最多只能有令主角恐惧或精神错乱的反胃感、碎片幻境。");
        } else if (absoluteChapterNum < sMax) {
            back.append("1. **严禁越级入道**：严禁在未达到设定中的特定转折点（如特定秘境/事件）前激活核心能力。\n");
            back.append("2. **严禁反杀BOSS**：严禁在此阶段击败设定中的中期或后期反派，主角必须维持隐忍状态。");
        } else {
            back.append("1. **严禁表现出‘无敌’**：主角在当前所属势力中依然应处于底层或受压制状态。");
        }
        pacing.append(back.toString()).append("\n");
        // p is recomputed here because the earlier p is scoped to the genre block. Ambiguity steps
        // down as the book progresses: 95 up to 5%, 80 up to 10%, 50 up to 20%, 20 up to 30%, else
        // 0. For example, chapter 45 of 300 (p = 0.15) gives 50.
        double p = (double) absoluteChapterNum / Math.max(1, totalChapters);
        int ambiguity = 0; if (p <= 0.05) ambiguity = 95; else if (p <= 0.10) ambiguity = 80; else if (p <= 0.20) ambiguity = 50; else if (p <= 0.30) ambiguity = 20;
        pacing.append("3. **信息模糊度**：").append(ambiguity).append("%（");
        // Only 95 reaches this wording; 80 and 50 share the next one, and 20 and 0 share the last.
        if (ambiguity >= 90) pacing.append("绝对禁止出现后期概念的名词。仅限使用感官描写（如‘那团气息’、‘刺痛感’）。");
        else pacing.append(ambiguity >= 50 ? "可隐约察觉核心秘密，但无法完全明了。" : "里程碑节点已到，可逐步解密。");
        pacing.append("）\n");
        // The role lock uses an absolute cutoff (10 chapters, or 50 for 1000+), while the plot
        // gate below uses the 15% fraction, so the two can switch at different chapters.
        pacing.append("4. **角色/动作锁**：").append(absoluteChapterNum < (totalChapters >= 1000 ? 50 : 10) ? "【本章重点】主角的‘卑微/弱小’标签必须被反复强化。关键辅助角色（如导师、守护者）严禁以真面目出现。" : "遵循《基础设定》中的角色节点对齐。").append("\n");
        pacing.append("5. **剧情禁区**：").append(p <= 0.15 ? "【严禁解密】严禁揭秘核心宝物的真实背景，严禁出现后期BOSS。主角视野应局限在初始地图。" : "按章节对齐表逐步解锁。").append("\n");
        pacing.append("============================================\n");
        return pacing.toString();
    }
}

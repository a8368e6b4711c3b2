package com.welvalia.generator.utils;

import com.welvalia.generator.model.NovelGenre;

/**
 * 提示词模板管理类
 */
public class PromptTemplateManager {

    /**
     * Appends the four narrative-line rule sections to the end of builder, in the fixed order 1 to
     * 4. Nothing already in builder is cleared. genre only chooses the growth-curve block in
     * section 2, and chapterCount is printed into that section. A null genre fails every == test
     * and gets the generic curve.
     */
    private static void appendCoreNarrativeLinesRules(StringBuilder builder, NovelGenre genre, int chapterCount) {
        builder.append("=== 核心叙事线设定（必须贯穿全书） ===\n\n");

        // 1. 主角成长动力线
        builder.append("【1. 主角成长动力线】\n");
        builder.append("主角的成长必须有明确的核心动力，贯穿整个小说设定：\n\n");

        builder.append("【动力类型】（根据用户输入选择或创造，以下仅供参考）\n");
        builder.append("• 复仇型：为家族/师门/爱人复仇，仇恨驱动成长\n");
        builder.append("  - 必须设定：仇人身份、仇恨来源、复仇的阶段性目标\n");
        builder.append("  - 章节分布：第X章埋下仇恨、第Y章小复仇、第Z章终极复仇\n\n");

        builder.append("• 守护型：守护家人/宗门/世界，责任驱动成长\n");
        builder.append("  - 必须设定：守护对象、威胁来源、守护的阶段性挑战\n");
        builder.append("  - 章节分布：第X章确立守护目标、第Y章守护危机、第Z章终极守护\n\n");

        builder.append("• 变强型：追求力量巅峰，野心驱动成长\n");
        builder.append("  - 必须设定：变强的终极目标（成仙/称霸/超越某人）\n");
        builder.append("  - 章节分布：第X章立下目标、第Y章阶段性突破、第Z章达成目标\n\n");

        builder.append("• 复活型：复活爱人/师傅/亲人，执念驱动成长\n");
        builder.append("  - 必须设定：复活对象、复活条件、收集条件的过程\n");
        builder.append("  - 章节分布：第X章失去爱人、第Y章获得复活线索、第Z章成功复活\n\n");

        builder.append("• 探索型：揭开身世/真相/世界秘密，好奇驱动成长\n");
        builder.append("  - 必须设定：核心谜团、真相的层层揭示\n");
        builder.append("  - 章节分布：第X章发现疑点、第Y章部分真相、第Z章完整真相\n\n");

        builder.append("【⚠️ 核心要求】\n");
        builder.append("• 成长动力必须在前10%章节内明确建立\n");
        builder.append("• 每个阶段性目标必须标注具体章节号\n");
        builder.append("• 动力线必须与主线剧情深度融合，不能独立存在\n");
        builder.append("• 动力可以有多个，但必须有一个核心主动力\n");
        builder.append("• 动力的实现过程要有挫折和转折，不能一帆风顺\n\n");

        // 2. 成长速度控制
        builder.append("【2. 主角成长速度控制】\n");
        builder.append("必须根据总章节数（").append(chapterCount).append("章）合理规划主角的成长曲线，避免过快或过慢：\n\n");

        // Only these three genres get a numeric realm table. The other branches give percentage
        // phases only, so only this branch uses chapterCount for arithmetic.
        if (genre == NovelGenre.XUANHUAN || genre == NovelGenre.XIANXIA || genre == NovelGenre.YOUXI) {
            builder.append("【修炼境界成长曲线】\n");
            // The 8 realms and 4 sub-realms named here must match the divisors below and the eight
            // table rows. Change all of them together.
            builder.append("假设你设定了8个大境界，每个大境界4个小境界，总章节").append(chapterCount).append("章：\n\n");

            // Integer division truncates, so the averages are rounded down. For 1000 chapters,
            // this gives 125 per realm and 125 / 4 = 31 per sub-realm. Below 8 chapters the realm
            // average is 0, and below 32 chapters the sub-realm average is 0.
            int chaptersPerRealm = chapterCount / 8;
            int chaptersPerSubRealm = chaptersPerRealm / 4;

            builder.append("【建议成长节奏】\n");
            builder.append("• 每个大境界平均：约").append(chaptersPerRealm).append("章\n");
            builder.append("• 每个小境界平均：约").append(chaptersPerSubRealm).append("章\n");
            builder.append("• 前期（0-30%）：成长较快，建立基础实力\n");
            builder.append("• 中期（30-70%）：成长放缓，注重积累和感悟\n");
            builder.append("• 后期（70-100%）：成长加速，冲刺最终境界\n\n");

            builder.append("【成长曲线示例】（总").append(chapterCount).append("章）\n");
            // Each boundary is chapterCount times a fraction, truncated by the int cast. Every row
            // starts one after the previous row's end, so the rows are contiguous. For 1000
            // chapters the rows are 1-50, 51-150, 151-300, 301-500, 501-700, 701-850, 851-950 and
            // 951-1000.
            builder.append("• 第1-").append((int)(chapterCount*0.05)).append("章：第1境界（起点）\n");
            builder.append("• 第").append((int)(chapterCount*0.05)+1).append("-").append((int)(chapterCount*0.15)).append("章：第2境界\n");
            builder.append("• 第").append((int)(chapterCount*0.15)+1).append("-").append((int)(chapterCount*0.3)).append("章：第3境界\n");
            builder.append("• 第").append((int)(chapterCount*0.3)+1).append("-").append((int)(chapterCount*0.5)).append("章：第4境界\n");
            builder.append("• 第").append((int)(chapterCount*0.5)+1).append("-").append((int)(chapterCount*0.7)).append("章：第5境界\n");
            builder.append("• 第").append((int)(chapterCount*0.7)+1).append("-").append((int)(chapterCount*0.85)).append("章：第6境界\n");
            builder.append("• 第").append((int)(chapterCount*0.85)+1).append("-").append((int)(chapterCount*0.95)).append("章：第7境界\n");
            // The last row ends at chapterCount itself rather than a computed fraction, so the
            // table always reaches the final chapter.
            builder.append("• 第").append((int)(chapterCount*0.95)+1).append("-").append(chapterCount).append("章：第8境界（巅峰）\n\n");

        } else if (genre == NovelGenre.DUSHI) {
            builder.append("【都市能力/财富成长曲线】\n");
            builder.append("• 前期（0-30%）：从底层起步，小有成就\n");
            builder.append("• 中期（30-70%）：财富/能力稳步提升，进入上流社会\n");
            builder.append("• 后期（70-100%）：成为行业巨头/能力巅峰\n\n");

        } else if (genre == NovelGenre.LISHI || genre == NovelGenre.JUNSHI) {
            builder.append("【权力/军衔成长曲线】\n");
            builder.append("• 前期（0-30%）：从底层士兵/小官开始\n");
            builder.append("• 中期（30-70%）：逐步晋升，掌握实权\n");
            builder.append("• 后期（70-100%）：成为将军/权臣/帝王\n\n");

        } else {
            builder.append("【能力成长曲线】\n");
            builder.append("• 前期（0-30%）：能力觉醒，初步掌握\n");
            builder.append("• 中期（30-70%）：能力提升，熟练运用\n");
            builder.append("• 后期（70-100%）：能力巅峰，融会贯通\n\n");
        }

        // The prohibitions and practices below are appended for every genre. Their realm and
        // breakthrough wording therefore also reaches the non-cultivation branches.
        builder.append("【⚠️ 严格禁止】\n");
        builder.append("❌ 禁止前10%章节就达到中期境界\n");
        builder.append("❌ 禁止前50%章节就达到最终境界\n");
        builder.append("❌ 禁止连续5章都有境界突破\n");
        builder.append("❌ 禁止没有积累就突然突破\n");
        builder.append("❌ 禁止成长速度前后不一致（前期慢后期突然飞升）\n\n");

        builder.append("【✅ 正确做法】\n");
        builder.append("✅ 每次突破都要有充分的铺垫（至少3-5章）\n");
        builder.append("✅ 突破后要有稳固期，不能立即再突破\n");
        builder.append("✅ 成长曲线要符合S型：慢→快→慢→快\n");
        builder.append("✅ 主角可以通过技巧/装备/智慧越级战斗，而非境界碾压\n\n");

        // 3. 感情线贯穿设定
        builder.append("【3. 感情线贯穿设定】\n");
        builder.append("感情线必须贯穿整个小说设定，与主线深度融合：\n\n");

        builder.append("【感情线类型】\n");
        builder.append("• 单女主：一条深度感情线，从相识到相知到相爱\n");
        builder.append("• 双女主：两条并行感情线，各有特色和发展\n");
        builder.append("• 多女主：3-5条感情线，主次分明，不能平均用力\n\n");

        // The stage percentages run 10-20, 20-50, 50-70, 70-90 and 90-100, so together they cover
        // the whole book. Keep them adjacent if one range changes.
        builder.append("【感情线发展阶段】（必须标注具体章节）\n");
        builder.append("1. 相识阶段（前10-20%）：\n");
        builder.append("   - 第X章：初次相遇，留下印象\n");
        builder.append("   - 第Y章：再次相遇，产生好感\n");
        builder.append("   - 关键事件：救命之恩/共同战斗/误会冲突\n\n");

        builder.append("2. 相知阶段（20-50%）：\n");
        builder.append("   - 第X章：并肩作战，互相了解\n");
        builder.append("   - 第Y章：患难与共，感情升温\n");
        builder.append("   - 关键事件：生死危机/秘密分享/误会解除\n\n");

        builder.append("3. 相爱阶段（50-70%）：\n");
        builder.append("   - 第X章：确认心意，表白或暗示\n");
        builder.append("   - 第Y章：确立关系，甜蜜时光\n");
        builder.append("   - 关键事件：表白成功/定情信物/初吻\n\n");

        builder.append("4. 考验阶段（70-90%）：\n");
        builder.append("   - 第X章：感情危机，外部阻力\n");
        builder.append("   - 第Y章：生死离别，深刻考验\n");
        builder.append("   - 关键事件：女主被抓/女主牺牲/强敌威胁\n\n");

        builder.append("5. 升华阶段（90-100%）：\n");
        builder.append("   - 第X章：克服困难，重新团聚\n");
        builder.append("   - 第Y章：感情升华，圆满结局\n");
        builder.append("   - 关键事件：女主复活/共同战斗/终成眷属\n\n");

        builder.append("【感情线与主线融合】\n");
        builder.append("• 女主不能只是花瓶，必须在主线中发挥作用\n");
        builder.append("• 感情线的发展要推动主线剧情\n");
        builder.append("• 感情危机要与主线危机同步爆发\n");
        builder.append("• 女主的成长要与主角的成长相呼应\n\n");

        builder.append("【⚠️ 严格要求】\n");
        builder.append("• 必须在前20%章节内引入女主角色\n");
        builder.append("• 感情线的每个阶段都要有具体章节节点\n");
        builder.append("• 女主牺牲/消失节点必须预留足够复活/重逢空间（至少300章）\n");
        builder.append("• 感情线不能突然消失，必须持续到结局\n");
        builder.append("• 多女主时，每条感情线都要有独特性，不能雷同\n\n");

        // 4. 势力线贯穿设定
        builder.append("【4. 主角势力线发展】\n");
        builder.append("主角的势力发展必须贯穿全书，从孤身一人到建立强大势力：\n\n");

        // The faction stages follow the same pattern, running 10-20, 20-40, 40-70, 70-90 and
        // 90-100.
        builder.append("【势力发展阶段】（必须标注具体章节）\n");
        builder.append("1. 孤身阶段（前10-20%）：\n");
        builder.append("   - 主角单打独斗，积累初期实力\n");
        builder.append("   - 结识第一批追随者/朋友\n");
        builder.append("   - 第X章：收服第一个追随者\n\n");

        builder.append("2. 小团队阶段（20-40%）：\n");
        builder.append("   - 形成3-5人的核心小队\n");
        builder.append("   - 建立初步的势力雏形\n");
        builder.append("   - 第X章：组建小队\n");
        builder.append("   - 第Y章：获得第一个据点/资源\n\n");

        builder.append("3. 势力扩张阶段（40-70%）：\n");
        builder.append("   - 收徒/招募，势力人数增加\n");
        builder.append("   - 建立宗门/公会/组织\n");
        builder.append("   - 第X章：正式建立势力\n");
        builder.append("   - 第Y章：势力初具规模（10-100人）\n");
        builder.append("   - 第Z章：收服第一批弟子/下属\n\n");

        builder.append("4. 势力成熟阶段（70-90%）：\n");
        builder.append("   - 势力成为一方霸主\n");
        builder.append("   - 与其他大势力抗衡\n");
        builder.append("   - 第X章：势力达到巅峰（100-1000人）\n");
        builder.append("   - 第Y章：培养出强大弟子/下属\n\n");

        builder.append("5. 势力统一阶段（90-100%）：\n");
        builder.append("   - 统一区域/行业/世界\n");
        builder.append("   - 成为最强势力\n");
        builder.append("   - 第X章：势力称霸\n\n");

        builder.append("【势力发展要素】\n");
        builder.append("必须包含以下要素，并标注具体章节：\n\n");

        builder.append("• 核心成员设定：\n");
        builder.append("  - 第一追随者：第X章加入，忠诚度最高\n");
        builder.append("  - 军师/智囊：第Y章加入，负责谋略\n");
        builder.append("  - 战力担当：第Z章加入，负责战斗\n");
        builder.append("  - 至少3-5个核心成员，每人有独立人物卡\n\n");

        builder.append("• 收徒系统（修炼类）：\n");
        builder.append("  - 第X章：收第一个徒弟\n");
        builder.append("  - 第Y章：徒弟成长，独当一面\n");
        builder.append("  - 第Z章：徒弟突破，为师门争光\n");
        builder.append("  - 至少2-3个重点徒弟，有成长线\n\n");

        builder.append("• 宗门/组织建设：\n");
        builder.append("  - 第X章：确立势力名称和宗旨\n");
        builder.append("  - 第Y章：建立总部/据点\n");
        builder.append("  - 第Z章：制定势力规则/功法/资源分配\n");
        builder.append("  - 第W章：势力首次对外展示实力\n\n");

        builder.append("• 势力冲突：\n");
        builder.append("  - 第X章：与其他势力的第一次冲突\n");
        builder.append("  - 第Y章：势力遭遇危机\n");
        builder.append("  - 第Z章：势力大战，确立地位\n\n");

        builder.append("【势力线与主线融合】\n");
        builder.append("• 势力发展要服务于主线目标\n");
        builder.append("• 势力成员要在关键战斗中发挥作用\n");
        builder.append("• 势力危机要与主角个人危机同步\n");
        builder.append("• 势力的成长要体现主角的领导力和魅力\n\n");

        builder.append("【⚠️ 严格要求】\n");
        builder.append("• 必须在前30%章节内开始建立势力雏形\n");
        builder.append("• 势力发展的每个阶段都要有具体章节节点\n");
        builder.append("• 核心成员必须有名字、性格、能力、加入原因\n");
        builder.append("• 势力不能突然消失，必须持续发展到结局\n");
        builder.append("• 势力规模要与主角实力匹配，不能过大或过小\n\n");

        // This summary names the four sections above in order. If a section is added or removed,
        // update both the count "四" and the list in the next line.
        builder.append("【四线融合总要求】\n");
        builder.append("以上四条核心叙事线（成长动力/成长速度/感情线/势力线）必须：\n");
        builder.append("• 在小说设定中全部体现，不得遗漏\n");
        builder.append("• 每条线都要有明确的章节节点标注\n");
        builder.append("• 四条线要相互交织，不能各自独立\n");
        builder.append("• 四条线的高潮要尽量同步，形成合力\n");
        builder.append("• 四条线都要在结局得到圆满解决\n\n");
    }
}

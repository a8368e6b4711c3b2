package com.welvalia.generator.utils;

import com.welvalia.generator.model.NovelGenre;

/**
 * Prompt template helpers that append fixed rule text for timelines, maps, pacing and
 * reader expectations to a StringBuilder, with some text chosen by novel genre.
 */
public class PromptTemplateManager {

    /**
     * 添加通用时间线规则（类型适配 - 所有类型通用）
     */
    private static void appendUniversalTimelineRules(StringBuilder builder, NovelGenre genre, int estimatedChapters) {
        builder.append("=== 时间线管理体系（所有类型必须） ===\n");
        builder.append("【时间跨度规划】\n");
        builder.append("• 全书时间跨度：根据类型设定合理跨度\n");
        
        // 根据类型添加时间跨度（保持简洁）
        switch (genre) {
            case XIANXIA:
            case XUANHUAN:
                builder.append("  - 修炼类小说：100-1000年（主角从少年到强者的漫长修炼）\n");
                break;
            case KEHUAN:
                builder.append("  - 科幻小说：10-100年（星际探索需要较长时间）\n");
                break;
            case DUSHI:
                builder.append("  - 都市小说：1-10年（现实时间跨度，符合现代生活节奏）\n");
                break;
            case LISHI:
                builder.append("  - 历史小说：10-50年（朝代更迭、权谋斗争）\n");
                break;
            case YOUXI:
                builder.append("  - 游戏小说：1-5年现实时间（游戏内时间可更长，注意时间流速比）\n");
                break;
            case LINGYI:
                builder.append("  - 灵异小说：1-10年（灵异事件调查与成长）\n");
                break;
            case JUNSHI:
                builder.append("  - 军事小说：1-20年（从新兵到将军的成长）\n");
                break;
        }
        
        // The leading newline ends the block with a blank line, whether or not a genre line was
        // added.
        builder.append("\n【时间节点】\n");
        builder.append("• 必须标注重大事件的具体时间点\n");
        // X and Y are literal text for the model to fill in; nothing here formats them.
        builder.append("• 格式：第X章（故事开始后第Y年/月/天）\n");
        builder.append("• 确保时间线前后一致，不出现时间矛盾\n\n");
        
        builder.append("【年龄变化】\n");
        builder.append("• 主角起始年龄：X岁（根据类型合理设定）\n");
        builder.append("• 主角结局年龄：Y岁\n");
        builder.append("• 重要角色年龄轨迹：标注关键时间点的年龄\n");
        builder.append("• ⚠️ 注意：角色年龄必须与时间跨度匹配！\n\n");
    }
    
    /**
     * 添加通用地图规则（所有类型通用）
     */
    private static void appendUniversalMapRules(StringBuilder builder, NovelGenre genre) {
        // Each block ends with a blank line, so the appenders can be called back to back and
        // sections stay separated.
        builder.append("=== 地图/地理体系（所有类型必须） ===\n");
        builder.append("【地图层级】\n");
        builder.append("• 世界地图：整体世界观（如：修真界/现代中国/银河系）\n");
        builder.append("• 区域地图：主要活动区域（如：东域/江海市/太阳系）\n");
        builder.append("• 城市地图：重点城市/场景（如：青阳宗/公司总部/母星）\n");
        builder.append("• 关键场景：具体地点描述（如：雷池/董事会议室/星际战舰）\n\n");
        
        builder.append("【距离设定】\n");
        builder.append("• 各地点之间的距离（用该类型合适的单位）\n");
        builder.append("• 旅行时间/交通方式\n");
        builder.append("• 交通成本（如有货币体系）\n\n");
        
        builder.append("【地理特征】\n");
        builder.append("• 气候/地形/资源分布\n");
        builder.append("• 危险区域/安全区域\n");
        builder.append("• 特殊地点：秘境/禁地/资源点等\n\n");
    }
    
    /**
     * 添加通用节奏控制规则（所有类型通用）
     */
    private static void appendUniversalPacingRules(StringBuilder builder, int estimatedChapters) {
        builder.append("=== 节奏控制体系（AI写作护栏） ===\n");
        builder.append("【爽点密度】\n");
        // For example, 100 chapters at one small highlight per 3-5 chapters works out to about
        // 20-33 of them.
        builder.append("• 小爽点：每3-5章一个（打脸/获得宝物/能力提升/小胜利）\n");
        builder.append("• 大爽点：每10-15章一个（击败强敌/重大突破/反转/重要奖励）\n");
        builder.append("• ⚠️ AI在生成章节大纲时，必须确保爽点密度！\n\n");
        
        builder.append("【冲突密度】\n");
        builder.append("• 小冲突：每2-3章一个（小摩擦/小危机/小挑战）\n");
        builder.append("• 大冲突：每8-12章一个（生死危机/重大抉择/强敌出现）\n");
        builder.append("• ⚠️ 没有冲突就没有故事，必须保持冲突密度！\n\n");
        
        builder.append("【高潮节奏】\n");
        // For example, in a 50-chapter volume the climax falls around chapters 40-45.
        builder.append("• 每卷高潮位置：通常在该卷的80-90%处\n");
        // For example, in a 200-chapter book this is the last 20-30 chapters.
        builder.append("• 全书高潮：最后10-15%章节\n");
        builder.append("• 高潮特征：最强敌人/最大危机/最重要决战\n\n");
        
        builder.append("【缓冲章节】\n");
        builder.append("• 高潮后必须有1-2章缓冲，不能一直高强度\n");
        builder.append("• 缓冲内容：日常/感情/整理收获/铺垫下一阶段\n");
        builder.append("• ⚠️ 缓冲不是拖沓，要为下一阶段做铺垫！\n\n");
    }
    
    /**
     * 添加通用读者预期规则（所有类型通用）
     */
    private static void appendUniversalReaderExpectationRules(StringBuilder builder, NovelGenre genre) {
        builder.append("=== 读者预期管理（AI写作指导） ===\n");
        builder.append("【预期设定】\n");
        
        // 根据类型设定读者期待（保持简洁）
        switch (genre) {
            case XIANXIA:
            case XUANHUAN:
                builder.append("• 读者期待：爽文节奏、打脸剧情、修炼升级、机缘不断、美女相伴\n");
                builder.append("• 核心爽点：废材逆袭、越级战斗、获得宝物、境界突破、打脸装逼\n");
                break;
            case DUSHI:
                builder.append("• 读者期待：商战智斗、都市装逼、美女环绕、财富增长、社会地位提升\n");
                builder.append("• 核心爽点：商业成功、打脸富二代、征服美女、能力展现、逆袭成功\n");
                break;
            case KEHUAN:
                builder.append("• 读者期待：星际冒险、科技碾压、文明冲突、宏大场面、智慧对决\n");
                builder.append("• 核心爽点：科技突破、星际战争胜利、文明升级、探索未知、拯救人类\n");
                break;
            case LISHI:
                builder.append("• 读者期待：权谋斗争、改写历史、建功立业、美人相伴、王朝兴衰\n");
                builder.append("• 核心爽点：权谋胜利、战场建功、升官发财、改变历史、成就霸业\n");
                break;
            case YOUXI:
                builder.append("• 读者期待：游戏冒险、装备获取、等级提升、PK胜利、公会争霸\n");
                builder.append("• 核心爽点：获得神装、等级领先、PK碾压、副本首杀、游戏现实化\n");
                break;
            case LINGYI:
                builder.append("• 读者期待：恐怖氛围、悬疑解谜、灵异事件、真相揭露、降妖除魔\n");
                builder.append("• 核心爽点：破解谜团、降服鬼怪、真相反转、能力提升、拯救他人\n");
                break;
            case JUNSHI:
                builder.append("• 读者期待：铁血豪情、战场杀敌、兄弟情义、军功晋升、保家卫国\n");
                builder.append("• 核心爽点：战斗胜利、立功受奖、晋升军衔、兄弟情深、英雄壮举\n");
                break;
        }
        
        // The prohibition list is appended for every genre, after whatever the switch added.
        builder.append("\n【禁忌设定】\n");
        builder.append("❌ 严禁NTR剧情（女主/女配被其他男性占有）\n");
        builder.append("❌ 严禁主角无故死亡或永久失败\n");
        builder.append("❌ 严禁BE结局（悲剧结局），必须是HE或开放式结局\n");
        builder.append("❌ 严禁主角长期被压制而无反击\n");
        builder.append("❌ 严禁过度虐主（适度挫折可以，但必须有爽快反击）\n\n");
        
        builder.append("【风格设定】\n");
        builder.append("• 文风：轻松幽默 or 严肃热血 or 黑暗压抑（根据用户需求）\n");
        builder.append("• 节奏：快节奏爽文 or 慢热剧情流（根据用户需求）\n");
        builder.append("• 重点：战斗 or 感情 or 权谋 or 探险（根据类型和用户需求）\n\n");
    }
}

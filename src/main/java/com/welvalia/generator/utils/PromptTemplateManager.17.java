package com.welvalia.generator.utils;

public class PromptTemplateManager {

    /**
     * Writes the sci-fi section into the caller's builder in place and returns nothing; a null
     * builder fails on the first append. Every block ends with a blank line so the next section
     * starts as its own paragraph.
     */
    private static void appendKehuanSpecificRules(StringBuilder prompt) {
        prompt.append("=== 科幻小说特定设定 ===\n\n");

        prompt.append("【科技树体系】（核心）\n");
        prompt.append("• 科技等级：\n");
        prompt.append("  - 行星级：掌握行星资源/核聚变\n");
        prompt.append("  - 恒星级：戴森球/恒星能量利用\n");
        prompt.append("  - 星系级：星系航行/虫洞技术\n");
        prompt.append("  - 宇宙级：跨星系/维度技术\n\n");

        // Arrow chains list stages from lowest to highest, so their order carries the ranking and
        // must be kept when entries are added.
        prompt.append("• 科技分支：\n");
        prompt.append("  - 能源科技：核能→反物质→暗能量→零点能\n");
        prompt.append("  - 武器科技：激光→粒子炮→反物质武器→维度武器\n");
        prompt.append("  - 生物科技：基因改造→克隆→意识上传\n");
        prompt.append("  - 空间科技：曲速引擎→虫洞→空间折叠\n");
        prompt.append("  - AI科技：弱AI→强AI→超级AI→机械意识\n\n");

        prompt.append("【星际体系】（核心）\n");
        prompt.append("• 宇宙地图：\n");
        prompt.append("  - 太阳系→银河系→本星系群→已知宇宙\n");
        prompt.append("  - 星球类型：母星/殖民星/资源星/战争前线/废弃星\n\n");

        prompt.append("• 星际航行：\n");
        prompt.append("  - 亚光速：0.1-0.9倍光速\n");
        prompt.append("  - 光速：1倍光速\n");
        prompt.append("  - 超光速：曲速引擎/虫洞/空间跳跃\n\n");

        prompt.append("【文明等级体系】（核心）\n");
        // Levels are numbered 0 to 4 inside the text itself; renumber every line if a level is
        // inserted.
        prompt.append("• 文明分级（卡尔达肖夫指数）：\n");
        prompt.append("  - 0级文明：行星文明（当前地球）\n");
        prompt.append("  - 1级文明：行星能量完全利用\n");
        prompt.append("  - 2级文明：恒星能量完全利用\n");
        prompt.append("  - 3级文明：星系能量完全利用\n");
        prompt.append("  - 4级文明：宇宙能量完全利用\n\n");

        prompt.append("• 种族设定：\n");
        prompt.append("  - 人类/外星种族/机械种族/能量生命/高维生命\n\n");

        prompt.append("【机甲/战舰体系】（核心）\n");
        prompt.append("• 机甲等级：\n");
        prompt.append("  - 轻型机甲：侦察/快速突击\n");
        prompt.append("  - 中型机甲：主战机甲\n");
        prompt.append("  - 重型机甲：攻坚/防御\n");
        prompt.append("  - 超重型机甲：战略级\n");
        prompt.append("  - 神级机甲：文明级武器\n\n");

        prompt.append("• 战舰等级：\n");
        prompt.append("  - 护卫舰→巡洋舰→战列舰→航母→母舰→星际要塞\n\n");

        // This block stands in for a cultivation system in this genre, as its heading says.
        prompt.append("【基因/进化体系】（替代修炼）\n");
        prompt.append("• 基因等级：\n");
        prompt.append("  - 普通人类（基因锁未开启）\n");
        prompt.append("  - 基因战士（一阶基因锁）\n");
        prompt.append("  - 超级战士（二阶基因锁）\n");
        prompt.append("  - 完美进化（三阶基因锁）\n");
        prompt.append("  - 神级生命（四阶基因锁）\n\n");

        prompt.append("• 能力类型：\n");
        prompt.append("  - 力量型/速度型/精神型/元素型/空间型\n\n");

        prompt.append("【势力体系】\n");
        prompt.append("• 人类势力：地球联邦/星际帝国/自由联盟/商业集团\n");
        prompt.append("• 外星势力：虫族/机械族/精神族/能量族\n");
        prompt.append("• 中立势力：星际商会/雇佣兵团/探险者公会\n\n");
    }

    // ==================== 历史小说特定设定 ====================

    /**
     * 历史小说类型特定设定
     */
    private static void appendLishiSpecificRules(StringBuilder prompt) {
        // Same contract as the sci-fi method: appends in place, and each block ends with a blank
        // line.
        prompt.append("=== 历史小说特定设定 ===\n\n");

        prompt.append("【朝代背景设定】（核心）\n");
        prompt.append("• 时代选择：\n");
        prompt.append("  - 真实朝代：春秋战国/秦汉/三国/隋唐/宋元/明清\n");
        prompt.append("  - 架空朝代：大周/大明/大唐（架空版本）\n\n");

        prompt.append("• 历史事件：\n");
        prompt.append("  - 真实事件：参考真实历史\n");
        prompt.append("  - 架空改编：合理改编历史走向\n\n");

        prompt.append("【官职体系】（核心）\n");
        prompt.append("• 官职等级：\n");
        prompt.append("  - 九品十八级：正一品→从九品\n");
        prompt.append("  - 三公九卿：丞相/太尉/御史大夫\n");
        prompt.append("  - 六部架构：吏/户/礼/兵/刑/工\n\n");

        prompt.append("• 官职权力：\n");
        prompt.append("  - 实权官职：地方官/兵部/户部\n");
        prompt.append("  - 虚职：太子太傅/荣誉官职\n\n");

        prompt.append("• 升迁路径：\n");
        prompt.append("  - 科举：秀才→举人→进士→翰林→官员\n");
        prompt.append("  - 军功：立功→升官→封爵\n");
        prompt.append("  - 世袭/恩荫：家族传承\n\n");

        prompt.append("【权谋体系】（核心）\n");
        prompt.append("• 朝堂斗争：\n");
        prompt.append("  - 党争：文官集团/武将集团/外戚/宦官\n");
        prompt.append("  - 权力斗争：皇帝/太子/藩王/权臣\n\n");

        prompt.append("• 权谋手段：\n");
        prompt.append("  - 联姻/暗杀/栽赃/舆论战/兵变/夺嫡\n\n");

        prompt.append("【军事体系】\n");
        prompt.append("• 军队编制：禁军/边军/地方军/私兵\n");
        prompt.append("• 军职体系：将军/校尉/都尉/千户/百户\n");
        prompt.append("• 战争类型：攻城战/野战/水战/骑兵战\n\n");

        prompt.append("【经济体系】\n");
        prompt.append("• 货币体系：铜钱/银两/金锭/纸币\n");
        prompt.append("• 商业体系：商会/盐商/丝绸之路/海贸\n");
        prompt.append("• 土地制度：田庄/佃农/地租\n\n");

        prompt.append("【成长体系】（替代修炼）\n");
        prompt.append("• 权力等级：\n");
        // Ranks run from commoner to emperor in arrow order.
        prompt.append("  - 平民→小官（县令）→地方官（知府）→朝廷大员（尚书）→权臣→皇帝\n\n");

        prompt.append("• 军功体系：\n");
        prompt.append("  - 士兵→小将→将军→大将军→兵马大元帅\n\n");

        // Marked optional, unlike the core blocks, and appended after all of them.
        prompt.append("【特殊元素】（可选）\n");
        prompt.append("• 穿越设定：现代知识/系统辅助/历史记忆\n");
        prompt.append("• 金手指：预知历史/科技树/现代物品\n\n");
    }

}

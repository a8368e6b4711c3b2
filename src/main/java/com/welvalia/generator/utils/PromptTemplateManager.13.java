package com.welvalia.generator.utils;

import com.welvalia.generator.model.NovelGenre;

/**
 * Static helpers that only append Chinese prompt text to a builder the caller supplies and owns.
 */
public class PromptTemplateManager {

    /**
     * 添加分类型的创作要求（供章节内容创建使用）
     */
    private static void appendGenreSpecificContentRequirements(StringBuilder prompt, NovelGenre genre,
                                                                int currentChapter, int totalChapters) {
        prompt.append("=== 创作严格要求 ===\n");

        // 基础要求
        prompt.append("【要求】\n");
        prompt.append("1. 章节长度：每章必须不少于1200字，建议2000-4000字\n");
        prompt.append("2. 剧情连贯：必须从前章自然过渡，不得跳跃或断裂\n");
        prompt.append("3. 大纲执行：严格按照【本章大纲指导】的每个要点展开，不得遗漏\n");
        prompt.append("4. 内容原创：严禁重复前文已写过的场景、对话或事件\n");
        prompt.append("5. 状态一致：角色位置、情绪、等级、装备等必须与前章衔接\n");
        prompt.append("6. 对话自然：人物对话要符合性格，避免生硬说教\n");
        prompt.append("7. 细节描写：注重环境、人物外貌、动作、心理的细腻刻画\n");
        prompt.append("8. 节奏把控：情节要有起伏，张弛有度，避免平铺直叙\n");
        prompt.append("9. 结尾设计：章节结尾要有悬念或钩子，吸引读者继续阅读\n");
        prompt.append("10. 语言规范：使用中文创作，文笔流畅优美\n\n");

        // 回忆场景创作指导（如果需要）
        appendMemorySceneContentGuidance(prompt, currentChapter, totalChapters, genre);

        // 分类型特定要求
        prompt.append("【类型特定要求】\n");
        // A null genre throws here, or earlier inside the memory guidance switch if that section
        // is included.
        switch (genre) {
            case XUANHUAN:
            case XIANXIA:
                prompt.append("• 战斗场面描写要精彩，力量层次要清晰\n");
                prompt.append("• 修炼过程要合理，境界突破要有铺垫\n");
                prompt.append("• 功法、神器等设定要解释清楚\n");
                prompt.append("• 体现爽文节奏：打脸/逆袭/机缘要自然\n");
                prompt.append("• 反派/配角要有深度，避免脸谱化\n");
                prompt.append("• 修炼等级变化要符合设定的力量体系\n");
                break;

            case YOUXI:
                prompt.append("• 游戏系统要完整，规则要清晰\n");
                prompt.append("• 技能/装备描写要详细\n");
                prompt.append("• 升级打怪要有节奏感\n");
                prompt.append("• 游戏与现实的平衡要把握\n");
                prompt.append("• 副本攻略要精彩\n");
                break;

            case DUSHI:
                prompt.append("• 都市场景要写实，符合现代社会规则\n");
                prompt.append("• 商战描写要专业，逻辑要严密\n");
                prompt.append("• 人物性格要立体，情感描写要细腻\n");
                prompt.append("• 特殊能力（如有）要低调合理\n");
                prompt.append("• 社交互动要真实，人际关系要复杂\n");
                break;

            case KEHUAN:
                prompt.append("• 科技描写要有想象力但要自洽\n");
                prompt.append("• 星际/机甲场面要宏大震撼\n");
                prompt.append("• 科学逻辑要基本合理\n");
                prompt.append("• 未来世界观要细致描绘\n");
                prompt.append("• 科技与人性的冲突要有深度\n");
                break;

            case LISHI:
                prompt.append("• 历史背景要考证，细节要真实\n");
                prompt.append("• 权谋描写要深入，政治博弈要精彩\n");
                prompt.append("• 人物要符合时代特征\n");
                prompt.append("• 架空改变要合理有据\n");
                prompt.append("• 历史氛围要浓厚\n");
                break;

            case JUNSHI:
                prompt.append("• 战术描写要专业，战争场面要震撼\n");
                prompt.append("• 军事术语要准确\n");
                prompt.append("• 兄弟情谊要真挚感人\n");
                prompt.append("• 热血阳刚的氛围要到位\n");
                prompt.append("• 作战过程要紧张刺激\n");
                break;

            case LINGYI:
                prompt.append("• 恐怖氛围要到位，但不过分血腥\n");
                prompt.append("• 注重心理恐怖，细思极恐\n");
                prompt.append("• 悬疑要合理，线索要巧妙\n");
                prompt.append("• 真相揭露要震撼\n");
                prompt.append("• 灵异元素要有独特创意\n");
                break;

            // Other genres still get the heading above but no items under it.
            default:
                break;
        }

        // 进度控制
        double progress = (double) currentChapter / totalChapters * 100;
        prompt.append("\n【进度控制】\n");
        prompt.append("当前是第 ").append(currentChapter).append(" 章，占总进度的 ")
              .append(String.format("%.1f%%", progress)).append("，请合理控制剧情推进速度、角色成长节奏。\n\n");

        // 禁止事项
        prompt.append("【优化如下】\n");
        prompt.append("• 禁止跳过大纲中的任何要点\n");
        prompt.append("• 禁止编造大纲之外的重大剧情转折\n");
        prompt.append("• 禁止角色行为与性格设定不符\n");
        prompt.append("• 禁止出现与前文矛盾的设定或情节\n");
        prompt.append("• 禁止使用含糊不清的表述，必须具体生动\n");
        prompt.append("• 禁止每10章使用相同的剧情模板和节奏套路\n");
        prompt.append("• 禁止回忆场景过长或与当前剧情无关联\n\n");
    }

    /**
     * 添加回忆场景创作指导（用于内容创作）
     */
    private static void appendMemorySceneContentGuidance(StringBuilder prompt, int currentChapter, 
                                                          int totalChapters, NovelGenre genre) {
        // When skipped, nothing is appended, not even the heading, so the text goes straight on to
        // the genre section.
        if (!shouldIncludeMemoryGuidanceForContent(currentChapter, totalChapters)) {
            return;
        }
        
        prompt.append("【回忆场景创作指导】（如大纲要求）\n");
        prompt.append("如果本章大纲包含回忆场景，请按以下方式创作：\n\n");
        
        prompt.append("1. 触发方式示例：\n");
        prompt.append("   - 看到某个熟悉的场景/物品触发往事\n");
        prompt.append("   - 听到某句话/某个名字引发回忆\n");
        prompt.append("   - 遭遇危机时想起过去类似的经历\n");
        prompt.append("   - 独处沉思时自然浮现往事\n");
        prompt.append("   - 梦境或幻境中重现记忆\n\n");
        
        prompt.append("2. 回忆内容创作要点：\n");
        prompt.append("   - 控制在200-400字，精炼聚焦\n");
        prompt.append("   - 包含具体的场景、对话、动作描写\n");
        prompt.append("   - 体现情感冲击：痛苦/愤怒/悔恨/感动等\n");
        
        // 根据题材添加具体指导
        switch (genre) {
            case XUANHUAN:
            case XIANXIA:
                prompt.append("   - 可包含：生死历练/师门背叛/亲人离世/修炼顿悟/屈辱经历等\n");
                break;
            case YOUXI:
                prompt.append("   - 可包含：游戏中的重大失败/公会解散/队友背叛/现实与游戏的冲突等\n");
                break;
            case DUSHI:
                prompt.append("   - 可包含：商业失败/情感背叛/家族变故/觉醒前的普通生活等\n");
                break;
            case KEHUAN:
                prompt.append("   - 可包含：星际灾难/亲人在实验中牺牲/文明毁灭见证/首次太空经历等\n");
                break;
            // Unlike the main list, history and military share one set of memory examples.
            case LISHI:
            case JUNSHI:
                prompt.append("   - 可包含：战友牺牲/战败耻辱/家国沦陷/兄弟反目/初次杀敌等\n");
                break;
            case LINGYI:
                prompt.append("   - 可包含：初次灵异经历/亲人被诅咒/真相发现瞬间/恐怖事件根源等\n");
                break;
            default:
                break;
        }
        
        prompt.append("\n3. 人物关系变化展现：\n");
        prompt.append("   - 明确说明关系变化的原因事件\n");
        prompt.append("   - 展现当时的情感冲突和心理变化\n");
        prompt.append("   - 如涉及阴谋/背叛，要有具体情节支撑\n\n");
        
        prompt.append("4. 高潮点设计：\n");
        prompt.append("   - 回忆中必须有一个情感或剧情高潮\n");
        prompt.append("   - 可以是：顿悟时刻/反杀逆转/绝望边缘的机遇/真相揭露等\n");
        prompt.append("   - 高潮要与当前剧情形成呼应或对比\n\n");
        
        prompt.append("5. 对当前剧情的影响：\n");
        prompt.append("   - 回忆结束后，主角心态/决策/行为应有变化\n");
        prompt.append("   - 可以是：坚定信念/改变策略/获得灵感/情感升华等\n");
        prompt.append("   - 必须通过后续情节体现回忆的作用，不能只是单纯插叙\n\n");
        
        prompt.append("6. 过渡技巧：\n");
        prompt.append("   - 进入回忆：用环境/感官变化标识（如\"眼前的场景渐渐模糊，往事涌上心头...\"）\n");
        prompt.append("   - 回忆时态：可用过去时或现在时重现，保持时态一致\n");
        prompt.append("   - 退出回忆：用外界刺激打断或自然结束（如\"一声轻响将他拉回现实...\"）\n\n");
        
        prompt.append("【重要提醒】\n");
        prompt.append("• 回忆不是凑字数工具，必须服务于人物塑造和剧情推进\n");
        prompt.append("• 同一批次章节中，回忆场景不超过2个\n");
        prompt.append("• 每个回忆场景必须内容不同、触发方式不同、情感基调不同\n\n");
    }

    /**
     * 判断是否需要包含回忆场景创作指导（用于内容创作）
     */
    private static boolean shouldIncludeMemoryGuidanceForContent(int currentChapter, int totalChapters) {
        // When totalChapters is zero this is Infinity, which the check below rejects, or NaN for
        // chapter 0. NaN fails both comparisons, so chapter 0 of 0 falls through to the digit test
        // and gets guidance.
        double progress = (double) currentChapter / totalChapters;
        
        // 前8%和最后5%不需要回忆
        if (progress < 0.08 || progress > 0.95) {
            return false;
        }
        // The same chapter and total always give the same answer, so regenerating a chapter keeps
        // its choice, and about four of the ten last digits pass. Example: chapter 10 of 100 gives
        // 370 + 1300 = 1670, last digit 0, so guidance is included. A negative or overflowed sum
        // leaves a negative remainder, which also passes.
        return (currentChapter * 37 + totalChapters * 13) % 10 < 4;
    }

}

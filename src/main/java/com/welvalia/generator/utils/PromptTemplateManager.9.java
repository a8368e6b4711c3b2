package com.welvalia.generator.utils;

import com.welvalia.generator.model.NovelGenre;

public class PromptTemplateManager {

    // Appends the tenth prompt section to the builder, with text chosen by novel genre;
    // genres without a section here append nothing.
    private static void append10thElementByGenre(StringBuilder sb, NovelGenre genre) {
        // A null genre throws NullPointerException here, because a switch on an enum reads its
        // ordinal before matching any case, so callers must pass a genre.
        switch (genre) {
            case KEHUAN:
                sb.append("【10. 科技等级与装备系统】\n");
                sb.append("• 科技装备的获取或升级（机甲/星舰/武器等）\n");
                sb.append("• 科技等级的进步\n");
                // Each section ends with a blank line so that whatever is appended next starts a
                // separate block.
                sb.append("• 科学知识或技能的提升\n\n");
                break;

            case DUSHI:
                sb.append("【10. 社会地位与资源积累】\n");
                sb.append("• 主角在社会/商业领域的地位变化\n");
                sb.append("• 资源积累（财富/人脉/信息/能力）\n");
                sb.append("• 社会关系网络的发展\n\n");
                break;

            // These three genres fall through to share one section, so changing its text changes
            // all three prompts.
            case XUANHUAN:
            case XIANXIA:
            case YOUXI:
                sb.append("【10. 修炼等级与力量体系】\n");
                sb.append("• 主角和重要角色的当前修炼等级\n");
                sb.append("• 本章是否有等级提升或境界突破（必须符合等级提升原则）\n");
                sb.append("• 修炼过程中的感悟和突破契机\n");
                sb.append("• 修炼资源的获取和运用\n");
                sb.append("• 力量体系的展现（功法/神器/血脉/天赋等）\n\n");
                break;

            case LISHI:
                sb.append("【10. 权力地位与势力发展】\n");
                sb.append("• 主角在政治/军事体系中的地位变化\n");
                sb.append("• 势力的扩张或整合\n");
                sb.append("• 权谋布局的推进\n\n");
                break;

            case JUNSHI:
                sb.append("【10. 军衔等级与战力提升】\n");
                sb.append("• 军衔或职务的变化\n");
                sb.append("• 个人战斗能力或指挥能力的提升\n");
                sb.append("• 军队实力的发展\n\n");
                break;

            case LINGYI:
                sb.append("【10. 灵异能力与真相揭示】\n");
                sb.append("• 灵异能力的觉醒或强化\n");
                sb.append("• 对灵异现象的认知深化\n");
                sb.append("• 真相线索的收集\n\n");
                break;

            default:
                break;
        }
    }
}

/*
 * Handles a choice from an AI-tools dialog in the text editor by building a Chinese prompt around
 * the editor's current text and sending it through the editor's generation client. The mode fixed
 * at construction picks the branch: mode 0 maps the choice index to one of eight outline-rewrite
 * actions, and any other mode maps it to an expansion target length. Both branches refuse empty
 * text with a toast. Otherwise they mark the editor content as changed and disable the AI tools
 * button before sending. Each branch pairs its own stream-text callback with its own generation
 * callback wrapper.
 */
package app.ui;

import app.ai.AiClient;
import app.ai.GenerationCallbackA;
import app.ai.GenerationCallbackB;
import app.ui2.DialogUtils;
import com.welvalia.generator.TextEditorActivity;

public final class TextActionListener implements DialogUtils.ChoiceCallback {
    // 0: optimize the outline, anything else: expand the text to a chosen length
    public final int mode;
    public final TextEditorActivity editor;

    public TextActionListener(TextEditorActivity editor, int i) {
        this.mode = i;
        this.editor = editor;
    }

    @Override // app.ui2.DialogUtils.ChoiceCallback
    public final void onChoice(int i) {
        switch (this.mode) {
            case 0:
                int i2 = TextEditorActivity.EDITOR_CONSTANT;
                editor.getClass();
                // Array order defines which dialog position triggers which action; reordering it
                // silently changes the meaning of every choice.
                String[] strArr = {"expand_outline", "enhance_coherence", "enrich_character", "optimize_dialogue", "optimize_structure", "check_conflict", "add_twist", "add_details"};
                String str = strArr[i];
                // Surrounding whitespace is stripped, so text made only of spaces or newlines
                // counts as empty and nothing is sent.
                String trim = editor.contentEditText.getText().toString().trim();
                if (trim.isEmpty()) {
                    editor.showToast("文本内容为空，无法优化");
                    return;
                }
                // These editor changes come only after the empty check, so a refused request
                // leaves the button enabled and the content flag untouched.
                editor.contentChanged = true;
                editor.aiToolsButton.setEnabled(false);
                editor.showToast("正在优化大纲，请稍候...");
                AiClient aiClient = editor.generationClient;
                StreamTextCallbackB outlineStreamTextCallback = new StreamTextCallbackB(editor);
                aiClient.getClass();
                StringBuilder sb = new StringBuilder();
                // length counts UTF-16 code units, so each common Chinese character counts as one.
                // The casts truncate: for 200 characters the growth range is 300–400 and the
                // keep-length range is 160–240.
                int length = trim.length();
                int i3 = (int) (length * 1.5d);
                int i4 = (int) (length * 2.0d);
                int i5 = (int) (length * 0.8d);
                int i6 = (int) (length * 1.2d);
                sb.append("你是一位专业的小说大纲设计师，擅长优化故事结构和情节。\n\n");
                str.getClass();
                // 65535 is the largest char value and matches no case below, so an unrecognized
                // key leaves out the word-count and task sections while the original text and
                // output rules are still appended.
                char c = 65535;
                // Keys are mapped to their own index here, independent of the strArr order, so
                // editing either list means checking the other.
                switch (str) {
                    case "optimize_structure":
                        c = 0;
                        break;
                    case "expand_outline":
                        c = 1;
                        break;
                    case "enrich_character":
                        c = 2;
                        break;
                    case "add_twist":
                        c = 3;
                        break;
                    case "add_details":
                        c = 4;
                        break;
                    case "check_conflict":
                        c = 5;
                        break;
                    case "enhance_coherence":
                        c = 6;
                        break;
                    case "optimize_dialogue":
                        c = 7;
                        break;
                }
                // Structure, conflict and coherence requests (cases 0, 5 and 6) ask to keep
                // roughly the original length using i5–i6; the other five ask for growth using
                // i3–i4.
                switch (c) {
                    case 0:
                        androidx.activity.Helpers.append(sb, "=== 【重要】字数要求 ===\n", "原文字数：", length, " 字\n");
                        androidx.activity.Helpers.append(sb, "目标字数：", i5, " ~ ", i6);
                        androidx.activity.Helpers.append(sb, " 字\n", "⚠️ 保持原文长度基本不变！\n\n", "=== 任务要求 ===\n", "请优化以下大纲的结构设计，要求：\n");
                        androidx.activity.Helpers.append(sb, "1. 打破机械化和套路化结构\n", "2. 调整叙事节奏和情节分布\n", "3. 优化高潮和转折点的安排\n");
                        sb.append("4. 使结构更加独特和吸引人\n");
                        break;
                    case 1:
                        androidx.activity.Helpers.append(sb, "=== 【重要】字数要求 ===\n", "原文字数：", length, " 字\n");
                        androidx.activity.Helpers.append(sb, "目标字数：", i3, " ~ ", i4);
                        androidx.activity.Helpers.append(sb, " 字\n", "⚠️ 必须严格控制在此字数范围内！\n\n", "=== 任务要求 ===\n", "请扩展以下大纲内容，要求：\n");
                        androidx.activity.Helpers.append(sb, "1. 将简要要点扩展成详细情节描述\n", "2. 添加更多情节细节和发展过程\n", "3. 丰富场景和事件描述\n");
                        sb.append("4. 使大纲更加完整和可操作\n");
                        break;
                    case 2:
                        androidx.activity.Helpers.append(sb, "=== 【重要】字数要求 ===\n", "原文字数：", length, " 字\n");
                        androidx.activity.Helpers.append(sb, "目标字数：", i3, " ~ ", i4);
                        androidx.activity.Helpers.append(sb, " 字\n", "⚠️ 必须严格控制在此字数范围内！\n\n", "=== 任务要求 ===\n", "请丰富以下大纲中的人物刻画，要求：\n");
                        androidx.activity.Helpers.append(sb, "1. 深化人物性格特点和动机\n", "2. 添加人物成长和变化轨迹\n", "3. 丰富人物关系和互动\n");
                        sb.append("4. 使人物形象更加立体饱满\n");
                        break;
                    case 3:
                        androidx.activity.Helpers.append(sb, "=== 【重要】字数要求 ===\n", "原文字数：", length, " 字\n");
                        androidx.activity.Helpers.append(sb, "目标字数：", i3, " ~ ", i4);
                        androidx.activity.Helpers.append(sb, " 字\n", "⚠️ 必须严格控制在此字数范围内！\n\n", "=== 任务要求 ===\n", "请为以下大纲添加转折和意外，要求：\n");
                        androidx.activity.Helpers.append(sb, "1. 设置合理的情节转折点\n", "2. 添加出人意料的发展\n", "3. 增加故事的戏剧性和吸引力\n");
                        sb.append("4. 保持转折的合理性和可信度\n");
                        break;
                    case 4:
                        androidx.activity.Helpers.append(sb, "=== 【重要】字数要求 ===\n", "原文字数：", length, " 字\n");
                        androidx.activity.Helpers.append(sb, "目标字数：", i3, " ~ ", i4);
                        androidx.activity.Helpers.append(sb, " 字\n", "⚠️ 必须严格控制在此字数范围内！\n\n", "=== 任务要求 ===\n", "请为以下大纲添加更多细节，要求：\n");
                        androidx.activity.Helpers.append(sb, "1. 添加场景、氛围等环境细节\n", "2. 丰富人物情感和心理描述\n", "3. 增加具体的动作和事件细节\n");
                        sb.append("4. 使大纲更加生动具体\n");
                        break;
                    case 5:
                        androidx.activity.Helpers.append(sb, "=== 【重要】字数要求 ===\n", "原文字数：", length, " 字\n");
                        androidx.activity.Helpers.append(sb, "目标字数：", i5, " ~ ", i6);
                        androidx.activity.Helpers.append(sb, " 字\n", "⚠️ 保持原文长度基本不变！\n\n", "=== 任务要求 ===\n", "请检查以下大纲的情节冲突，要求：\n");
                        androidx.activity.Helpers.append(sb, "1. 查找情节矛盾和不合理之处\n", "2. 修正逻辑问题和时间线错误\n", "3. 确保情节发展的合理性\n");
                        sb.append("4. 使大纲更加严谨可信\n");
                        break;
                    case 6:
                        androidx.activity.Helpers.append(sb, "=== 【重要】字数要求 ===\n", "原文字数：", length, " 字\n");
                        androidx.activity.Helpers.append(sb, "目标字数：", i5, " ~ ", i6);
                        androidx.activity.Helpers.append(sb, " 字\n", "⚠️ 保持原文长度基本不变！\n\n", "=== 任务要求 ===\n", "请增强以下大纲的连贯性，要求：\n");
                        androidx.activity.Helpers.append(sb, "1. 改善情节之间的衔接\n", "2. 添加必要的过渡和铺垫\n", "3. 使故事发展更加流畅自然\n");
                        sb.append("4. 消除情节跳跃和生硬转折\n");
                        break;
                    case 7:
                        androidx.activity.Helpers.append(sb, "=== 【重要】字数要求 ===\n", "原文字数：", length, " 字\n");
                        androidx.activity.Helpers.append(sb, "目标字数：", i3, " ~ ", i4);
                        androidx.activity.Helpers.append(sb, " 字\n", "⚠️ 必须严格控制在此字数范围内！\n\n", "=== 任务要求 ===\n", "请优化以下大纲中的对话设计，要求：\n");
                        androidx.activity.Helpers.append(sb, "1. 设计更细腻真实的人物对话\n", "2. 让对话符合人物性格和处境\n", "3. 通过对话推动情节和展现人物\n");
                        sb.append("4. 增加对话的层次和深度\n");
                        break;
                }
                // The original outline sits after the task section and before the output rules,
                // the same layout the expansion branch uses.
                androidx.activity.Helpers.append(sb, "\n=== 原始大纲 ===\n", trim, "\n\n", "=== 输出要求 ===\n");
                sb.append("1. 直接输出优化后的完整大纲文本\n");
                sb.append("2. 不要添加任何说明、标注或字数统计\n");
                sb.append("3. 严格控制在目标字数范围内\n\n");
                sb.append("请开始优化：\n");
                String sb2 = sb.toString();
                // The outline branch pairs StreamTextCallbackB with GenerationCallbackB, a
                // different pair from the expansion branch, so the two kinds of result reach
                // different handlers.
                GenerationCallbackB streamCallback = new GenerationCallbackB(outlineStreamTextCallback);
                aiClient.openlistedAiInternalClient.generate(sb2, streamCallback);
                return;
            default:
                int i7 = TextEditorActivity.EDITOR_CONSTANT;
                editor.getClass();
                // Choice positions 0–3 map to target lengths of 1000, 1500, 2000 and 2500
                // characters.
                int[] iArr = {1000, 1500, 2000, 2500};
                int i8 = iArr[i];
                String trim2 = editor.contentEditText.getText().toString().trim();
                if (trim2.isEmpty()) {
                    editor.showToast("文本内容为空，无法扩写");
                    return;
                }
                editor.contentChanged = true;
                editor.aiToolsButton.setEnabled(false);
                editor.showToast("正在扩写到 " + i8 + " 字，请稍候...");
                AiClient aiClient2 = editor.generationClient;
                StreamTextCallback streamTextCallback = new StreamTextCallback(editor);
                aiClient2.getClass();
                StringBuilder sb3 = new StringBuilder();
                // The original length is only reported in the prompt. The range comes from the
                // chosen target, not from the current text, so a text already longer than the
                // target is still sent with that range.
                int length2 = trim2.length();
                // The allowed range is ±10 percent of the target, truncated: 2000 gives 1800–2200
                // and 1000 gives 900–1100.
                int i9 = (int) (i8 * 0.9d);
                int i10 = (int) (i8 * 1.1d);
                sb3.append("你是一位专业的小说写作助手，擅长精确控制字数的文本扩写。\n\n");
                sb3.append("=== 【重要】字数要求 ===\n");
                sb3.append("原文字数：");
                sb3.append(length2);
                androidx.activity.Helpers.append(sb3, " 字\n", "目标字数：", i8, " 字\n");
                androidx.activity.Helpers.append(sb3, "允许范围：", i9, " ~ ", i10);
                androidx.activity.Helpers.append(sb3, " 字\n", "⚠️ 必须严格控制在此字数范围内，这是硬性要求！\n\n", "=== 扩写技巧 ===\n", "1. 保持原文的核心内容和主旨不变\n");
                androidx.activity.Helpers.append(sb3, "2. 增加细节描写（环境、人物神态、心理活动）\n", "3. 扩展情节发展，增加合理的过渡和铺垫\n", "4. 丰富对话内容和人物互动\n", "5. 保持文风一致，语言流畅自然\n");
                androidx.activity.Helpers.append(sb3, "6. 扩写时注意控制篇幅，接近目标字数时开始收尾\n\n", "=== 原始文本 ===\n", trim2, "\n\n");
                // The range is repeated in the output rules, so the limits appear both before and
                // after the original text.
                androidx.activity.Helpers.append(sb3, "=== 输出要求 ===\n", "1. 直接输出扩写后的完整文本\n", "2. 不要添加任何说明、标注或字数统计\n", "3. 输出字数必须在 ");
                sb3.append(i9);
                sb3.append(" ~ ");
                sb3.append(i10);
                sb3.append(" 字之间\n\n");
                sb3.append("请开始扩写（严格控制在目标字数范围内）：\n");
                String sb4 = sb3.toString();
                GenerationCallbackA generationCallback = new GenerationCallbackA(streamTextCallback);
                // This goes through the same openlistedAiInternalClient as the outline branch;
                // only the prompt and the callback wrapper differ.
                aiClient2.openlistedAiInternalClient.generate(sb4, generationCallback);
                return;
        }
    }
}

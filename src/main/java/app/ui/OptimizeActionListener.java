/*
 * Turns a choice made in a dialog into an AI rewrite request for the editor's text. The mode given
 * at construction picks the menu: 0 rewrites world-setting text, and any other value rewrites
 * story body text. onChoice maps the chosen index to an option key, reads and trims the editor
 * text, and builds a prompt. The prompt holds the original length, a target length range, a task
 * block for that key, the text itself and output rules. It sends the prompt through the editor's
 * generation client with a streaming callback that receives the result, while the first body-text
 * entry opens a second word-count dialog instead.
 */
package app.ui;

import app.ai.AiClient;
import app.ai.GenerationCallbackA;
import app.ai.GenerationCallbackB;
import app.ui2.DialogUtils;
import com.welvalia.generator.TextEditorActivity;

/**
 * Acts as the callback of a choice dialog, so its only entry point is onChoice, which runs once
 * per selection.
 */
public final class OptimizeActionListener
implements DialogUtils.ChoiceCallback {

    /**
     * 0 selects the setting-text menu and prompts; every other value falls to the default branch
     * for body text.
     */
    private final int mode;
    /**
     * Supplies the text to rewrite, the toast display, the AI tools button, the content-changed
     * flag and the generation client used for the request.
     */
    private final TextEditorActivity editor;

    /**
     * The argument order is editor then mode, unlike the field order, so callers pass the activity
     * first.
     */
    public OptimizeActionListener(TextEditorActivity editor, int mode) {
        this.mode = mode;
        this.editor = editor;
    }

    /**
     * Dispatches on the mode field; which is the selected row index, and it must be a valid index
     * into the option array of that mode, or the array lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public final void onChoice(int which) {
        // This reads the mode field: the local String named mode declared below is not in scope
        // yet here, and it shadows the field only inside case 0 after its declaration.
        switch (mode){
            case 0:
                int EDITOR_CONSTANT = TextEditorActivity.EDITOR_CONSTANT;
                // Row order here must match the labels of the dialog that produced which, since
                // the index is used directly; every key below has a matching case in the prompt
                // switch.
                String[] optimizeOptions = {
                    "expand_setting",
                    "add_details",
                    "check_logic",
                    "remove_duplicate",
                    "professional_polish",
                    "related_supplement",
                    "enrich_background",
                    "optimize_structure"
                };
                // From here on, mode is this option key, not the int field, so the inner switch
                // matches strings.
                String mode = optimizeOptions[which];

                // Trimming removes leading and trailing whitespace, so text made only of spaces or
                // newlines counts as empty and is rejected below.
                String currentText = editor.contentEditText.getText().toString().trim();
                // On empty text only a toast is shown; no flag changes, the button stays enabled
                // and no request is sent.
                if (currentText.isEmpty()) {
                    editor.showToast("文本内容为空，无法优化");
                } else {
                    // The flag and the disabled button are set before the request is sent; nothing
                    // in this class re-enables the button, so that is left to whatever handles the
                    // result.
                    editor.contentChanged = true;
                    editor.aiToolsButton.setEnabled(false);
                    editor.showToast("正在优化设定，请稍候...");
                    AiClient aiClient = editor.generationClient;
                    // Created per request and wrapped below in GenerationCallbackB, which the
                    // client is given for setting text.
                    StreamTextCallbackA streamCallback = new StreamTextCallbackA(editor);
                    StringBuilder promptBuilder = new StringBuilder();
                    // Length is the UTF-16 char count of the trimmed text, so each Chinese
                    // character counts as one and a character outside the BMP counts as two.
                    int currentLength = currentText.length();
                    int originalLength = currentLength;
                    // Target ranges: expanding modes 1.5x-2x, length-keeping modes 0.8x-1.2x
                    int md = (int) ((double) originalLength * 1.5D);
                    // The int casts truncate toward zero, for example a length of 333 gives md 499
                    // (499.5), mt 666, mx 266 (266.4) and my 399, while a length of 100 gives 150
                    // to 200 and 80 to 120.
                    int mt = (int) ((double) originalLength * 2.0D);
                    int mx = (int) ((double) originalLength * 0.8D);
                    int my = (int) ((double) originalLength * 1.2D);

                    // The prompt has a fixed layout: role line, length header, then the
                    // key-specific target line and task block, then the original text and output
                    // rules; the length header always comes first so the target line follows it.
                    promptBuilder.append("你是一位专业的小说世界观设计师，擅长优化和完善设定内容。\n\n");
                    promptBuilder.append("=== 【重要】字数要求 ===\n");
                    promptBuilder.append("原文字数：").append(currentLength).append(" 字\n");
                    // Four keys (add_details, expand_setting, related_supplement,
                    // enrich_background) use the md to mt expanding range; the other four use the
                    // mx to my range that keeps length.
                    switch (mode){
                        case "add_details" :
                            promptBuilder.append("目标字数：").append(md).append(" ~ ").append(mt).append(" 字\n");
                            promptBuilder.append("⚠️ 必须严格控制在此字数范围内！\n\n");
                            promptBuilder.append("=== 任务要求 ===\n");
                            promptBuilder.append("请为以下设定添加更多细节，要求：\n");
                            promptBuilder.append("1. 添加具体的细节和独特元素\n");
                            promptBuilder.append("2. 丰富设定的特色和亮点\n");
                            promptBuilder.append("3. 使设定更加立体和真实\n");
                            promptBuilder.append("4. 增加可读性和吸引力\n");
                            break;
                        case "expand_setting":
                            promptBuilder.append("目标字数：").append(md).append(" ~ ").append(mt).append(" 字\n");
                            promptBuilder.append("⚠️ 必须严格控制在此字数范围内！\n\n");
                            promptBuilder.append("=== 任务要求 ===\n");
                            promptBuilder.append("请扩充以下设定内容，要求：\n");
                            promptBuilder.append("1. 将简单想法扩展成完整丰富的设定\n");
                            promptBuilder.append("2. 添加更多层次和深度\n");
                            promptBuilder.append("3. 使设定更加完善和系统化\n");
                            promptBuilder.append("4. 保持设定的内部一致性\n");
                            break;
                        case "optimize_structure":
                            promptBuilder.append("目标字数：").append(mx).append(" ~ ").append(my).append(" 字\n");
                            promptBuilder.append("⚠️ 保持原文长度基本不变！\n\n");
                            promptBuilder.append("=== 任务要求 ===\n");
                            promptBuilder.append("请优化以下设定的呈现结构，要求：\n");
                            promptBuilder.append("1. 重新组织内容的呈现顺序\n");
                            promptBuilder.append("2. 优化段落结构和层次\n");
                            promptBuilder.append("3. 使设定更易读易理解\n");
                            promptBuilder.append("4. 提升整体的阅读体验\n");
                            break;
                        case "professional_polish" :
                            promptBuilder.append("目标字数：").append(mx).append(" ~ ").append(my).append(" 字\n");
                            promptBuilder.append("⚠️ 保持原文长度基本不变！\n\n");
                            promptBuilder.append("=== 任务要求 ===\n");
                            promptBuilder.append("请对以下设定进行专业润色，要求：\n");
                            promptBuilder.append("1. 让描述更加清晰专业\n");
                            promptBuilder.append("2. 优化表达方式和用词\n");
                            promptBuilder.append("3. 提升设定的整体质量\n");
                            promptBuilder.append("4. 使设定更具专业性和说服力\n");
                            break;
                        case "remove_duplicate":
                            promptBuilder.append("目标字数：").append(mx).append(" ~ ").append(my).append(" 字\n");
                            promptBuilder.append("⚠️ 保持原文长度基本不变！\n\n");
                            promptBuilder.append("=== 任务要求 ===\n");
                            promptBuilder.append("请去除以下设定中的重复内容，要求：\n");
                            promptBuilder.append("1. 检测并消除重复描述\n");
                            promptBuilder.append("2. 增加内容的多样性和丰富度\n");
                            promptBuilder.append("3. 用不同角度和表达方式呈现内容\n");
                            promptBuilder.append("4. 保持设定的完整性\n");
                            break;
                        case "related_supplement":
                            promptBuilder.append("目标字数：").append(md).append(" ~ ").append(mt).append(" 字\n");
                            promptBuilder.append("⚠️ 必须严格控制在此字数范围内！\n\n");
                            promptBuilder.append("=== 任务要求 ===\n");
                            promptBuilder.append("请为以下设定生成相关补充内容，要求：\n");
                            promptBuilder.append("1. 基于现有设定生成关联内容\n");
                            promptBuilder.append("2. 补充相关的背景信息\n");
                            promptBuilder.append("3. 扩展设定的广度和深度\n");
                            promptBuilder.append("4. 保持与原设定的一致性\n");
                            break;
                        case "check_logic":
                            promptBuilder.append("目标字数：").append(mx).append(" ~ ").append(my).append(" 字\n");
                            promptBuilder.append("⚠️ 保持原文长度基本不变！\n\n");
                            promptBuilder.append("=== 任务要求 ===\n");
                            promptBuilder.append("请检查并优化以下设定的逻辑性，要求：\n");
                            promptBuilder.append("1. 检查设定的合理性和一致性\n");
                            promptBuilder.append("2. 修正逻辑矛盾和不合理之处\n");
                            promptBuilder.append("3. 确保设定内部逻辑自洽\n");
                            promptBuilder.append("4. 使设定更加严谨可信\n");
                            break;
                        case "enrich_background" :
                            promptBuilder.append("目标字数：").append(md).append(" ~ ").append(mt).append(" 字\n");
                            promptBuilder.append("⚠️ 必须严格控制在此字数范围内！\n\n");
                            promptBuilder.append("=== 任务要求 ===\n");
                            promptBuilder.append("请为以下设定丰富背景信息，要求：\n");
                            promptBuilder.append("1. 添加历史文化背景\n");
                            promptBuilder.append("2. 扩展世界观的深度\n");
                            promptBuilder.append("3. 增加设定的厚重感\n");
                            promptBuilder.append("4. 使设定更有底蕴和说服力\n");
                            break;
                    }

                    // The original text goes after the task block, so the task block must be
                    // appended first.
                    promptBuilder.append("\n=== 原始设定 ===\n").append(currentText).append("\n\n");
                    // These output rules are the same for every key in this menu and end the
                    // prompt before the closing instruction.
                    promptBuilder.append("=== 输出要求 ===\n");
                    promptBuilder.append("1. 直接输出优化后的完整设定文本\n");
                    promptBuilder.append("2. 不要添加任何说明、标注或字数统计\n");
                    promptBuilder.append("3. 严格控制在目标字数范围内\n\n");

                    promptBuilder.append("请开始优化：\n");
                    // The prompt is built fully before the call; the client receives one string
                    // and no other state from this listener.
                    String finalPrompt = promptBuilder.toString();
                    // The call is made through the api member of the editor's client, and the
                    // result arrives through the wrapped stream callback, not as a return value.
                    aiClient.api.generate(finalPrompt, new GenerationCallbackB(streamCallback));
                }
                // Return ends both branches, so no case falls through into the other menu.
                return;
            default:
                int editorConstantB = TextEditorActivity.EDITOR_CONSTANT;
                // Row 0 of the body-text menu is handled separately by the word-count dialog
                // below, so the lookup in this branch only ever uses indices 1 to 9.
                if (which != 0) {
                    // Index 0 (expand_text) is not reached through which in this branch, because
                    // which is never 0 here.
                    String[] optimizeOptionsB = {
                        "expand_text",
                        "deepen_character",
                        "refine_dialogue",
                        "enhance_scene",
                        "deepen_emotion",
                        "polish_writing",
                        "enhance_conflict",
                        "optimize_pace",
                        "add_details",
                        "continue_plot"
                    };
                    String modeB = optimizeOptionsB[which];
                    // Same empty-text rule as the setting branch: whitespace-only text produces
                    // only a toast.
                    String currentTextB = editor.contentEditText.getText().toString().trim();
                    if (currentTextB.isEmpty()) {
                        editor.showToast("文本内容为空，无法优化");
                    } else {
                        // Marks the content changed and disables the AI tools button before
                        // sending, as in the setting branch.
                        editor.contentChanged = true;
                        editor.aiToolsButton.setEnabled(false);
                        editor.showToast("正在优化内容，请稍候...");
                        AiClient aiClientB = editor.generationClient;
                        // Body text uses StreamTextCallbackC, unlike the StreamTextCallbackA used
                        // for setting text.
                        StreamTextCallbackC streamCallbackC = new StreamTextCallbackC(editor);
                        StringBuilder promptBuilderB = new StringBuilder();
                        int currentLengthB = currentTextB.length();
                        int originalLengthB = currentLengthB;
                        // Target ranges: expanding modes 1.5x-2x, length-keeping modes 0.8x-1.2x, continuation +500..+1000
                        int minExpand = (int) ((double) originalLengthB * 1.5D);
                        int maxExpand = (int) ((double) originalLengthB * 2.0D);
                        int minKeep = (int) ((double) originalLengthB * 0.8D);
                        int maxKeep = (int) ((double) originalLengthB * 1.2D);
                        // Continuation is an absolute margin, not a ratio: a length of 100 gives a
                        // target of 600 to 1100, and a length of 2000 gives 2500 to 3000.
                        int minContinue = originalLengthB + 500;
                        int maxContinue = originalLengthB + 1000;
                        promptBuilderB.append("你是一位专业的小说作家，擅长优化正文内容。\n\n");
                        promptBuilderB.append("=== 【重要】字数要求 ===\n");
                        promptBuilderB.append("原文字数：").append(currentLengthB).append(" 字\n");

                        // polish_writing and optimize_pace use the minKeep to maxKeep range,
                        // continue_plot uses the continuation range, and every other key uses
                        // minExpand to maxExpand.
                        switch (modeB){
                            case "add_details" :
                                promptBuilderB.append("目标字数：").append(minExpand).append(" ~ ").append(maxExpand).append(" 字\n");
                                promptBuilderB.append("⚠️ 必须严格控制在此字数范围内！\n\n");
                                promptBuilderB.append("=== 任务要求 ===\n");

                                promptBuilderB.append("请为以下内容补充细节，要求：\n");
                                promptBuilderB.append("1. 添加合理真实的细节描写\n");
                                promptBuilderB.append("2. 丰富场景、人物、动作等细节\n");
                                promptBuilderB.append("3. 使内容更加具体生动\n");
                                promptBuilderB.append("4. 增强画面感和代入感\n");
                                break;
                            case "deepen_emotion" :
                                promptBuilderB.append("目标字数：").append(minExpand).append(" ~ ").append(maxExpand).append(" 字\n");
                                promptBuilderB.append("⚠️ 必须严格控制在此字数范围内！\n\n");
                                promptBuilderB.append("=== 任务要求 ===\n");
                                promptBuilderB.append("请深化以下内容的情感表达，要求：\n");
                                promptBuilderB.append("1. 深入刻画人物的内心活动\n");
                                promptBuilderB.append("2. 增强情感的表现力和感染力\n");
                                promptBuilderB.append("3. 通过细节展现情感变化\n");
                                promptBuilderB.append("4. 使情感描写更加真实动人\n");
                                break;
                            // Unlike the other keys, the warning line here states a fixed 500 to
                            // 1000 addition, which agrees with the computed target line only
                            // because minContinue and maxContinue add those same margins.
                            case "continue_plot":
                                promptBuilderB.append("目标字数：").append(minContinue).append(" ~ ").append(maxContinue).append(" 字\n");
                                promptBuilderB.append("⚠️ 在原文基础上续写500~1000字！\n\n");
                                promptBuilderB.append("=== 任务要求 ===\n");
                                promptBuilderB.append("请帮助推进以下内容的情节发展，要求：\n");
                                promptBuilderB.append("1. 基于现有内容继续写下去\n");
                                promptBuilderB.append("2. 保持情节的连贯性和合理性\n");
                                promptBuilderB.append("3. 推动剧情向前发展\n");
                                promptBuilderB.append("4. 保持人物性格和文风一致\n");
                                break;
                            case "refine_dialogue" :
                                promptBuilderB.append("目标字数：").append(minExpand).append(" ~ ").append(maxExpand).append(" 字\n");
                                promptBuilderB.append("⚠️ 必须严格控制在此字数范围内！\n\n");
                                promptBuilderB.append("=== 任务要求 ===\n");
                                promptBuilderB.append("请优化以下内容的对话部分，要求：\n");
                                promptBuilderB.append("1. 让对话更加真实自然\n");
                                promptBuilderB.append("2. 增加对话的层次和潜台词\n");
                                promptBuilderB.append("3. 通过对话展现人物性格\n");
                                promptBuilderB.append("4. 优化对话节奏和表现力\n");
                                break;
                            case "expand_text" :
                                promptBuilderB.append("目标字数：").append(minExpand).append(" ~ ").append(maxExpand).append(" 字\n");
                                promptBuilderB.append("⚠️ 必须严格控制在此字数范围内！\n\n");
                                promptBuilderB.append("=== 任务要求 ===\n");

                                promptBuilderB.append("请扩写以下正文内容，要求：\n");
                                promptBuilderB.append("1. 将简短内容扩充成完整段落\n");
                                promptBuilderB.append("2. 保持原有情节和人物不变\n");
                                promptBuilderB.append("3. 添加细节描写和过渡\n");
                                promptBuilderB.append("4. 使内容更加丰富饱满\n");
                                break;
                            case "enhance_scene" :
                                promptBuilderB.append("目标字数：").append(minExpand).append(" ~ ").append(maxExpand).append(" 字\n");
                                promptBuilderB.append("⚠️ 必须严格控制在此字数范围内！\n\n");
                                promptBuilderB.append("=== 任务要求 ===\n");
                                promptBuilderB.append("请增强以下内容的场景描写，要求：\n");
                                promptBuilderB.append("1. 丰富环境和氛围的描写\n");
                                promptBuilderB.append("2. 添加视觉、听觉等感官细节\n");
                                promptBuilderB.append("3. 使场景更加立体生动\n");
                                promptBuilderB.append("4. 营造符合情节的氛围感\n");
                                break;
                            case "polish_writing" :
                                promptBuilderB.append("目标字数：").append(minKeep).append(" ~ ").append(maxKeep).append(" 字\n");
                                promptBuilderB.append("⚠️ 保持原文长度基本不变！\n\n");
                                promptBuilderB.append("=== 任务要求 ===\n");

                                promptBuilderB.append("请润色以下内容的文笔，要求：\n");
                                promptBuilderB.append("1. 优化语言表达和用词\n");
                                promptBuilderB.append("2. 提升文字的美感和质感\n");
                                promptBuilderB.append("3. 消除重复和冗余表达\n");
                                promptBuilderB.append("4. 使整体文字质量更高\n");
                                break;
                            case "enhance_conflict" :
                                promptBuilderB.append("目标字数：").append(minExpand).append(" ~ ").append(maxExpand).append(" 字\n");
                                promptBuilderB.append("⚠️ 必须严格控制在此字数范围内！\n\n");
                                promptBuilderB.append("=== 任务要求 ===\n");
                                promptBuilderB.append("请增强以下内容的冲突张力，要求：\n");
                                promptBuilderB.append("1. 强化情节的冲突和对抗\n");
                                promptBuilderB.append("2. 增加戏剧性和紧张感\n");
                                promptBuilderB.append("3. 设置更多矛盾和转折\n");
                                promptBuilderB.append("4. 提升内容的吸引力\n");
                                break;
                            case "optimize_pace" :
                                promptBuilderB.append("目标字数：").append(minKeep).append(" ~ ").append(maxKeep).append(" 字\n");
                                promptBuilderB.append("⚠️ 保持原文长度基本不变！\n\n");
                                promptBuilderB.append("=== 任务要求 ===\n");
                                promptBuilderB.append("请优化以下内容的叙事节奏，要求：\n");
                                promptBuilderB.append("1. 调整叙述的快慢节奏\n");
                                promptBuilderB.append("2. 该快则快，该慢则慢\n");
                                promptBuilderB.append("3. 优化段落长短和节奏变化\n");
                                promptBuilderB.append("4. 使阅读体验更加流畅\n");
                                break;
                            case "deepen_character" :
                                promptBuilderB.append("目标字数：").append(minExpand).append(" ~ ").append(maxExpand).append(" 字\n");
                                promptBuilderB.append("⚠️ 必须严格控制在此字数范围内！\n\n");
                                promptBuilderB.append("=== 任务要求 ===\n");
                                promptBuilderB.append("请深化以下内容的人物刻画，要求：\n");
                                promptBuilderB.append("1. 丰富人物的心理活动描写\n");
                                promptBuilderB.append("2. 增加人物动作和神态细节\n");
                                promptBuilderB.append("3. 展现人物性格和情感变化\n");
                                promptBuilderB.append("4. 使人物形象更加立体真实\n");
                                break;
                        }
                        // The body branch labels this section differently from the setting branch,
                        // but it sits in the same position after the task block.
                        promptBuilderB.append("\n=== 原始内容 ===\n").append(currentTextB).append("\n\n");
                        promptBuilderB.append("=== 输出要求 ===\n");
                        promptBuilderB.append("1. 直接输出优化后的完整正文内容\n");
                        promptBuilderB.append("2. 不要添加任何说明、标注或字数统计\n");
                        promptBuilderB.append("3. 严格控制在目标字数范围内\n\n");
                        promptBuilderB.append("请开始优化：\n");

                        String finalPromptB = promptBuilderB.toString();
                        // The client reference is copied to a second local before the call; both
                        // names refer to the same editor client.
                        AiClient finalAiClientB = aiClientB;
                        // Body text uses GenerationCallbackA around StreamTextCallbackC, not the
                        // GenerationCallbackB used for setting text.
                        GenerationCallbackA resultCallbackB = new GenerationCallbackA(streamCallbackC);
                        // As in the setting branch, the result is delivered through the callback
                        // chain and this method returns right after the call.
                        finalAiClientB.api.generate(finalPromptB, resultCallbackB);
                    }
                } else {
                    // Row 0 opens a second choice dialog with four word-count labels; its
                    // selection is handled by TextActionListener with mode 1, not by this
                    // listener.
                    DialogUtils.showChoiceDialog(editor, "📝 扩写文本", "请选择目标字数：", new String[]{"1000字", "1500字", "2000字", "2500字"}, new TextActionListener(editor, 1));
                }
                // Returns after either the request is sent, the toast is shown, or the word-count
                // dialog is opened.
                return;
        }
    }
}

/*
 * Opens the editor's AI tools on a tap. It first refuses with a toast when contentChanged is set,
 * when the generation service is not ready, or when the trimmed text is empty. Otherwise it opens
 * a choice dialog whose title, options and listener depend on fileType. "章节大纲" gets eight options
 * handled by TextActionListener, and "基础设定" gets eight handled by OptimizeActionListener with 0.
 * Every other type, null included, gets ten chapter-content options handled by
 * OptimizeActionListener with 1.
 */
package app.ui;

import android.view.View;

import app.ui2.DialogUtils;

import com.welvalia.generator.TextEditorActivity;

public final class TextEditorAiClickListener implements View.OnClickListener {
    public final TextEditorActivity activity;

    public TextEditorAiClickListener(TextEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        String message;

        // The contentChanged check comes first, so its processing message wins over the
        // service-readiness message; both only set message, which is shown once at the end.
        if (activity.contentChanged) {
            message = "AI 正在处理中，请稍候...";
        } else if (!activity.serviceBound || activity.generationService == null) {
            message = "AI 服务未就绪，请稍候重试";
        } else {
            // Only whitespace counts as empty, because the text is trimmed; the trimmed input is
            // used here only for that check.
            String input = activity.contentEditText.getText().toString().trim();
            if (input.isEmpty()) {
                // The empty-input toast is shown directly, and the return below then skips the
                // final toast.
                activity.showToast("请先输入一些文本内容");
            } else if (activity.fileType == null
                    || (!activity.fileType.equals("章节大纲") && !activity.fileType.equals("基础设定"))) {
                // Any file that is neither an outline nor a base setting is treated as chapter content
                DialogUtils.showChoiceDialog(activity,
                        "🤖 章节内容 AI 工具",
                        "请选择要使用的功能：",
                        new String[]{
                                "📝 扩写文本 - 扩充到指定字数",
                                "👤 深化人物 - 丰富心理动作神态",
                                "💬 细腻对话 - 真实有层次的对话",
                                "🎨 场景描写 - 增强环境氛围细节",
                                "❤️ 情感深化 - 深入刻画内心活动",
                                "✨ 润色文笔 - 改善语言表达质量",
                                "⚔️ 增加冲突 - 强化情节戏剧张力",
                                "⏱️ 节奏优化 - 调整叙事快慢节奏",
                                "🔍 补充细节 - 添加真实合理细节",
                                "🎬 情节推进 - 帮助继续推动剧情"
                        },
                        new OptimizeActionListener(activity, 1));
            } else if (activity.fileType.equals("章节大纲")) {
                // Outline tools go to TextActionListener. The chapter and base-setting menus share
                // OptimizeActionListener, with arguments 1 and 0.
                DialogUtils.showChoiceDialog(activity,
                        "🤖 章节大纲 AI 工具",
                        "请选择要使用的功能：",
                        new String[]{
                                "📖 扩展大纲 - 把要点扩展成详细情节",
                                "🔗 增强连贯 - 改善情节衔接",
                                "👤 丰富人物 - 深化人物刻画和性格",
                                "💬 优化对话 - 设计细腻的人物对话",
                                "🎨 优化结构 - 打破机械化调整节奏",
                                "🔍 检查冲突 - 查找情节矛盾",
                                "⚡ 补充转折 - 添加转折点和意外",
                                "✨ 增加细节 - 添加场景情感细节"
                        },
                        new TextActionListener(activity, 0));
            } else if (activity.fileType.equals("基础设定")) {
                // Reached only when fileType equals "基础设定"; null and every other value were taken
                // by the first branch and "章节大纲" by the second, so this test always holds when it
                // is evaluated.
                DialogUtils.showChoiceDialog(activity,
                        "🤖 基础设定 AI 工具",
                        "请选择要使用的功能：",
                        new String[]{
                                "📝 扩充设定 - 扩展成完整丰富的设定",
                                "✨ 增加细节 - 添加具体细节和独特元素",
                                "🔍 检查逻辑 - 检查合理性和一致性",
                                "🎯 去重优化 - 消除重复增加多样性",
                                "💎 专业润色 - 让描述更清晰专业",
                                "🔗 关联补充 - 生成相关补充内容",
                                "📚 丰富背景 - 添加历史文化背景",
                                "🏗️ 优化结构 - 重组内容呈现结构"
                        },
                        new OptimizeActionListener(activity, 0));
            }
            // Every path into this block ends here, so the trailing toast is shown only for the
            // two readiness failures, the only branches that assign message.
            return;
        }

        activity.showToast(message);
    }
}

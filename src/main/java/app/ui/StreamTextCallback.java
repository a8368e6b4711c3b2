package app.ui;

import android.widget.Toast;

import app.ai.AiClient;

import com.welvalia.generator.TextEditorActivity;

/** 流式输出回调实现 */
public final class StreamTextCallback implements AiClient.TextStreamCallback {
    public final TextEditorActivity activity;
    public final StringBuilder buffer;

    public StreamTextCallback(TextEditorActivity activity) {
        this.activity = activity;
        this.buffer = new StringBuilder();
    }

    @Override
    public void onChunk(String chunk) {
        // The buffer keeps every chunk so far, and the whole text is rewritten into the editor
        // each time.
        buffer.append(chunk);
        activity.runOnUiThread(() -> {
            // 更新编辑框
            activity.contentEdit.setText(buffer.toString());
            // Moves the cursor to the end so the newest text stays in view.
            activity.contentEdit.setSelection(activity.contentEdit.length());
        });
    }

    @Override
    public void onSuccess(String fullContent) {
        activity.runOnUiThread(() -> {
            // The count is the character length of the final content, not of the buffer.
            int resultLength = fullContent.length();
            Toast.makeText(activity, "生成完成！约 " + resultLength + " 字", Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onError(String error) {
        activity.runOnUiThread(() -> Toast.makeText(activity, error, Toast.LENGTH_SHORT).show());
    }
}

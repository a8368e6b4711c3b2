/*
 * Collects streamed AI text: each chunk is appended to a buffer that keeps growing for the
 * callback's lifetime, and a UI-thread task with code 15 and this callback is posted per chunk,
 * while completion and errors post their own coded tasks with the full text or the error message.
 */
package app.ui;

import app.ai.AiClient;
import app.task.DispatchRunnable;
import app.tasks2.TaskRunnable;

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
        buffer.append(chunk);
        activity.runOnUiThread(new androidx.activity.UiAction(15, this));
    }

    @Override
    public void onSuccess(String fullContent) {
        activity.runOnUiThread(new TaskRunnable(this, 10, fullContent));
    }

    @Override
    public void onError(String error) {
        activity.runOnUiThread(new DispatchRunnable(this, 11, error));
    }
}

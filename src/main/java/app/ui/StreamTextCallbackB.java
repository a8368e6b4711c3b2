/*
 * Collects streamed AI text for TextEditorActivity. Each chunk is appended to buffer on the
 * calling thread, and runOnUiThread queues a UiAction2 per chunk, a UiAction on success and a
 * TaskRunnable on error. Each carries this callback and a fixed integer argument, and the error
 * also carries its message.
 */
package app.ui;

import app.ai.AiClient.TextStreamCallback;
import app.tasks2.TaskRunnable;

import com.welvalia.generator.TextEditorActivity;

public final class StreamTextCallbackB implements TextStreamCallback {
    public final TextEditorActivity activity;
    public final StringBuilder buffer;

    public StreamTextCallbackB(TextEditorActivity activity) {
        this.activity = activity;
        this.buffer = new StringBuilder();
    }

    @Override
    public final void onChunk(String token) {
        // The chunk is added to buffer before the UI action is queued, so the action can read it
        // from this callback.
        this.buffer.append(token);
        activity.runOnUiThread(new androidx.activity.UiAction2(11, this));
    }

    @Override
    public final void onSuccess(String fullText) {
        // The fullText argument is dropped; the UI action gets only this callback and its
        // accumulated buffer.
        activity.runOnUiThread(new androidx.activity.UiAction(13, this));
    }

    @Override
    public final void onError(String error) {
        // Errors go through TaskRunnable rather than the UiAction types, with the message passed
        // directly.
        activity.runOnUiThread(new TaskRunnable(this, 9, error));
    }
}

/*
 * Collects streamed AI text for TextEditorActivity. Each token is appended to buffer on the
 * calling thread, and UI work is queued through runOnUiThread. A UiAction2 is queued per chunk, a
 * UiAction on success and a DispatchRunnable with the message on error, each with a fixed integer
 * argument and this callback.
 */
package app.ui;

import app.ai.AiClient.TextStreamCallback;
import app.task.DispatchRunnable;

import com.welvalia.generator.TextEditorActivity;

public final class StreamTextCallbackC implements TextStreamCallback {
    public final TextEditorActivity activity;
    public final StringBuilder buffer;

    public StreamTextCallbackC(TextEditorActivity activity) {
        this.activity = activity;
        this.buffer = new StringBuilder();
    }

    @Override
    public final void onChunk(String token) {
        // Appending first keeps buffer ahead of, or equal to, what each queued UI action is given
        // to show.
        this.buffer.append(token);
        activity.runOnUiThread(new androidx.activity.UiAction2(12, this));
    }

    @Override
    public final void onSuccess(String fullText) {
        // fullText is ignored; the success action works from this callback, which holds the
        // buffered text.
        activity.runOnUiThread(new androidx.activity.UiAction(14, this));
    }

    @Override
    public final void onError(String error) {
        // The error string is handed to the runnable, since nothing error-related is stored on
        // this callback.
        activity.runOnUiThread(new DispatchRunnable(this, 10, error));
    }
}

/*
 * Passes outline generation events to a MainActivity.OutputTarget. Streamed tokens build up in the
 * activity's output buffer, and the trimmed final text goes to showOutline with the record's
 * title. Failures are posted to the UI thread through DispatchRunnable.
 */
package app.ui2;

import app.task.DispatchRunnable;

import com.welvalia.generator.MainActivity;

/**
 * 大纲生成回调
 */
public final class OutlineCallback implements TitleGenerator.TitleCallback {
    public final ChapterRecord request;
    public final MainActivity.OutputTarget listener;

    /**
     * index is not stored.
     */
    public OutlineCallback(int index, ChapterRecord request, MainActivity.OutputTarget listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void onProgress(String tokenDelta) {
        MainActivity.OutputTarget target = listener;
        // The whole buffer is shown, not just tokenDelta, so the view always holds all the text
        // streamed so far. This runs on whichever thread calls onProgress.
        target.activity.outputBuffer.append(tokenDelta);
        target.activity.showOutput(target.activity.outputBuffer.toString());
    }

    @Override
    public void onSuccess(String response) {
        // A null response is shown as an empty outline instead of failing.
        String cleanedResponse = response != null ? response.trim() : "";
        listener.showOutline(cleanedResponse, request.title);
    }

    @Override
    public void onRetry(String errorMessage) {
        String message = androidx.activity.Helpers.concat("大纲生成失败: ", errorMessage);
        MainActivity.OutputTarget target = listener;
        target.activity.runOnUiThread(new DispatchRunnable(target, 3, message));
    }
}

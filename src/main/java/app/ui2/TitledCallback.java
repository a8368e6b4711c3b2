/*
 * Passes generation events to the task's OutputTarget. Streamed tokens build up in the activity
 * buffer and are shown in full, and the trimmed final text goes to showOutline under this
 * callback's title. Errors are posted to the UI thread.
 */
package app.ui2;

import app.task.DispatchRunnable;

import com.welvalia.generator.MainActivity;

/**
 * 带标题的生成回调
 */
public final class TitledCallback implements TitleGenerator.TitleCallback {
    public final GenerationTask task;
    public final String title;

    /**
     * task.listener is the OutputTarget every callback here reports to.
     */
    public TitledCallback(GenerationTask task, String title) {
        this.task = task;
        this.title = title;
    }

    @Override
    public void onProgress(String tokenDelta) {
        MainActivity.OutputTarget listener = task.listener;
        listener.activity.outputBuffer.append(tokenDelta);
        listener.activity.showOutput(listener.activity.outputBuffer.toString());
    }

    @Override
    public void onSuccess(String response) {
        // A null response is shown as an empty outline instead of failing.
        String cleanedResponse = response != null ? response.trim() : "";
        task.listener.showOutline(cleanedResponse, title);
    }

    @Override
    public void onRetry(String errorMessage) {
        String message = androidx.activity.Helpers.concat("大纲生成失败: ", errorMessage);
        MainActivity.OutputTarget listener = task.listener;
        // Unlike onProgress, this goes through runOnUiThread, so the update runs on the main
        // thread whichever thread reports the error.
        listener.activity.runOnUiThread(new DispatchRunnable(listener, 3, message));
    }
}

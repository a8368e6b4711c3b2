/*
 * Decides from an error's text whether a failed request should be retried. If so, it posts a
 * ReportTask on the main looper after a delay that doubles with each attempt; otherwise it reports
 * failure through the callback at once.
 */
package app.ui2;

import android.os.Handler;
import android.os.Looper;

import app.generator.callback.ReportTask;

/**
 * Retry scheduler with exponential backoff.
 */
public final class RetryScheduler {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface RetryCallback {
        void onRetry(int attempt);
        void onFailure(String error);
    }

    /**
     * Schedules a retry with exponential backoff if the error is retryable.
     *
     * @param attempt    current attempt number
     * @param callback   callback to invoke on retry or failure
     * @param error      error message
     */
    public void scheduleRetry(int attempt, RetryCallback callback, String error) {
        // Matching is a case-insensitive substring search. An error is retryable if it contains
        // one of the listed network, 5xx or 429 markers, or if it contains none of "http 4",
        // "400", "401", "403" or "404". Null or empty text is never retryable.
        boolean canRetry = error != null && !error.isEmpty() && (
            error.toLowerCase().contains("connection abort") ||
            error.toLowerCase().contains("connection reset") ||
            error.toLowerCase().contains("connection timeout") ||
            error.toLowerCase().contains("socket timeout") ||
            error.toLowerCase().contains("read timeout") ||
            error.toLowerCase().contains("connect timeout") ||
            error.toLowerCase().contains("failed to connect") ||
            error.toLowerCase().contains("connection refused") ||
            error.toLowerCase().contains("network unreachable") ||
            error.toLowerCase().contains("broken pipe") ||
            error.toLowerCase().contains("eof") ||
            error.toLowerCase().contains("http 5") ||
            error.toLowerCase().contains("500") ||
            error.toLowerCase().contains("502") ||
            error.toLowerCase().contains("503") ||
            error.toLowerCase().contains("504") ||
            error.toLowerCase().contains("429") ||
            error.toLowerCase().contains("too many requests") ||
            (!error.toLowerCase().contains("http 4") && !error.toLowerCase().contains("400") && !error.toLowerCase().contains("401") && !error.toLowerCase().contains("403") && !error.toLowerCase().contains("404"))
        );

        if (!canRetry) {
            callback.onFailure(error);
            return;
        }

        // Attempt 3 and above fail immediately, so only attempts below 3 get a delayed task.
        if (attempt >= 3) {
            callback.onFailure(error);
            return;
        }

        // The delay doubles per attempt starting at 2 s: attempt 1 waits 2000 ms and attempt 2
        // waits 4000 ms, while attempt 0 would wait 1000 ms.
        long delay = (long) (2000 * Math.pow(2, attempt - 1));
        mainHandler.postDelayed(new ReportTask(this, attempt, callback, error), delay);
    }

}

package app.generator.callback;

import com.welvalia.generator.api.ApiClient;
import com.welvalia.generator.model.AiUsageReport;
import com.welvalia.generator.service.NovelGenerationService;

import app.ui2.RetryScheduler;
import app.ui2.UserPrefs;

/**
 * Runnable with two modes, chosen by which constructor built it and recorded in field. Mode 0
 * posts an AiUsageReport. Mode 1 steps a retry count for a RetryScheduler.RetryCallback.
 */
public final class ReportTask implements Runnable {
    public final Object owner;
    public final Object payload;
    public final int attempt;
    public final Object extra;
    public final int field;

    /**
     * Sets field to 0. The attempt number is passed on to GenerationCallback, which ignores it.
     */
    public ReportTask(NovelGenerationService service, AiUsageReport report, int attempt, UserPrefs prefs) {
        this.field = 0;
        this.owner = service;
        this.payload = report;
        this.attempt = attempt;
        this.extra = prefs;
    }

    /**
     * Sets field to 1. The payload is the RetryCallback, and the message is the failure text to
     * report once retries run out.
     */
    public ReportTask(RetryScheduler scheduler, int attempt, RetryScheduler.RetryCallback callback, String message) {
        this.field = 1;
        this.owner = scheduler;
        this.attempt = attempt;
        this.payload = callback;
        this.extra = message;
    }

    @Override
    public final void run() {
        switch (field) {
            case 0: {
                NovelGenerationService service = (NovelGenerationService) owner;
                AiUsageReport report = (AiUsageReport) payload;
                UserPrefs prefs = (UserPrefs) extra;
                try {
                    // Exceptions thrown while getting the client, building the JSON or starting
                    // the post are caught here, so run never throws in this mode.
                    ApiClient.getInstance(service).post("/api/v1/ai/report", report.toJson(), new GenerationCallback(service, attempt, prefs));
                } catch (Exception e) {
                    e.getMessage();
                }
                return;
            }
            default: {
                RetryScheduler.RetryCallback callback = (RetryScheduler.RetryCallback) payload;
                String message = (String) extra;
                // For example, attempt 2 gives next 3, so onRetry(3) is called. Attempt 3 gives
                // next 4, so onFailure is called with the message, or with a fixed default text
                // when the message is null.
                int next = attempt + 1;
                // Give up after the third retry
                if (next > 3) {
                    callback.onFailure(message == null ? "\u8d85\u8fc7\u6700\u5927\u91cd\u8bd5\u6b21\u6570" : message);
                } else {
                    callback.onRetry(next);
                }
                return;
            }
        }
    }
}

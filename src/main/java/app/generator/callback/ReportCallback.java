package app.generator.callback;

import com.welvalia.generator.service.NovelGenerationService;

import java.io.IOException;

import n5.x_2;

/**
 * Response callback that ignores the body of a successful reply.
 */
public final class ReportCallback implements n5.e_2 {
    public final NovelGenerationService service;

    public ReportCallback(NovelGenerationService service) {
        this.service = service;
    }

    @Override
    public final void b(r5.e_2 call, x_2 response) {
        // The response is closed even though its body is never read.
        response.close();
    }

    @Override
    public final void c(r5.e_2 call, IOException e) {
        e.getMessage();
        // Failures are not passed on or retried.
        if (service.dataStore != null) {
            e.getMessage();
        } }
}

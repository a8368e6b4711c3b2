/*
 * Fire-and-forget callback for a request: a response is closed without being read. A failure only
 * reads the exception message and does not change the service.
 */
package app.generator.callback;

import com.welvalia.generator.service.NovelGenerationService;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class ReportCallback implements Callback {
    public final NovelGenerationService service;

    public ReportCallback(NovelGenerationService service) {
        this.service = service;
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        response.close();
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        e.getMessage();
        if (service.dataStore != null) {
            e.getMessage();
        } }
}

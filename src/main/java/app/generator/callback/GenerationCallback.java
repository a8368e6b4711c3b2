package app.generator.callback;

import com.welvalia.generator.service.NovelGenerationService;

import java.io.IOException;

import app.ui2.UserPrefs;

import n5.x_2;

import y3.o_2;

/**
 * AI 上报请求回调
 */
public final class GenerationCallback implements n5.e_2 {
    public final NovelGenerationService service;
    public final UserPrefs prefs;

    /**
     * The int argument is not stored. Only the service and prefs are kept.
     */
    public GenerationCallback(NovelGenerationService serviceA, int i, UserPrefs userPrefsA) {
        service = serviceA;
        prefs = userPrefsA;
    }

    @Override
    public final void b(r5.e_2 call, x_2 response) {
        try {
            if (response.s()) {
                String body = response.g.u();
                o_2 json = (o_2) service.requestFactory.b(body);
                // An error is only handled when success is false and an error key is present. A
                // true success does nothing.
                if (!json.h("success").a() && json.i("error")) {
                    String error = json.h("error").d();
                    NovelGenerationService.handleHttpError(service, error, prefs);
                }
            } else if (response.d == 403 || response.d == 429) {
                String errMsg = "HTTP " + response.d;
                NovelGenerationService.handleHttpError(service, errMsg, prefs);
            }
        } catch (Exception e) {
            e.getMessage();
        } }

    @Override
    public final void c(r5.e_2 call, IOException e) {
        // Network failures never reach handleHttpError.
        e.getMessage();
        if (service.dataStore != null) {
            e.getMessage();
        } }
}

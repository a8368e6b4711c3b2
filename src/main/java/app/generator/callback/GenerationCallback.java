/*
 * Handles the HTTP response to a usage report post. A failure is passed to
 * NovelGenerationService.checkQuotaError together with the stored UserPrefs in two cases: a
 * successful HTTP response whose JSON body carries success false and an error, or an HTTP status
 * of 403 or 429.
 */
package app.generator.callback;

import com.welvalia.generator.service.NovelGenerationService;

import java.io.IOException;

import app.ui2.UserPrefs;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * AI 上报请求回调
 */
public final class GenerationCallback implements Callback {
    public final NovelGenerationService service;
    public final UserPrefs prefs;

    /**
     * The int argument is accepted but not stored, so this callback cannot tell which attempt it
     * belongs to.
     */
    public GenerationCallback(NovelGenerationService serviceA, int i, UserPrefs userPrefsA) {
        service = serviceA;
        prefs = userPrefsA;
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        try {
            if (response.isSuccessful()) {
                String body = response.body().string();
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                // Both conditions are needed, so a body with success false but no error key
                // triggers nothing. A missing success key or a body that is not a JSON object
                // throws, and the catch below handles it.
                if (!json.get("success").getAsBoolean() && json.has("error")) {
                    String error = json.get("error").getAsString();
                    NovelGenerationService.checkQuotaError(service, error, prefs);
                }
            } else if (response.code() == 403 || response.code() == 429) {
                // For example, a 429 reply is passed on as the text "HTTP 429".
                String errMsg = "HTTP " + response.code();
                NovelGenerationService.checkQuotaError(service, errMsg, prefs);
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            // Runs on every path, including a parse exception, so the response is always closed.
            response.close();
        } }

    @Override
    public final void onFailure(Call call, IOException e) {
        // Network failures never reach checkQuotaError.
        e.getMessage();
        if (service.dataStore != null) {
            e.getMessage();
        } }
}

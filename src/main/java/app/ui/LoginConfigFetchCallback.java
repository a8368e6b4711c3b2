/*
 * Parses and stores the same server configuration as the main screen's callback, for
 * LoginActivity. On a successful reply the two URLs, ten flags and daily quota are read from one
 * JSON object and written through UserPrefs.saveAppConfig. Unlike the main screen's callback,
 * nothing is posted to the UI afterwards. Errors of any kind are swallowed, so settings saved
 * earlier stay in effect.
 */
package app.ui;

import app.ui2.UserPrefs;

import com.welvalia.generator.LoginActivity;

import java.io.IOException;

import org.json.JSONObject;

public final class LoginConfigFetchCallback implements okhttp3.Callback {
    public final LoginActivity activity;

    public LoginConfigFetchCallback(LoginActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs on OkHttp's background thread; it touches only preferences, so no handler post is
     * needed.
     */
    @Override
    public final void onResponse(okhttp3.Call call, okhttp3.Response response) {
        try {
            if (response.isSuccessful()) {
                okhttp3.ResponseBody body = response.body();
                // A bodiless success returns without saving, but finally still closes the
                // response.
                if (body == null) return;
                String bodyStr = body.string();
                // A malformed body throws JSONException, caught below, so no partial config is
                // saved.
                JSONObject json = new JSONObject(bodyStr);
                String userAgreementUrl = json.optString("user_agreement_url");
                String privacyPolicyUrl = json.optString("privacy_policy_url");
                // Flags default to true when missing, so an empty object {} saves every feature as
                // enabled, with a quota of 10000.
                boolean aiApiEnabled = json.optBoolean("ai_api_enabled", true);
                boolean userRegistrationEnabled = json.optBoolean("user_registration_enabled", true);
                boolean smsServiceEnabled = json.optBoolean("sms_service_enabled", true);
                boolean paymentServiceEnabled = json.optBoolean("payment_service_enabled", true);
                boolean paymentEnabled = json.optBoolean("payment_enabled", true);
                boolean appUpdateCheckEnabled = json.optBoolean("app_update_check_enabled", true);
                boolean deviceCheckEnabled = json.optBoolean("device_check_enabled", true);
                boolean deviceBlockEnabled = json.optBoolean("device_block_enabled", true);
                boolean usageLimitEnabled = json.optBoolean("usage_limit_enabled", true);
                int dailyQuota = json.optInt("daily_quota", 10000);
                UserPrefs userPrefs = UserPrefs.getInstance(activity);
                userPrefs.saveAppConfig(
                        userAgreementUrl,
                        privacyPolicyUrl,
                        aiApiEnabled,
                        userRegistrationEnabled,
                        smsServiceEnabled,
                        paymentServiceEnabled,
                        paymentEnabled,
                        appUpdateCheckEnabled,
                        deviceCheckEnabled,
                        deviceBlockEnabled,
                        usageLimitEnabled,
                        dailyQuota
                );
            }
        } catch (Exception e) {
            // Parse and storage failures are ignored; the screen keeps working with whatever
            // config was stored before.
            e.getMessage();
        } finally {
            // Closing in finally frees the connection on every exit path.
            response.close();
        }
    }

    /**
     * Network failures are ignored, leaving stored config unchanged.
     */
    @Override
    public final void onFailure(okhttp3.Call call, IOException e) {
        e.getMessage();
    }
}

/*
 * Stores the session, cached user info JSON, device hash, quota error and app configuration flags
 * in one private SharedPreferences file, reached through a lazily created singleton. Readers parse
 * the cached user info on each call and fall back to defaults (false, 0 or null) when it is
 * missing or malformed. Writes mostly use apply, which returns before the data reaches disk;
 * setUserInfo uses commit instead.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserPrefs {
    private static final String PREF_NAME = "novel_ai_user_prefs";

    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_USER_AGREEMENT_URL = "user_agreement_url";
    private static final String KEY_PRIVACY_POLICY_URL = "privacy_policy_url";
    private static final String KEY_AI_API_ENABLED = "ai_api_enabled";
    private static final String KEY_USER_REGISTRATION_ENABLED = "user_registration_enabled";
    private static final String KEY_SMS_SERVICE_ENABLED = "sms_service_enabled";
    private static final String KEY_PAYMENT_SERVICE_ENABLED = "payment_service_enabled";
    private static final String KEY_PAYMENT_ENABLED = "payment_enabled";
    private static final String KEY_APP_UPDATE_CHECK_ENABLED = "app_update_check_enabled";
    private static final String KEY_DEVICE_CHECK_ENABLED = "device_check_enabled";
    private static final String KEY_DEVICE_BLOCK_ENABLED = "device_block_enabled_switch";
    private static final String KEY_USAGE_LIMIT_ENABLED = "usage_limit_enabled";
    private static final String KEY_DAILY_QUOTA = "daily_quota";
    private static final String KEY_USER_DAILY_QUOTA = "user_daily_quota";
    private static final String KEY_DEVICE_HASH = "device_hash";
    private static final String KEY_QUOTA_ERROR_STATUS = "ai_quota_status";
    private static final String KEY_QUOTA_ERROR_CODE = "quota_error_code";
    private static final String KEY_QUOTA_ERROR_TIME = "quota_error_time";

    private static final String KEY_LAST_SELECTED_NOVEL = "last_selected_novel";

    /**
     * Created on the first getInstance call; later calls ignore their context argument and return
     * this same object.
     */
    public static UserPrefs instance;
    public SharedPreferences prefs;
    public Context appContext;

    public UserPrefs(Context context) {
        // Keeping the application context means the singleton does not hold on to whichever
        // Activity first asked for it.
        this.appContext = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * This is synchronized so that two threads calling it at once cannot create two instances.
     */
    public static synchronized UserPrefs getInstance(Context context) {
        if(instance == null) {
            instance = new UserPrefs(context);
        }
        return instance;
    }

    public String getAuthToken() {
        return prefs.getString(KEY_AUTH_TOKEN, null);
    }

    public long getUserId() {
        // -1 is returned when no id is stored, and isLoggedIn treats that value as signed out.
        return prefs.getLong(KEY_USER_ID, -1L);
    }

    public boolean isLoggedIn() {
        String token = getAuthToken();
        String phone = prefs.getString(KEY_PHONE, null);
        long userId = getUserId();

        // All three values must be present: a saved token with no phone, or a stored id of -1,
        // still counts as signed out.
        return token != null && !token.isEmpty() && phone != null && !phone.isEmpty() && userId != -1L;
    }

    public JSONObject getUserInfo() {
        String jsonStr = prefs.getString(KEY_USER_INFO, null);
        if (jsonStr != null) {
            try {
                return new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.getMessage();
            }
        }
        return null;
    }

    public boolean isMember() {
        JSONObject userInfo = getUserInfo();
        if (userInfo != null) {
            try {
                // Two layouts are accepted: fields nested under data, or fields flat at the top
                // level. When data exists, the top-level fields are not consulted.
                if (userInfo.has("data")) {
                    JSONObject dataObj = userInfo.getJSONObject("data");
                    if (dataObj.has("isMember")) {
                        boolean isMember = dataObj.getBoolean("isMember");
                        // Expiry only matters for members: with isMember true and isMemberExpired
                        // true the result is false, and a flat object gets no expiry check.
                        if (isMember && dataObj.has("isMemberExpired")) {
                            return !dataObj.getBoolean("isMemberExpired");
                        }
                        return isMember;
                    }
                } else if (userInfo.has("isMember")) {
                    return userInfo.getBoolean("isMember");
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }
        return false;
    }

    public int getTodayWordCount() {
        JSONObject userInfo = getUserInfo();
        if (userInfo != null) {
            try {
                // Uses the same nested-or-flat lookup as isMember; a missing field or a
                // non-numeric value yields 0.
                if (userInfo.has("data")) {
                    JSONObject dataObj = userInfo.getJSONObject("data");
                    if (dataObj.has("todayWordCount")) {
                        return dataObj.getInt("todayWordCount");
                    }
                } else if (userInfo.has("todayWordCount")) {
                    return userInfo.getInt("todayWordCount");
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }
        return 0;
    }

    public String getDeviceHash() {
        String hash = prefs.getString(KEY_DEVICE_HASH, null);
        // An empty stored hash is recomputed just like a missing one.
        if (hash == null || hash.isEmpty()) {
            try {
                hash = DeviceId.deviceId(appContext);
                // Only a non-empty result is cached, so a failed lookup is retried on the next
                // call; the caller may still receive null or an empty string.
                if (hash != null && !hash.isEmpty()) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(KEY_DEVICE_HASH, hash);
                    editor.apply();
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return hash;
    }

    public boolean isPaymentEnabled() {
        // Defaults to true until saveAppConfig has stored a value.
        return prefs.getBoolean(KEY_PAYMENT_ENABLED, true);
    }

    public int getDailyQuota() {
        int userQuota = prefs.getInt(KEY_USER_DAILY_QUOTA, 0);
        // A positive per-user quota overrides the app-wide one: user 200 with app 5000 returns
        // 200; user 0 or unset with app 5000 returns 5000; if neither is stored, the result is
        // 10000.
        if (userQuota > 0) {
            return userQuota;
        }
        return prefs.getInt(KEY_DAILY_QUOTA, 10000);
    }

    public void setUserInfo(JSONObject userInfo) {
        // Null is ignored, which leaves the previously cached info in place.
        if (userInfo != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_USER_INFO, userInfo.toString());
            // commit blocks until the write reaches disk, unlike the apply calls elsewhere in this
            // class.
            editor.commit();
        }
    }

    public void clearSession() {
        // Only the four session keys are removed; the device hash, app config, quota error and
        // last selected novel survive a sign-out.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_AUTH_TOKEN);
        editor.remove(KEY_USER_ID);
        editor.remove(KEY_PHONE);
        editor.remove(KEY_USER_INFO);
        editor.apply();
    }

    public void saveQuotaError(int status, int code) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_QUOTA_ERROR_STATUS, status);
        editor.putInt(KEY_QUOTA_ERROR_CODE, code);
        // Stores wall-clock milliseconds since the epoch, so the entry records when the error was
        // saved.
        editor.putLong(KEY_QUOTA_ERROR_TIME, System.currentTimeMillis());
        editor.apply();
    }

    public void setLastSelectedNovel(String novelId) {
        // Null clears the stored id instead of storing a null string.
        if (novelId == null) {
            prefs.edit().remove(KEY_LAST_SELECTED_NOVEL).apply();
        } else {
            prefs.edit().putString(KEY_LAST_SELECTED_NOVEL, novelId).apply();
        }
    }

    public void saveAppConfig(String userAgreementUrl, String privacyPolicyUrl,
                              boolean aiApiEnabled, boolean userRegistrationEnabled,
                              boolean smsServiceEnabled, boolean paymentServiceEnabled,
                              boolean paymentEnabled, boolean appUpdateCheckEnabled,
                              boolean deviceCheckEnabled, boolean deviceBlockEnabled,
                              boolean usageLimitEnabled, int dailyQuota) {
        SharedPreferences.Editor editor = prefs.edit();

        // A null or empty URL keeps whatever URL was saved before, while every flag and the quota
        // below are always overwritten.
        if (userAgreementUrl != null && !userAgreementUrl.isEmpty()) {
            editor.putString(KEY_USER_AGREEMENT_URL, userAgreementUrl);
        }
        if (privacyPolicyUrl != null && !privacyPolicyUrl.isEmpty()) {
            editor.putString(KEY_PRIVACY_POLICY_URL, privacyPolicyUrl);
        }
        editor.putBoolean(KEY_AI_API_ENABLED, aiApiEnabled);
        editor.putBoolean(KEY_USER_REGISTRATION_ENABLED, userRegistrationEnabled);
        editor.putBoolean(KEY_SMS_SERVICE_ENABLED, smsServiceEnabled);
        editor.putBoolean(KEY_PAYMENT_SERVICE_ENABLED, paymentServiceEnabled);
        editor.putBoolean(KEY_PAYMENT_ENABLED, paymentEnabled);
        editor.putBoolean(KEY_APP_UPDATE_CHECK_ENABLED, appUpdateCheckEnabled);
        editor.putBoolean(KEY_DEVICE_CHECK_ENABLED, deviceCheckEnabled);
        editor.putBoolean(KEY_DEVICE_BLOCK_ENABLED, deviceBlockEnabled);
        editor.putBoolean(KEY_USAGE_LIMIT_ENABLED, usageLimitEnabled);
        // This is the app-wide quota that getDailyQuota falls back on when no positive per-user
        // quota is stored.
        editor.putInt(KEY_DAILY_QUOTA, dailyQuota);

        // All values go into one editor, so they are applied together as a single batch.
        editor.apply();
    }
}

/*
 * Persists the signed-in user's session, cached profile JSON, AI quota state, device hash and
 * block flag, local Ollama endpoint, and a speed table of model endpoints in one private
 * SharedPreferences file. A single instance bound to the application context reads each value
 * straight from preferences on every call, so nothing is cached in fields. Writes go through
 * apply, which updates the in-memory preferences at once and saves to disk in the background. The
 * clear methods differ in which keys they drop, so choose by what must survive, such as the phone
 * number or the Ollama settings.
 */
package com.welvalia.generator.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
    private static final String TAG = "UserManager";
    private static final String PREFS_NAME = "novel_ai_user_prefs";
    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_AI_QUOTA_STATUS = "ai_quota_status";
    private static final String KEY_QUOTA_ERROR_CODE = "quota_error_code";
    private static final String KEY_QUOTA_ERROR_TIME = "quota_error_time";
    private static final String KEY_DEVICE_HASH = "device_hash";
    private static final String KEY_DEVICE_BLOCKED = "device_blocked";
    private static final String KEY_OLLAMA_URL = "ollama_url";
    private static final String KEY_OLLAMA_MODEL = "ollama_model";


    private static final String KEY_LAST_AUTO_CONFIG_TIME = "last_auto_config_time";
    private static final String KEY_MODEL_SPEEDS = "model_speeds";
    /**
     * Three hours in milliseconds: 3 × 60 × 60 × 1000 = 10,800,000, small enough for int
     * arithmetic before widening to long.
     */
    private static final long AUTO_CONFIG_INTERVAL_MS = 3 * 60 * 60 * 1000;

    /**
     * One measured throughput for a url and model pair; getFastestModelUrl depends on this
     * ordering, because updateModelSpeed saves the list sorted by it.
     */
    public static class ModelSpeedInfo implements Comparable<ModelSpeedInfo> {
        public String url;
        public String model;
        public double tokensPerSecond;
        public long timestamp;
        public ModelSpeedInfo(String url, String model, double tokensPerSecond, long timestamp) {
            this.url = url;
            this.model = model;
            this.tokensPerSecond = tokensPerSecond;
            this.timestamp = timestamp;
        }

        // Descending order: fastest first
        @Override
        public int compareTo(ModelSpeedInfo other) {
            return Double.compare(other.tokensPerSecond, this.tokensPerSecond);
        }
    }

    /**
     * Stored as ints under KEY_AI_QUOTA_STATUS; an unknown stored value reads as normal text, a
     * null message and not limited.
     */
    public static final int QUOTA_STATUS_NORMAL = 0;
    public static final int QUOTA_STATUS_FORBIDDEN = 1;
    public static final int QUOTA_STATUS_TOO_MANY_REQUESTS = 2;

    /**
     * Not volatile; getInstance is synchronized, so every read and the first write of this field
     * happen under the class lock.
     */
    private static UserManager instance;
    private SharedPreferences prefs;

    private Context context;

    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton does not
     * hold an Activity; context arguments passed to later getInstance calls are ignored.
     */
    private UserManager(Context context) {
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized UserManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserManager(context);
        }
        return instance;
    }

    /**
     * Writes all three keys in one editor so they appear together; isLoggedIn needs every one of
     * them.
     */
    public void saveLoginInfo(String token, long userId, String phone) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_TOKEN, token);
        editor.putLong(KEY_USER_ID, userId);
        editor.putString(KEY_PHONE, phone);
        editor.apply();
        Log.d(TAG, "用户登录信息已保存 - 用户ID: " + userId + ", 手机号: " + phone);
    }

    /**
     * A null argument is ignored, so the previous profile is kept, not cleared.
     */
    public void saveUserInfo(JSONObject userInfo) {
        if (userInfo != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_USER_INFO, userInfo.toString());
            editor.apply();
            Log.d(TAG, "用户详细信息已保存");
        }
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public long getUserId() {
        return prefs.getLong(KEY_USER_ID, -1);
    }

    public String getPhone() {
        return prefs.getString(KEY_PHONE, null);
    }

    public JSONObject getUserInfo() {
        String userInfoStr = prefs.getString(KEY_USER_INFO, null);
        if (userInfoStr != null) {
            try {
                return new JSONObject(userInfoStr);
            } catch (JSONException e) {
                Log.e(TAG, "解析用户信息失败: " + e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * Logged in only when the token and phone are non-empty and the user id is not the -1 returned
     * for a missing key; a real id of -1 would therefore read as logged out.
     */
    public boolean isLoggedIn() {
        String token = getToken();
        String phone = getPhone();
        long userId = getUserId();
        return token != null && !token.isEmpty() &&
                phone != null && !phone.isEmpty() &&
                userId != -1;
    }

    /**
     * Accepts both a wrapped response, reading data.isMember, and a flat one with isMember at the
     * top level; when a data object exists without isMember, the top-level field is not consulted.
     * A missing profile, a wrong type or malformed JSON all give false.
     */
    public boolean isMember() {
        JSONObject userInfo = getUserInfo();
        if (userInfo != null) {
            try {
                if (userInfo.has("data")) {
                    JSONObject dataObject = userInfo.getJSONObject("data");
                    if (dataObject.has("isMember")) {
                        return dataObject.getBoolean("isMember");
                    }
                } else if (userInfo.has("isMember")) {
                    return userInfo.getBoolean("isMember");
                }
            } catch (JSONException e) {
                Log.e(TAG, "获取会员状态失败: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Reads memberExpireAt only at the top level, so for a profile wrapped under data the lookup
     * throws, the error is logged and null comes back.
     */
    public String getMemberExpireAt() {
        JSONObject userInfo = getUserInfo();
        if (userInfo != null) {
            try {
                return userInfo.getString("memberExpireAt");
            } catch (JSONException e) {
                Log.e(TAG, "获取会员到期时间失败: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Drops only the session and profile; quota state, device hash, block flag and Ollama settings
     * survive.
     */
    public void clearUserInfo() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_TOKEN);
        editor.remove(KEY_USER_ID);
        editor.remove(KEY_PHONE);
        editor.remove(KEY_USER_INFO);
        editor.apply();
        Log.d(TAG, "用户信息已清除");
    }

    /**
     * Masks the middle four digits of an 11-character phone, so 12345678901 becomes 123****8901;
     * any other length, or null, is returned unchanged.
     */
    public String getFormattedPhone() {
        String phone = getPhone();
        if (phone != null && phone.length() == 11) {

            return phone.substring(0, 3) + "****" + phone.substring(7);
        }
        return phone;
    }

    public String getMemberStatusText() {
        return isMember() ? "会员" : "非会员";
    }

    /**
     * Stamps the current time on every status change, so getQuotaErrorTime tells how old the quota
     * error is.
     */
    public void setAiQuotaStatus(int status, int errorCode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_AI_QUOTA_STATUS, status);
        editor.putInt(KEY_QUOTA_ERROR_CODE, errorCode);
        editor.putLong(KEY_QUOTA_ERROR_TIME, System.currentTimeMillis());
        editor.apply();
        Log.d(TAG, "AI配额状态已更新 - 状态: " + status + ", 错误码: " + errorCode);
    }

    public int getAiQuotaStatus() {
        return prefs.getInt(KEY_AI_QUOTA_STATUS, QUOTA_STATUS_NORMAL);
    }

    public int getQuotaErrorCode() {
        return prefs.getInt(KEY_QUOTA_ERROR_CODE, 0);
    }

    public long getQuotaErrorTime() {
        return prefs.getLong(KEY_QUOTA_ERROR_TIME, 0);
    }

    public boolean isQuotaLimited() {
        int status = getAiQuotaStatus();
        return status == QUOTA_STATUS_FORBIDDEN || status == QUOTA_STATUS_TOO_MANY_REQUESTS;
    }

    /**
     * Unlike clearQuotaInfo, writes explicit normal values and a zero time instead of removing the
     * keys; the getters read both cases the same way because their defaults match these values.
     */
    public void resetQuotaStatus() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_AI_QUOTA_STATUS, QUOTA_STATUS_NORMAL);
        editor.putInt(KEY_QUOTA_ERROR_CODE, 0);
        editor.putLong(KEY_QUOTA_ERROR_TIME, 0);
        editor.apply();
        Log.d(TAG, "AI配额状态已重置为正常");
    }

    public String getQuotaStatusText() {
        int status = getAiQuotaStatus();
        switch (status) {
            case QUOTA_STATUS_NORMAL:
                return "正常";
            case QUOTA_STATUS_FORBIDDEN:
                return "AI服务已关闭或配额超限";
            case QUOTA_STATUS_TOO_MANY_REQUESTS:
                return "配额超限";
            default:
                return "正常";
        }
    }

    public String getQuotaErrorMessage() {
        int status = getAiQuotaStatus();
        switch (status) {
            case QUOTA_STATUS_NORMAL:
                return null;
            case QUOTA_STATUS_FORBIDDEN:
                return "AI服务已关闭或配额超限，请联系管理员";
            case QUOTA_STATUS_TOO_MANY_REQUESTS:
                return "配额超限，请稍后再试";
            default:
                return null;
        }
    }

    public void clearQuotaInfo() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_AI_QUOTA_STATUS);
        editor.remove(KEY_QUOTA_ERROR_CODE);
        editor.remove(KEY_QUOTA_ERROR_TIME);
        editor.apply();
        Log.d(TAG, "配额状态信息已清除");
    }

    public void saveDeviceHash(String deviceHash) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_DEVICE_HASH, deviceHash);
        editor.apply();
        Log.d(TAG, "设备哈希已保存: " + deviceHash);
    }

    /**
     * Generates and stores a hash on first use when none is saved or the saved one is empty; if
     * generation throws or yields nothing, that null or empty value is returned and nothing is
     * written, so the next call tries again.
     */
    public String getDeviceHash() {
        String hash = prefs.getString(KEY_DEVICE_HASH, null);
        if (hash == null || hash.isEmpty()) {
            try {
                hash = DeviceUtils.generateDeviceHash(context);
                if (hash != null && !hash.isEmpty()) {
                    saveDeviceHash(hash);
                }
            } catch (Exception e) {
                Log.e(TAG, "Lazy init device hash failed: " + e.getMessage());
            }
        }
        return hash;
    }

    /**
     * Goes through getDeviceHash, so checking can itself generate and save a hash.
     */
    public boolean hasDeviceHash() {
        String hash = getDeviceHash();
        return hash != null && !hash.isEmpty();
    }

    public void clearDeviceHash() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_DEVICE_HASH);
        editor.apply();
        Log.d(TAG, "设备哈希已清除");
    }

    /**
     * Signs out while keeping the phone number, block flag, Ollama settings and model speed
     * records.
     */
    public void clearTokenAndDeviceHash() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_TOKEN);
        editor.remove(KEY_USER_ID);
        editor.remove(KEY_USER_INFO);
        editor.remove(KEY_DEVICE_HASH);
        editor.remove(KEY_AI_QUOTA_STATUS);
        editor.remove(KEY_QUOTA_ERROR_CODE);
        editor.remove(KEY_QUOTA_ERROR_TIME);
        editor.apply();
        Log.d(TAG, "Token和设备哈希已清除，手机号保留");
    }

    /**
     * Removes session, profile, quota, device hash and Ollama settings, but not the block flag,
     * the auto-config time or the model speed table.
     */
    public void clearAllUserInfo() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_TOKEN);
        editor.remove(KEY_USER_ID);
        editor.remove(KEY_PHONE);
        editor.remove(KEY_USER_INFO);
        editor.remove(KEY_DEVICE_HASH);
        editor.remove(KEY_AI_QUOTA_STATUS);
        editor.remove(KEY_QUOTA_ERROR_CODE);
        editor.remove(KEY_QUOTA_ERROR_TIME);

        editor.remove(KEY_OLLAMA_URL);
        editor.remove(KEY_OLLAMA_MODEL);
        editor.apply();
        Log.d(TAG, "所有用户信息已清除（包括 Ollama 配置）");
    }

    public void setDeviceBlocked(boolean blocked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_DEVICE_BLOCKED, blocked);
        editor.apply();
        Log.d(TAG, "设备拉黑状态已更新: " + (blocked ? "已拉黑" : "正常"));
    }

    public boolean isDeviceBlocked() {
        return prefs.getBoolean(KEY_DEVICE_BLOCKED, false);
    }

    public void clearDeviceBlockedStatus() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_DEVICE_BLOCKED);
        editor.apply();
        Log.d(TAG, "设备拉黑状态已清除");
    }

    public void saveOllamaConfig(String url, String model) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_OLLAMA_URL, url);
        editor.putString(KEY_OLLAMA_MODEL, model);
        editor.apply();
        Log.d(TAG, "Ollama 配置已保存: " + url + " | " + model);
    }

    public String getOllamaUrl() {
        return prefs.getString(KEY_OLLAMA_URL, null);
    }

    public String getOllamaModel() {
        return prefs.getString(KEY_OLLAMA_MODEL, null);
    }

    public boolean hasOllamaConfig() {
        String url = getOllamaUrl();
        String model = getOllamaModel();
        return url != null && !url.isEmpty() && model != null && !model.isEmpty();
    }

    public void clearOllamaConfig() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_OLLAMA_URL);
        editor.remove(KEY_OLLAMA_MODEL);
        editor.apply();
        Log.d(TAG, "Ollama 配置已清除");
    }

    /**
     * A missing timestamp reads as 0, so the first check is true; if the clock has moved back
     * before the stored time, the difference is negative and the answer stays false until the
     * clock catches up.
     */
    public boolean shouldRefreshCache() {
        long lastCheckTime = prefs.getLong(KEY_LAST_AUTO_CONFIG_TIME, 0);
        long currentTime = System.currentTimeMillis();
        return (currentTime - lastCheckTime) >= AUTO_CONFIG_INTERVAL_MS;
    }

    public void updateAutoConfigTime() {
        prefs.edit().putLong(KEY_LAST_AUTO_CONFIG_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * Combines the test of shouldRefreshCache with updateAutoConfigTime: the time is stored only
     * when the result is true, so after a true result every call for the next 10,800,000 ms
     * returns false.
     */
    public boolean checkAndSetAutoConfigTime() {
        long lastCheckTime = prefs.getLong(KEY_LAST_AUTO_CONFIG_TIME, 0);
        long currentTime = System.currentTimeMillis();

        if (currentTime - lastCheckTime >= AUTO_CONFIG_INTERVAL_MS) {
            prefs.edit().putLong(KEY_LAST_AUTO_CONFIG_TIME, currentTime).apply();
            return true;
        }
        return false;
    }

    /**
     * Read, change, sort, write: an entry with the same url and model is updated in place,
     * otherwise a new one is appended; sorting before saving keeps the stored array fastest first.
     */
    public void updateModelSpeed(String url, String model, double tokensPerSecond) {
        List<ModelSpeedInfo> speeds = getModelSpeeds();
        boolean found = false;
        for (ModelSpeedInfo info : speeds) {
            if (info.url.equals(url) && info.model.equals(model)) {
                info.tokensPerSecond = tokensPerSecond;
                info.timestamp = System.currentTimeMillis();
                found = true;
                break;
            }
        }
        if (!found) {
            speeds.add(new ModelSpeedInfo(url, model, tokensPerSecond, System.currentTimeMillis()));
        }
        Collections.sort(speeds);
        saveModelSpeeds(speeds);
    }

    /**
     * Returns the url of the first entry for this model; because the stored list is sorted by
     * speed, that is the fastest measured endpoint. Null when the model has never been measured.
     */
    public String getFastestModelUrl(String model) {
        List<ModelSpeedInfo> speeds = getModelSpeeds();
        for (ModelSpeedInfo info : speeds) {
            if (info.model.equals(model)) {
                return info.url;
            }
        }
        return null;
    }

    /**
     * A missing key defaults to an empty array. A malformed entry stops parsing and the entries
     * read before it are returned, so one bad record hides every later, slower one.
     */
    public List<ModelSpeedInfo> getModelSpeeds() {
        String json = prefs.getString(KEY_MODEL_SPEEDS, "[]");
        List<ModelSpeedInfo> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                list.add(new ModelSpeedInfo(
                    obj.getString("url"),
                    obj.getString("model"),
                    obj.getDouble("tokensPerSecond"),
                    obj.getLong("timestamp")
                ));
            }
        } catch (JSONException e) {
            Log.e(TAG, "解析模型速度记录失败: " + e.getMessage());
        }
        return list;
    }

    /**
     * Replaces the whole stored array. org.json rejects a NaN or infinite tokensPerSecond with a
     * JSONException, in which case nothing is written and the previous table stays.
     */
    private void saveModelSpeeds(List<ModelSpeedInfo> speeds) {
        JSONArray array = new JSONArray();
        try {
            for (ModelSpeedInfo info : speeds) {
                JSONObject obj = new JSONObject();
                obj.put("url", info.url);
                obj.put("model", info.model);
                obj.put("tokensPerSecond", info.tokensPerSecond);
                obj.put("timestamp", info.timestamp);
                array.put(obj);
            }
            prefs.edit().putString(KEY_MODEL_SPEEDS, array.toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, "保存模型速度记录失败: " + e.getMessage());
        }
    }
}

/*
 * Saves the supplied device hash into the given UserPrefs under device_hash, but only when the
 * reply has a successful HTTP status and a JSON success flag of true. Transport failures go to the
 * registrar's ErrorReporter. Every other reply leaves the preferences unchanged.
 */
package app.ai;

import android.content.SharedPreferences;

import java.io.IOException;

import app.ui2.UserPrefs;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 请求成功后保存设备哈希的回调
 */
public final class DeviceHashSaver implements Callback {

    public final DeviceRegistrar registrar;
    public final UserPrefs prefs;
    public final String deviceHash;

    public DeviceHashSaver(DeviceRegistrar registrar, UserPrefs prefs, String deviceHash) {
        this.registrar = registrar;
        this.prefs = prefs;
        this.deviceHash = deviceHash;
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {

        if (response.isSuccessful()) {
            try {
                String s = response.body().string();
                JSONObject json = new JSONObject(s);
                if (json.getBoolean("success")) {
                    // apply() updates the in-memory preferences at once and writes them to disk
                    // asynchronously.
                    SharedPreferences.Editor editor = prefs.prefs.edit();
                    editor.putString("device_hash", deviceHash);
                    editor.apply();
                } else {
                    String error = json.optString("error", "未知错误");
                }
            } catch (Exception e) {
            }
        }
        // The response is closed on every path, including when isSuccessful() is false or parsing throws.
        response.close();
    }

    @Override
    public final void onFailure(Call call, IOException e) {

        // Only transport failures reach the reporter. HTTP errors and a false success flag end
        // quietly in onResponse.
        registrar.errorReporter.reportError(e);
    }
}

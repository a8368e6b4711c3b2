package app.ai;

import android.content.SharedPreferences;

import java.io.IOException;

import app.ui2.UserPrefs;

import n5.x_2;

import org.json.JSONObject;

/**
 * 请求成功后保存设备哈希的回调
 */
public final class DeviceHashSaver implements n5.e_2 {

    public final DeviceRegistrar registrar;
    public final UserPrefs prefs;
    public final String deviceHash;

    public DeviceHashSaver(DeviceRegistrar registrar, UserPrefs prefs, String deviceHash) {
        this.registrar = registrar;
        this.prefs = prefs;
        this.deviceHash = deviceHash;
    }

    @Override
    public final void b(r5.e_2 call, x_2 response) {

        if (response.s()) {
            try {
                String s = response.g.u();
                JSONObject json = new JSONObject(s);
                if (json.getBoolean("success")) {
                    SharedPreferences.Editor editor = prefs.preferences.edit();
                    // The hash is stored only when the success flag in the body is true. A false
                    // flag or a parse failure leaves the stored value unchanged.
                    editor.putString("device_hash", deviceHash);
                    editor.apply();
                } else {
                    String error = json.optString("error", "未知错误");
                }
            } catch (Exception e) {
                String s = e.getMessage();
            }
        }
        // The response is closed on every path, including when s() is false or parsing throws.
        response.close();
    }

    @Override
    public final void c(r5.e_2 call, IOException e) {

        String s = e.getMessage();
        registrar.errorReporter.reportError(e);
    }
}

/*
 * Forms a round trip with DeviceRegistrar. Its 404 branch creates this callback with a freshly
 * derived hash. On HTTP success with a true flag, this callback stores that hash and then starts a
 * new status check, which now finds a stored hash to query.
 */
package app.ai;

import android.content.SharedPreferences;

import app.ui2.UserPrefs;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

// 设备注册回调，成功后保存设备哈希并重新检查设备状态
public final class DeviceRegisterCallback implements Callback {

    public final String deviceHash;
    public final DeviceRegistrar registrar;

    public DeviceRegisterCallback(DeviceRegistrar registrar, String deviceHash) {
        this.registrar = registrar;
        this.deviceHash = deviceHash;
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {

        if (response.isSuccessful()) {
            try {
                String s = response.body().string();
                JSONObject json = new JSONObject(s);
                if (json.getBoolean("success")) {
                    // Preferences are taken from the registrar's context rather than passed in, as
                    // DeviceHashSaver does.
                    UserPrefs prefs = UserPrefs.getInstance(registrar.context);
                    SharedPreferences.Editor editor = prefs.prefs.edit();
                    editor.putString("device_hash", deviceHash);
                    editor.apply();
                    // Runs after apply(), so the getDeviceHash call inside checkDeviceStatus
                    // already sees the new value in memory.
                    registrar.checkDeviceStatus();
                } else {
                    String error = json.optString("error", "未知错误");
                }
            } catch (Exception e) {
            }
        }
        response.close();
    }

    @Override
    public final void onFailure(Call call, IOException e) {

        registrar.errorReporter.reportError(e);
    }
}

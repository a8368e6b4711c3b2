/*
 * Asks the server about the locally stored device hash and reacts to the reply. When the device is
 * marked blocked, a quota error is saved. A 404 reply posts a registration for a newly derived
 * device id, handled by DeviceRegisterCallback. The ApiClient and ErrorReporter are created once
 * per registrar and are shared with the callbacks in this package. DeviceRegisterCallback reads
 * the context too, and calls checkDeviceStatus again after a successful registration.
 */
package app.ai;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import app.ui2.DeviceId;
import app.ui2.ErrorReporter;
import app.ui2.UserPrefs;

import java.io.IOException;

import com.welvalia.generator.api.ApiClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查设备状态，服务器返回 404 时自动注册设备
 */
public final class DeviceRegistrar {

    /**
     * Used for preferences, the device id and the package manager, and read by
     * DeviceRegisterCallback.
     */
    public Context context;
    public ApiClient apiClient;
    /**
     * Transport failures from both the status request and the registration request are reported
     * here.
     */
    public ErrorReporter errorReporter;

    public DeviceRegistrar(Context context) {
        this.context = context;
        apiClient = ApiClient.getInstance(context);
        errorReporter = new app.ui2.ErrorReporter(context);
    }

    public void checkDeviceStatus() {
        UserPrefs prefs = UserPrefs.getInstance(context);
        String deviceHash = prefs.getDeviceHash();
        // With no stored hash, neither the status request nor a registration is started.
        // Registration therefore only happens after the server answers 404 for a hash that already
        // exists.
        if (deviceHash == null || deviceHash.isEmpty()) return;

        // The hash is appended to the query string without URL encoding.
        apiClient.get("/api/v1/device/status?deviceHash=" + deviceHash, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String data = response.body().string();
                        JSONObject json = new JSONObject(data);
                        if (json.getBoolean("success")) {
                            JSONObject device = json.getJSONObject("device");
                            // A missing isBlocked field counts as not blocked. A false value does
                            // not clear a quota error that was saved earlier.
                            if (device.optBoolean("isBlocked", false)) {
                                prefs.saveQuotaError(1, 403);
                            }
                        }
                    } catch (Exception e) {
                    }
                } else if (response.code() == 404) {
                    // The registered hash comes fresh from DeviceId, not from the hash that was
                    // just queried. It is stored only when the registration succeeds.
                    String newDeviceHash = DeviceId.deviceId(context);
                    JSONObject body = new JSONObject();
                    try {
                        UserPrefs userPrefs = UserPrefs.getInstance(context);
                        body.put("device_hash", newDeviceHash);
                        body.put("user_id", userPrefs.getUserId());
                        body.put("device_model", Build.MODEL);
                        body.put("os_version", Build.VERSION.RELEASE);

                        // Used only when the package lookup throws. A successful lookup replaces
                        // it with info.versionName, whatever that holds.
                        String versionName = "1.0.0";
                        try {
                            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            versionName = info.versionName;
                        } catch (Exception e) {
                        }
                        body.put("app_version", versionName);
                        body.put("last_ip", "unknown");
                    } catch (JSONException e) {
                        // Closes the response before returning, because the close at the end of onResponse
                        // is skipped on this path.
                        response.close();
                        return;
                    }

                    // The registration is enqueued on its own call and does not depend on the
                    // status response, which is closed just after.
                    apiClient.post("/api/v1/device/register", body.toString(), new DeviceRegisterCallback(DeviceRegistrar.this, newDeviceHash));
                }
                // Reached after a success reply, after the registration is queued, and for any
                // other status code.
                response.close();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                errorReporter.reportError(e);
            }
        });
    }
}

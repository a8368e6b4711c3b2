/*
 * Supplies one of two request configurations picked by kind. Kind 0 is enabled, reports version
 * 5.0.0, builds an sdkConfig/obtain body and adds an ap_req JSON string to the business
 * parameters. Every other kind is disabled, reports 4.9.0, builds a cashier/main body and passes
 * parameters straight to the base class. All four overrides switch on the same final kind field,
 * so one instance always answers consistently.
 */
package alipay;

import android.content.Context;
import android.util.Base64;

import app.task.ContextHolder;

import java.util.HashMap;

import app.security.util.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.BaseConfigTask;
import app.io.BackupIo;
import app.log.LogUtils;
import app.net.RequestInfo;
import app.security.util.ConfigHolder;
import app.sdk.SdkConstants;
import app.system.SystemInfo;

/**
 * 按 kind 提供 sdkConfig/obtain 或 cashier/main 请求的参数与版本信息。
 */
public final class PayConfigProvider extends BaseConfigTask {

    /**
     * Selects the branch in every switch below: 0 picks the sdkConfig path, and any other value
     * picks the cashier path.
     */
    public final int kind;

    public PayConfigProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public final String getVersion() {
        switch (kind) {
            case 0: return "5.0.0";
            default: return "4.9.0";
        }
    }

    @Override
    public final boolean isEnabled() {
        switch (kind) {
            case 0: return true;
            default: return false;
        }
    }

    @Override
    public final JSONObject buildBody() throws JSONException {
        switch (kind) {
            case 0: return BaseConfigTask.buildRequest("sdkConfig", "obtain");
            default: return BaseConfigTask.buildRequest("cashier", "main");
        }
    }

    @Override
    public final String buildParams(RequestInfo request, HashMap headers, HashMap bizParams)
            throws JSONException {
        switch (kind) {
            case 0:
                // Collected on its own and merged only after the try block. The put into extraBiz
                // is the last step inside the try, so if any earlier step throws, nothing is added
                // to bizParams and the request is still built.
                HashMap extraBiz = new HashMap();
                try {
                    ContextHolder av = ConfigHolder.getConfig();
                    JSONObject ap_req = new JSONObject();
                    Context ctx = request != null ? request.context : null;
                    // Falls back to the application context from ContextHolder when there is no
                    // request or the request has no context.
                    if (ctx == null) ctx = ((Context) ContextHolder.getInstance().value).getApplicationContext();

                    String fp = DeviceInfo.getDeviceFingerprint(ctx, request);
                    String oi = SystemInfo.getSystemInfo(ctx, request);
                    byte[] q = av != null ? (byte[]) av.value : null;
                    // With no holder, ap_q is an empty string; otherwise its bytes are
                    // Base64-encoded without padding or line breaks.
                    ap_req.put("ap_q", av != null ? Base64.encodeToString(q, Base64.NO_PADDING | Base64.NO_WRAP) : "");
                    ap_req.put("ap_link_token", request != null ? request.linkToken : "");
                    int uid;
                    try {
                        uid = android.os.Process.myUid();
                    } catch (Throwable t) {
                        BackupIo.logError(t);
                        // If the uid cannot be read, the error is logged and -200 is sent, so u_pd
                        // is always present.
                        uid = -200;
                    }
                    ap_req.put("u_pd", String.valueOf(uid));
                    String targetPkg = "com.eg.android.AlipayGphone";
                    try {
                        // The first configured package overrides the hard-coded default. Any
                        // failure, such as an empty list, keeps the default name.
                        targetPkg = SdkConstants.packages.get(0).packageName;
                    } catch (Throwable t) {
                        // 保留默认包名
                    }
                    ap_req.put("u_lk", String.valueOf(DeviceInfo.getPackageHash(targetPkg)));
                    // With no request, u_pi is the literal "_".
                    ap_req.put("u_pi", String.valueOf(request != null ? request.partnerId : "_"));
                    ap_req.put("u_fu", fp);
                    ap_req.put("u_oi", oi);
                    extraBiz.put("ap_req", ap_req.toString());
                    LogUtils.logInfo(request, "biz", "ap_q",
                            (av != null ? Base64.encodeToString(q, Base64.NO_PADDING | Base64.NO_WRAP) : "") + "|" + fp);
                } catch (Exception e) {
                    LogUtils.logException(request, "biz", "APMEx1", e);
                }
                // Runs even after a caught exception, so the parent always builds the params.
                bizParams.putAll(extraBiz);
                BackupIo.log("mspl", "cf " + bizParams);
                return super.buildParams(request, headers, bizParams);
            default:
                return super.buildParams(request, headers, bizParams);
        }
    }
}

/*
 * OkHttp callback for the user status request made after a recharge. A successful response with a
 * parseable body is saved to UserPrefs. The response is then closed and a dialog task is posted to
 * the UI thread. Which task and kind get posted depends on whether the call succeeded, threw while
 * parsing, or failed at the network level.
 */
package app.ui;

import android.app.Dialog;

import com.welvalia.generator.MemberRechargeActivity;

import java.io.IOException;

import org.json.JSONObject;

import com.welvalia.generator.api.UserApiService;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import app.ui2.UserPrefs;

/**
 * 充值后刷新用户信息的回调。
 */
public final class MemberRechargeCallback implements Callback {
    public final MemberRechargeActivity activity;
    public final Dialog dialog;

    public MemberRechargeCallback(MemberRechargeActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    /**
     * Dismisses the dialog only if it is still showing, then always finishes the activity.
     */
    public static void dismissAndFinish(MemberRechargeCallback cb, final Dialog d) {
        if (d != null && d.isShowing()) d.dismiss();
        cb.activity.finish();
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            if (response.isSuccessful()) {
                JSONObject respJson = UserApiService.parseUserStatusResponse(response);
                if (respJson != null) {
                    UserPrefs.getInstance(activity).setUserInfo(respJson);
                }
            }
        } catch (Exception e) {
            e.getMessage();
            // Every exit path closes the response before posting UI work.
            response.close();
            activity.runOnUiThread(new DialogCloseTask(this, dialog, 0));
            return;
        } catch (Throwable t) {
            response.close();
            activity.runOnUiThread(new DialogDismissTask(this, dialog, 1));
            // Throwables that are not Exceptions still post a dismiss task, then propagate to the
            // caller.
            throw t;
        }
        response.close();
        activity.runOnUiThread(new DialogDismissTask(this, dialog, 0));
    }

    @Override
    public void onFailure(Call call, IOException e) {
        activity.runOnUiThread(new DialogCloseTask(this, dialog, 1));
    }
}

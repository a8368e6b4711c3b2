/*
 * Dialog confirm action whose behaviour is chosen by the type given at construction. Type 0 asks
 * the system to exempt the app from battery optimization, and any other value opens
 * MemberRechargeActivity. For type 0 it tries three settings screens in turn, from the direct
 * exemption request down to the app's details page, and stops at the first that starts. Each
 * launch adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, which starting an
 * activity from a non-Activity context requires.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import app.task.BaseActivity;
import com.welvalia.generator.MemberRechargeActivity;

public final class BatteryOptimizationAction implements DialogUtils.DialogAction {
    public final int type;
    public final Context context;

    public BatteryOptimizationAction(BaseActivity activity, int actionType) {
        this.type = actionType;
        this.context = activity;
    }

    @Override
    public final void onConfirm() {
        switch (type) {
            case 0: {
                Context c = context;
                String packageName = c.getPackageName();
                PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
                // If the power service is unavailable, the app is treated as not exempt and the
                // screens are still tried. When it is already exempt, nothing is shown.
                if (pm == null || !pm.isIgnoringBatteryOptimizations(packageName)) {
                    try {
                        // Direct exemption prompt for this package. If startActivity throws, for
                        // example because no activity handles the intent, control falls through to
                        // the next try.
                        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                        if (!(c instanceof Activity)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        c.startActivity(intent);
                        return;
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    try {
                        // Fallback: the general battery optimization settings list, which needs no
                        // package data.
                        Intent intent2 = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        if (!(c instanceof Activity)) {
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        c.startActivity(intent2);
                        return;
                    } catch (Exception e2) {
                        e2.getMessage();
                    }
                    try {
                        // Last resort: this app's details page. If this launch fails too, nothing
                        // is shown and the exception is dropped.
                        Intent intent3 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent3.setData(Uri.parse("package:" + packageName));
                        if (!(c instanceof Activity)) {
                            intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        c.startActivity(intent3);
                        return;
                    } catch (Exception e3) {
                    }
                }
                return;
            }
            // Every type other than 0, including the 1 passed by QuotaErrorHelper, opens the
            // membership recharge screen.
            default: {
                Context c = context;
                Intent intent = new Intent(c, MemberRechargeActivity.class);
                if (!(c instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                c.startActivity(intent);
                return;
            }
        }
    }
}

/*
 * Serves two unrelated dialog callbacks through the same four untyped fields, whose meaning
 * depends on which method runs. As a choice callback it maps a picked genre name to NovelGenre and
 * goes on to chapter-count input on the main screen. As a confirm action it swaps the update
 * prompt for a download progress dialog and starts the APK download. The constructor's parameter
 * order differs from the field order: target, argument, text, data.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.view.Gravity;
import android.view.ViewGroup;

import app.ui2.DialogUtils;
import app.ui2.UpdateManager;
import app.ui2.DownloadDialogListener;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.model.NovelGenre;

import org.json.JSONObject;

public final class UpdateDownloadCallback implements DialogUtils.ChoiceCallback, DialogUtils.DialogAction {
    public final Object data;
    public final Object target;
    public final Object argument;
    public final String text;

    public UpdateDownloadCallback(Object obj, Object obj2, String str, Object obj3) {
        this.target = obj;
        this.argument = obj2;
        this.text = str;
        this.data = obj3;
    }

    @Override
    public final void onChoice(int index) {
        // On this path target must be the MainActivity, argument the options array, text the
        // earlier response and data the completion Runnable.
        MainActivity activity = (MainActivity) this.target;
        String[] options = (String[]) this.argument;
        String response = this.text;
        Runnable onComplete = (Runnable) this.data;
        // index must lie inside options; the chosen display name is looked up back to a genre.
        NovelGenre fromDisplayName = NovelGenre.fromDisplayName(options[index]);
        activity.askTotalChapters(response, fromDisplayName, onComplete);
    }

    @Override
    public final void onConfirm() {
        // On this path target is the UpdateManager, argument a Context, text the download URL and
        // data the update JSON.
        UpdateManager manager = (UpdateManager) this.target;
        Context context = (Context) this.argument;
        String downloadUrl = this.text;
        JSONObject updateInfo = (JSONObject) this.data;
        Dialog previousDialog = manager.updateDialog;
        // The prompt dialog is dismissed and cleared only while it is on screen; a hidden one
        // keeps its reference.
        if (previousDialog != null && previousDialog.isShowing()) {
            manager.updateDialog.dismiss();
            manager.updateDialog = null;
        }
        // Build the download progress dialog only once
        if (manager.progressDialog == null) {
            manager.progressDialog = new Dialog(context);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Padding and corner radius are raw pixels, not scaled by density.
            layout.setPadding(50, 50, 50, 50);
            layout.setBackgroundColor(-1);
            GradientDrawable background = new GradientDrawable();
            background.setColor(-1);
            background.setCornerRadius(20.0f);
            layout.setBackground(background);
            TextView titleView = new TextView(context);
            titleView.setText("正在下载更新");
            titleView.setTextSize(18.0f);
            titleView.setTextColor(-16777216);
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(0, 0, 0, 30);
            layout.addView(titleView);
            (manager.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)).setMax(100);
            layout.addView(manager.progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            (manager.progressText = new TextView(context)).setText("0%");
            manager.progressText.setGravity(Gravity.CENTER);
            manager.progressText.setPadding(0, 20, 0, 0);
            manager.progressText.setTextColor(-7829368);
            layout.addView(manager.progressText);
            manager.progressDialog.setContentView(layout);
            // Neither the back key nor an outside tap closes it, so the user cannot dismiss it.
            manager.progressDialog.setCancelable(false);
            manager.progressDialog.setCanceledOnTouchOutside(false);
            // Window settings apply only when the dialog has a window; width is 85 percent of the
            // screen, so a 1080px screen gives 918px.
            if (manager.progressDialog.getWindow() != null) {
                manager.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                WindowManager.LayoutParams attributes = manager.progressDialog.getWindow().getAttributes();
                attributes.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85d);
                manager.progressDialog.getWindow().setAttributes(attributes);
            }
        }
        if (!manager.progressDialog.isShowing()) {
            // show() can throw when the context's window is no longer valid; the error is
            // swallowed and the download still starts.
            try {
                manager.progressDialog.show();
            } catch (Exception e) {
                e.getMessage();
            }
        }
        manager.downloadApk(context, downloadUrl, new DownloadDialogListener(manager, context, updateInfo));
    }
}

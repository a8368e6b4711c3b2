/*
 * Makes the user-agreement link text on the login screen clickable. A click opens the agreement in
 * WebViewActivity, using the URL saved in preferences under user_agreement_url or the built-in
 * default when none is saved.
 */
package app.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.welvalia.generator.LoginActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.WebViewActivity;

import app.ui2.UserPrefs;

public final class UserAgreementSpan2 extends ClickableSpan {

    public final LoginActivity activity;

    public UserAgreementSpan2(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        UserPrefs prefs = UserPrefs.getInstance(activity);
        String url = prefs.prefs.getString("user_agreement_url",
                "https://app-docs.example/html/user_agreement.html");
        WebViewActivity.launch(activity, "用户协议", url);
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        // Colours the link with info_blue and turns off the underline that ClickableSpan draws by
        // default.
        ds.setColor(activity.getResources().getColor(R.color.info_blue));
        ds.setUnderlineText(false);
    }
}

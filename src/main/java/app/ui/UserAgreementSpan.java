/*
 * Makes a span in the splash screen text open the user agreement in the in-app web view.
 */
package app.ui;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import app.ui2.UserPrefs;

import com.welvalia.generator.SplashActivity;
import com.welvalia.generator.WebViewActivity;

public final class UserAgreementSpan extends ClickableSpan {
    public final SplashActivity activity;

    public UserAgreementSpan(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View widget) {
        // The stored preference wins; the built-in default is used only when no URL has been
        // saved.
        String url = UserPrefs.getInstance(this.activity).prefs.getString("user_agreement_url", "https://docs.example/html/user_agreement.html");
        WebViewActivity.launch(this.activity, "用户协议", url);
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        // Same fixed color and no underline as the other policy link, so both links look alike.
        ds.setColor(Color.parseColor("#1890FF"));
        ds.setUnderlineText(false);
    }
}

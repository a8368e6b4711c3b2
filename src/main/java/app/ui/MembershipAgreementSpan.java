/*
 * Clickable text span that opens the bundled membership agreement page in WebViewActivity under
 * the title 会员协议, drawing the link in the info_blue color without an underline.
 */
package app.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.welvalia.generator.MemberRechargeActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.WebViewActivity;

public final class MembershipAgreementSpan extends ClickableSpan {
    public final MemberRechargeActivity activity;

    public MembershipAgreementSpan(MemberRechargeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        WebViewActivity.launch(activity, "会员协议", "file:///android_asset/membership_agreement.html");
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Super is not called, so these two settings replace ClickableSpan's default link styling.
        ds.setColor(activity.getResources().getColor(R.color.info_blue));
        ds.setUnderlineText(false);
    }
}

/*
 * Dispatches one click handler across several screens: the int kind picks a branch, and target is
 * cast to the type that branch expects, so a listener built with a mismatched pair fails with a
 * ClassCastException on click. Two branches close an activity, one clears a fragment's count
 * label, one moves a list's selected range, and the default dismisses a dialog. The recharge
 * branch checks the form, then builds a payment confirmation dialog whose option and button
 * listeners share a one-element channel array.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.view.Gravity;
import android.graphics.Typeface;

import app.backup.BackupFragment;
import app.backup.NovelTextFragment;
import app.ui2.DialogUtils;

import com.welvalia.generator.ConsumptionRecordActivity;
import com.welvalia.generator.MemberRechargeActivity;
import com.welvalia.generator.PersonalInfoActivity;
import com.welvalia.generator.R;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Branch selector read on every click; 0 to 4 have their own cases and any other value falls
     * to the dialog-dismiss default.
     */
    public final int kind;
    /**
     * Untyped receiver of the action; its runtime type must match what the branch chosen by kind
     * casts it to.
     */
    public final Object target;

    public ActionClickListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ConsumptionRecordActivity recordActivity = (ConsumptionRecordActivity) this.target;
                int i = ConsumptionRecordActivity.DEFAULT_VALUE;
                recordActivity.finish();
                return;
            case 1:
                MemberRechargeActivity rechargeActivity = (MemberRechargeActivity) this.target;
                // The agreement check runs before the plan check, so with neither done the user
                // sees only the agreement toast.
                if (!rechargeActivity.agreementCheck.isChecked()) {
                    Toast.makeText(rechargeActivity, "请先阅读并同意《会员服务协议》", Toast.LENGTH_SHORT).show();
                    return;
                } else if (rechargeActivity.selectedPlanId == -1) {
                    Toast.makeText(rechargeActivity, "请选择套餐", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Dialog dialog = new Dialog(rechargeActivity, R.style.CustomDialogTheme);
                    // Inflates the shared modern dialog shell; its title, content container and
                    // two-button row are then reused for the payment summary.
                    View dialogView = dialog.getLayoutInflater().inflate(R.layout.dialog_modern, (ViewGroup) null);
                    TextView titleTextView = (TextView) dialogView.findViewById(R.id.dialog_title);
                    TextView messageTextView = (TextView) dialogView.findViewById(R.id.dialog_message);
                    titleTextView.setText(rechargeActivity.selectedPlanCode);
                    titleTextView.setGravity(Gravity.CENTER);
                    // The plain message slot is hidden because the price card and payment options
                    // below take its place.
                    messageTextView.setVisibility(View.GONE);
                    LinearLayout priceLayout = new LinearLayout(rechargeActivity);
                    priceLayout.setOrientation(LinearLayout.VERTICAL);
                    priceLayout.setGravity(Gravity.CENTER);
                    // Each dp value is multiplied by screen density and truncated to int: at
                    // density 2.625, 24dp becomes 63px and 20dp becomes 52px.
                    priceLayout.setPadding((int) (rechargeActivity.getResources().getDisplayMetrics().density * 24.0f), (int) (rechargeActivity.getResources().getDisplayMetrics().density * 20.0f), (int) (rechargeActivity.getResources().getDisplayMetrics().density * 24.0f), (int) (rechargeActivity.getResources().getDisplayMetrics().density * 20.0f));
                    priceLayout.setBackgroundResource(R.drawable.bg_price_card);
                    TextView priceLabel = new TextView(rechargeActivity);
                    priceLabel.setText("支付金额");
                    priceLabel.setTextSize(14.0f);
                    priceLabel.setTextColor(-6710887);
                    priceLabel.setGravity(Gravity.CENTER);
                    priceLayout.addView(priceLabel);
                    TextView priceValue = new TextView(rechargeActivity);
                    // %.0f rounds to a whole amount with half-up rounding, so a selectedPrice of
                    // 29.5 shows as ¥30 and 68.0 as ¥68.
                    priceValue.setText(String.format("¥%.0f", Double.valueOf(rechargeActivity.selectedPrice)));
                    priceValue.setTextSize(32.0f);
                    priceValue.setTextColor(-38091);
                    priceValue.setTypeface(null, Typeface.BOLD);
                    priceValue.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams priceValueParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    priceValueParams.topMargin = (int) (rechargeActivity.getResources().getDisplayMetrics().density * 8.0f);
                    priceValueParams.bottomMargin = (int) (rechargeActivity.getResources().getDisplayMetrics().density * 16.0f);
                    priceValue.setLayoutParams(priceValueParams);
                    priceLayout.addView(priceValue);
                    // Outer column stacks the price card, a 16dp spacer, the hint text and the
                    // inflated payment-method list, in that order.
                    LinearLayout mainContainer = new LinearLayout(rechargeActivity);
                    mainContainer.setOrientation(LinearLayout.VERTICAL);
                    mainContainer.addView(priceLayout);
                    View spaceView = new View(rechargeActivity);
                    spaceView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (rechargeActivity.getResources().getDisplayMetrics().density * 16.0f)));
                    mainContainer.addView(spaceView);
                    TextView paymentHint = new TextView(rechargeActivity);
                    paymentHint.setText("请选择支付方式");
                    paymentHint.setTextSize(15.0f);
                    paymentHint.setTextColor(-10066330);
                    paymentHint.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    hintParams.bottomMargin = (int) (rechargeActivity.getResources().getDisplayMetrics().density * 12.0f);
                    paymentHint.setLayoutParams(hintParams);
                    mainContainer.addView(paymentHint);
                    View paymentMethodsView = dialog.getLayoutInflater().inflate(R.layout.dialog_payment_method, (ViewGroup) null);
                    mainContainer.addView(paymentMethodsView);
                    LinearLayout buttonsLayout = (LinearLayout) dialogView.findViewById(R.id.dialog_two_buttons);
                    Button positiveButton = (Button) dialogView.findViewById(R.id.dialog_button_positive);
                    Button negativeButton = (Button) dialogView.findViewById(R.id.dialog_button_negative);
                    FrameLayout contentContainer = (FrameLayout) dialogView.findViewById(R.id.dialog_content_container);
                    // Clears whatever the shell layout placed in the container so only the payment
                    // content is shown.
                    contentContainer.removeAllViews();
                    contentContainer.addView(mainContainer);
                    contentContainer.setVisibility(View.VISIBLE);
                    final LinearLayout alipayOption = (LinearLayout) paymentMethodsView.findViewById(R.id.payment_option_alipay);
                    final LinearLayout wechatOption = (LinearLayout) paymentMethodsView.findViewById(R.id.payment_option_wechat);
                    final ImageView alipayCheck = (ImageView) paymentMethodsView.findViewById(R.id.payment_check_alipay);
                    final ImageView wechatCheck = (ImageView) paymentMethodsView.findViewById(R.id.payment_check_wechat);
                    // One-element array so the option listeners can overwrite the chosen channel
                    // and the confirm listener reads the latest value when pressed; it starts on
                    // the first option, matching the check icon made visible next.
                    final String[] selectedPaymentChannel = {"ALIPAY"};
                    alipayCheck.setVisibility(View.VISIBLE);
                    alipayOption.setOnClickListener(new PaymentClickListener.AlipayClickListener(selectedPaymentChannel, alipayCheck, wechatCheck));
                    wechatOption.setOnClickListener(new DialogClickListener.WechatClickListener(selectedPaymentChannel, wechatCheck, alipayCheck));
                    buttonsLayout.setVisibility(View.VISIBLE);
                    positiveButton.setText("确定");
                    negativeButton.setText("取消");
                    // Confirm passes the activity, the shared channel array and the dialog on to
                    // order creation; cancel gets only the activity and the dialog.
                    positiveButton.setOnClickListener(new PaymentClickListener.CreateOrderClickListener(rechargeActivity, selectedPaymentChannel, dialog));
                    negativeButton.setOnClickListener(new PrivacyDialogClickListener.DialogRechargeClickListener(rechargeActivity, dialog));
                    dialog.setContentView(dialogView);
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    // Copying the current attributes first keeps the theme's other window
                    // settings, so only width and gravity are overridden.
                    params.copyFrom(dialog.getWindow().getAttributes());
                    // Width is 85 percent of the screen width, truncated: a 1080px screen gives
                    // 918px.
                    params.width = (int) (rechargeActivity.getResources().getDisplayMetrics().widthPixels * 0.85d);
                    params.gravity = 17;
                    dialog.getWindow().setAttributes(params);
                    // A transparent window background leaves only the content view's own drawing
                    // visible.
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    return;
                }
            case 2:
                PersonalInfoActivity infoActivity = (PersonalInfoActivity) this.target;
                int i2 = PersonalInfoActivity.DEFAULT_VALUE;
                infoActivity.finish();
                return;
            case 3:
                // The label is cleared only when the fragment has one; a null label makes the
                // click a no-op.
                TextView textView = ((BackupFragment) this.target).fileCountInfo;
                if (textView != null) {
                    textView.setText("");
                    return;
                }
                return;
            case 4:
                NovelTextFragment.RangeAdapter.RangeViewHolder holder = (NovelTextFragment.RangeAdapter.RangeViewHolder) this.target;
                int i3 = NovelTextFragment.RangeAdapter.RangeViewHolder.DEFAULT_TYPE;
                // -1 is treated as no usable position and ignored.
                int i4 = holder.getPosition();
                // Clicking the range that is already selected also does nothing, avoiding a
                // needless redraw and file reload.
                if (i4 != -1 && holder.adapter.fragment.rangeIndex != i4) {
                    holder.adapter.fragment.rangeIndex = i4;
                    // Rows are redrawn before the file list is reloaded for the new rangeIndex.
                    holder.adapter.notifyDataSetChanged();
                    holder.adapter.fragment.refreshFileList();
                    return;
                }
                return;
            default:
                // Any kind outside 0 to 4 lands here, so target must then be a Dialog.
                Dialog shownDialog = (Dialog) this.target;
                DialogUtils.dismissWithAnimation(shownDialog);
                return;
        }
    }
}

/*
 * Groups dialog listeners and animation steps. Confirming an input dialog either passes the
 * trimmed text on and closes the dialog, or shakes the field. Choosing WeChat pay records the
 * channel and pulses the tapped view. The shake is a chain of 50 ms steps, each started from the
 * previous step's end action: -15, then +15 (ResetAnimationRunnable), then -10 (ShakeRunnable),
 * then back to 0 (ShakeRunnable2), about 200 ms in all.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import app.ui2.DialogUtils;

/**
 * 对话框点击监听器
 */
public interface DialogClickListener {

    /** 输入对话框确认点击监听器 */
    static final class InputConfirmClickListener implements View.OnClickListener {
        public final EditText editText;
        public final DialogUtils.InputCallback callback;
        public final Dialog dialog;

        public InputConfirmClickListener(EditText editText, DialogUtils.InputCallback callback, Dialog dialog) {
            this.editText = editText;
            this.callback = callback;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // Trimming means whitespace-only input counts as empty and is rejected with the shake;
            // the callback is run before the dialog is dismissed.
            String input = editText.getText().toString().trim();
            if (input.isEmpty()) {
                editText.animate().translationX(-15).setDuration(50)
                        .withEndAction(new ResetAnimationRunnable(editText)).start();
            } else {
                callback.onInput(input);
                DialogUtils.dismissWithAnimation(dialog);
            }
        }
    }

    /** 抖动动画任务 */
    static final class ShakeRunnable implements Runnable {
        public final View view;

        public ShakeRunnable(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            view.animate().translationX(-10).setDuration(50)
                    .withEndAction(new ShakeRunnable2(view)).start();
        }
    }

    /** 微信支付选中点击监听器 */
    static final class WechatClickListener implements View.OnClickListener {
        /**
         * One-element array used as a shared slot: writing index 0 lets whoever holds the same
         * array, such as the order-creation listener that reads index 0, see the last chosen
         * channel.
         */
        public final String[] selectedChannel;
        public final ImageView wechatCheck;
        public final ImageView alipayCheck;

        public WechatClickListener(String[] selectedChannel, ImageView wechatCheck, ImageView alipayCheck) {
            this.selectedChannel = selectedChannel;
            this.wechatCheck = wechatCheck;
            this.alipayCheck = alipayCheck;
        }

        @Override
        public void onClick(View v) {
            // 更新选择状态
            selectedChannel[0] = "WECHAT";
            wechatCheck.setVisibility(View.VISIBLE);
            alipayCheck.setVisibility(View.GONE);

            // 添加点击反馈动画
            v.animate()
                    .scaleX(0.95f)
                    .scaleY(0.95f)
                    .setDuration(100)
                    .withEndAction(new ScaleResetRunnable(v))
                    .start();
        }
    }

    /** 输入框抖动复位任务 */
    static final class ShakeRunnable2 implements Runnable {
        public final View view;

        public ShakeRunnable2(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            // Ends the shake at offset 0 so a later shake starts from rest.
            view.animate().translationX(0).setDuration(50).start();
        }
    }

}

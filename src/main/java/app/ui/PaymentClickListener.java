/*
 * Holds the recharge dialog's listeners. The Alipay option writes its channel into the shared
 * one-element array. The confirm button reads that array and posts a payment-creation request with
 * the user id and the activity's selected plan. The plan list listener moves the highlighted row
 * and copies the chosen plan into the activity. Press feedback shrinks a view to 0.95 for 100 ms,
 * and ResetAnimationRunnable2 restores it to full size.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.welvalia.generator.MemberRechargeActivity;

import novellist.PlanAdapter;

import com.welvalia.generator.api.ApiClient;
import app.ui2.UserPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付点击监听器
 */
public interface PaymentClickListener {

    /** 支付宝支付选中点击监听器 */
    static final class AlipayClickListener implements View.OnClickListener {
        public final String[] selectedChannel;
        public final ImageView alipayCheck;
        public final ImageView wechatCheck;

        public AlipayClickListener(String[] selectedChannel, ImageView alipayCheck, ImageView wechatCheck) {
            this.selectedChannel = selectedChannel;
            this.alipayCheck = alipayCheck;
            this.wechatCheck = wechatCheck;
        }

        @Override
        public void onClick(View v) {
            // 更新选择状态
            selectedChannel[0] = "ALIPAY";
            alipayCheck.setVisibility(View.VISIBLE);
            wechatCheck.setVisibility(View.GONE);

            // 添加点击反馈动画
            v.animate()
                    .scaleX(0.95f)
                    .scaleY(0.95f)
                    .setDuration(100)
                    .withEndAction(new ResetAnimationRunnable2(v))
                    .start();
        }
    }

    /** 确认支付点击监听器：创建支付订单 */
    static final class CreateOrderClickListener implements View.OnClickListener {
        public final MemberRechargeActivity activity;
        public final String[] selectedChannel;
        public final Dialog dialog;

        public CreateOrderClickListener(MemberRechargeActivity activity, String[] selectedChannel, Dialog dialog) {
            this.activity = activity;
            this.selectedChannel = selectedChannel;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            String channel = selectedChannel[0];
            long userId = UserPrefs.getInstance(activity).getUserId();
            // A stored user id of -1 means no user is logged in; the dialog is still dismissed at
            // the end.
            if (userId == -1L) {
                Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
            } else {
                JSONObject body = new JSONObject();
                try {
                    body.put("userId", userId);
                    body.put("planId", activity.selectedPlanId);
                    body.put("channel", channel);
                } catch (JSONException e) {
                    e.getMessage();
                    MemberRechargeActivity.dismissDialogAnimated(dialog);
                    return;
                }
                // The request body carries userId, planId and channel; OrderCreateCallback
                // receives the response along with the channel that was sent.
                ApiClient.getInstance(activity).post("/api/v1/payments/create", body.toString(),
                        new OrderCreateCallback(activity, channel));
            }
            MemberRechargeActivity.dismissDialogAnimated(dialog);
        }
    }

    /** 套餐选择监听器 */
    static final class PlanClickListener implements View.OnClickListener {
        public final PlanAdapter adapter;
        public final PlanAdapter.PlanHolder holder;
        public final PlanAdapter.PlanItem item;

        public PlanClickListener(PlanAdapter adapter, PlanAdapter.PlanHolder holder, PlanAdapter.PlanItem item) {
            this.adapter = adapter;
            this.holder = holder;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // The old position is read before it is overwritten so both the previously selected
            // row and the new one are redrawn.
            int oldPosition = adapter.selectedPosition;
            adapter.selectedPosition = holder.getAdapterPosition();
            adapter.notifyItemChanged(oldPosition);
            adapter.notifyItemChanged(adapter.selectedPosition);

            // 通知活动更新选中的套餐信息
            if (adapter.listener != null) {
                // The adapter's listener must be a DialogCallback whose target is a
                // MemberRechargeActivity; any other type makes these casts throw
                // ClassCastException.
                MemberRechargeActivity actObj = (MemberRechargeActivity) ((DialogCallback) adapter.listener).target;
                actObj.selectedPlanId = item.id;
                actObj.selectedPrice = item.price;
                actObj.selectedPlanCode = item.name;
            }
        }
    }

    /** 恢复缩放动画任务 */
    static final class ResetAnimationRunnable2 implements Runnable {
        public final View view;

        public ResetAnimationRunnable2(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
        }
    }

}

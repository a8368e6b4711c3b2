/*
 * Builds themed AlertDialog variants (info, confirm, danger, text input and three-button) and
 * restyles them so they share one look. Each public method configures an AlertDialog.Builder with
 * CustomDialogTheme, adapts the optional no-argument listeners into button click handlers, and
 * then calls customizeDialog before show(). After show() it calls styleDialogButtons and
 * applyDialogBackground. That order is required because AlertDialog only creates its buttons and
 * content views while it is being shown, so getButton returns null before then. The input dialog
 * replaces the positive button's click handler so that empty input is rejected with a shake and
 * the dialog stays open.
 */
package com.welvalia.generator.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welvalia.generator.R;

/**
 * 自定义 Dialog 工具类
 */
public class DialogHelper {
    
    /**
     * 信息提示对话框
     */
    public static AlertDialog showInfoDialog(Context context, String title, String message, 
                                             String positiveButton, OnDialogClickListener listener) {
        // A null label falls back to "确定". A null listener leaves the button with no handler, so
        // clicking it just dismisses the dialog through AlertDialog's default behaviour.
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton != null ? positiveButton : "确定", 
                    listener != null ? (dialogInterface, which) -> listener.onClick() : null)
                .setCancelable(true)
                .create();
        
        // Applied before show() so the window attributes are in place for the first layout. The
        // content frame may not have children yet, which is why applyDialogBackground repeats the
        // background and text-colour work after show().
        customizeDialog(dialog);
        // show() must come before the styling calls below, since the buttons do not exist until
        // the dialog has been created by showing it.
        dialog.show();
        
        // 美化按钮
        styleDialogButtons(dialog, false, false, false);
        // Posts its work to the decor view, so the background and text colours are applied after
        // the shown dialog's view tree is in place.
        applyDialogBackground(dialog);
        
        return dialog;
    }
    
    /**
     * 确认对话框（双按钮）
     */
    public static AlertDialog showConfirmDialog(Context context, String title, String message,
                                                String positiveButton, String negativeButton,
                                                OnDialogClickListener positiveListener,
                                                OnDialogClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);
        
        // Unlike the info and danger variants, the button labels here get no fallback text;
        // callers must supply both.
        builder.setTitle(title)
               .setMessage(message)
               .setPositiveButton(positiveButton, positiveListener != null ? 
                   (dialogInterface, which) -> positiveListener.onClick() : null)
               .setNegativeButton(negativeButton, negativeListener != null ?
                   (dialogInterface, which) -> negativeListener.onClick() : null)
               .setCancelable(true);
        
        AlertDialog dialog = builder.create();
        customizeDialog(dialog);
        dialog.show();
        
        // 美化按钮
        styleDialogButtons(dialog, false, false, false);
        applyDialogBackground(dialog);
        
        return dialog;
    }
    
    /**
     * 危险操作对话框（删除等）
     */
    public static AlertDialog showDangerDialog(Context context, String title, String message,
                                               String actionButton, OnDialogClickListener actionListener) {
        // The action label defaults to "删除". The negative "取消" button always has a null listener,
        // so it only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(actionButton != null ? actionButton : "删除",
                    actionListener != null ? (dialogInterface, which) -> actionListener.onClick() : null)
                .setNegativeButton("取消", null)
                .setCancelable(true)
                .create();
        
        customizeDialog(dialog);
        dialog.show();
        
        // 按钮样式：删除按钮红色
        styleDialogButtons(dialog, true, false, false);
        applyDialogBackground(dialog);
        
        return dialog;
    }
    
    /**
     * 输入对话框
     */
    public static AlertDialog showInputDialog(Context context, String title, String message,
                                              String hint, String defaultValue, 
                                              int inputType, OnInputConfirmListener listener) {
        // 创建输入框
        EditText editText = createStyledEditText(context);
        // The hint is set unconditionally; a null hint simply shows none.
        editText.setHint(hint);
        if (defaultValue != null) {
            editText.setText(defaultValue);
            // Moves the cursor to the end of the prefilled text. For example, "abc" puts the caret
            // at index 3, so typing appends.
            editText.setSelection(defaultValue.length());
        }
        // Set last, so the caller's input type decides keyboard and text handling on top of the
        // defaults from createStyledEditText.
        editText.setInputType(inputType);
        
        // 创建容器
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // These margins are raw pixels, not density-independent units.
        containerParams.setMargins(50, 20, 50, 20);
        container.setLayoutParams(containerParams);
        container.addView(editText);
        
        // The positive button is given a null listener here. Its real handler is installed after
        // show(), once getButton can return it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialogTheme)
                .setTitle(title)
                .setView(container)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .setCancelable(true);
        
        // The message is only set when it is non-empty, so an empty string does not add a blank
        // message area above the input.
        if (message != null && !message.isEmpty()) {
            builder.setMessage(message);
        }
        
        AlertDialog dialog = builder.create();
        customizeDialog(dialog);
        dialog.show();
        
        // 自定义确定按钮逻辑
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Setting the button's own OnClickListener replaces AlertDialog's internal handler, which
        // also removes the automatic dismiss. The dialog therefore closes only through the
        // explicit dismiss() below.
        positiveButton.setOnClickListener(v -> {
            // Input is trimmed before the check. For example, "  abc " is delivered as "abc",
            // while "   " becomes empty, triggers the shake and keeps the dialog open.
            String input = editText.getText().toString().trim();
            if (input.isEmpty()) {
                shakeView(editText);
                return;
            }
            if (listener != null) {
                listener.onConfirm(input);
            }
            // Dismissal happens after the listener returns. If onConfirm throws, the dialog stays
            // open.
            dialog.dismiss();
        });
        
        // 美化按钮
        styleDialogButtons(dialog, false, false, false);
        // The touch listener added by styleDialogButtons returns false, so it does not block the
        // custom click handler installed above.
        applyDialogBackground(dialog);
        
        // 自动聚焦输入框
        editText.requestFocus();
        // 显示软键盘
        Window window = dialog.getWindow();
        if (window != null) {
            // Asks the system to show the soft keyboard when this window gains focus, together
            // with the requestFocus call on the input field.
            window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        
        return dialog;
    }
    
    /**
     * 三按钮对话框
     */
    public static AlertDialog showThreeButtonDialog(Context context, String title, String message,
                                                    String positiveButton, String negativeButton, String neutralButton,
                                                    OnDialogClickListener positiveListener,
                                                    OnDialogClickListener negativeListener,
                                                    OnDialogClickListener neutralListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);
        
        // Same wiring as the confirm dialog, plus a neutral button. Any null listener leaves that
        // button as dismiss-only.
        builder.setTitle(title)
               .setMessage(message)
               .setPositiveButton(positiveButton, positiveListener != null ? 
                   (dialogInterface, which) -> positiveListener.onClick() : null)
               .setNegativeButton(negativeButton, negativeListener != null ?
                   (dialogInterface, which) -> negativeListener.onClick() : null)
               .setNeutralButton(neutralButton, neutralListener != null ?
                   (dialogInterface, which) -> neutralListener.onClick() : null)
               .setCancelable(true);
        
        AlertDialog dialog = builder.create();
        customizeDialog(dialog);
        dialog.show();
        
        // 美化按钮
        styleDialogButtons(dialog, false, false, false);
        applyDialogBackground(dialog);
        
        return dialog;
    }
    
    /**
     * 为 Dialog 应用统一的背景样式
     */
    private static void applyDialogBackground(AlertDialog dialog) {
        if (dialog == null) return;
        
        // Posting defers the work to a later pass of the UI message queue, after show() has
        // installed the dialog's layout in the content frame.
        dialog.getWindow().getDecorView().post(() -> {
            try {
                // Going to the root view and searching for android.R.id.content again reaches the
                // dialog's content frame. Its first child is the dialog layout's own root.
                View rootView = dialog.getWindow().getDecorView()
                    .findViewById(android.R.id.content).getRootView();
                
                // 查找真正的 Dialog 容器
                View dialogContainer = rootView.findViewById(android.R.id.content);
                if (dialogContainer instanceof ViewGroup) {
                    ViewGroup container = (ViewGroup) dialogContainer;
                    if (container.getChildCount() > 0) {
                        View firstChild = container.getChildAt(0);
                        if (firstChild != null) {
                            // 设置 dialog_background 背景
                            firstChild.setBackgroundResource(R.drawable.dialog_background);
                            
                            // 设置文字颜色
                            applyTextColors(firstChild);
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions are only printed, so a failed restyle leaves a working dialog with
                // the theme's default look.
                e.printStackTrace();
            }
        });
    }
    
    /**
     * 递归设置所有文字颜色
     */
    private static void applyTextColors(View view) {
        if (view == null) return;
        
        // 不处理按钮
        if (view instanceof Button) {
            // Buttons are skipped so the text colours set by styleDialogButtons are not
            // overwritten.
            return;
        }
        
        // 设置标题和消息颜色
        View title = view.findViewById(android.R.id.title);
        // findViewById searches this view and all its descendants, so the title and message are
        // found at any depth. The recursion repeats the same lookups on subgroups, which only
        // reapplies the same colours.
        if (title instanceof TextView) {
            ((TextView) title).setTextColor(Color.parseColor("#212121"));
        }
        
        View message = view.findViewById(android.R.id.message);
        if (message instanceof TextView) {
            ((TextView) message).setTextColor(Color.parseColor("#424242"));
        }
        
        // 递归处理子视图
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // 不处理按钮
                if (child instanceof Button) {
                    continue;
                }
                // Non-button TextViews are recoloured only when their current colour is exactly
                // opaque white. Any other colour set by the theme is left as is.
                if (child instanceof TextView) {
                    TextView textView = (TextView) child;
                    // 只处理白色文字
                    if (textView.getCurrentTextColor() == Color.WHITE) {
                        textView.setTextColor(Color.parseColor("#212121"));
                    }
                }
                // Recursion covers every non-button child. Leaf views fall through after the two
                // id lookups, and nested groups are walked again.
                applyTextColors(child);
            }
        }
    }
    
    /**
     * 自定义 Dialog 基础样式
     */
    private static void customizeDialog(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            // 设置透明背景
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            
            // 设置窗口属性
            WindowManager.LayoutParams params = window.getAttributes();
            // Full width combined with the decor view's 40-pixel side padding below leaves a fixed
            // gap at each screen edge.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
            
            // 设置内边距
            View decorView = window.getDecorView();
            if (decorView != null) {
                decorView.setPadding(40, 0, 40, 0);
                
                // 尝试查找对话框的根视图并应用背景
                View contentView = decorView.findViewById(android.R.id.content);
                if (contentView != null && contentView instanceof ViewGroup) {
                    ViewGroup container = (ViewGroup) contentView;
                    // Before show() this frame is usually still empty. In that case this block
                    // does nothing and applyDialogBackground does the work after showing.
                    if (container.getChildCount() > 0) {
                        // 获取第一个子视图
                        View dialogView = container.getChildAt(0);
                        if (dialogView != null) {
                            // 直接设置背景
                            dialogView.setBackgroundResource(R.drawable.dialog_background);
                            
                            // 递归设置所有文字颜色
                            applyTextColors(dialogView);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 美化按钮样式
     */
    private static void styleDialogButtons(AlertDialog dialog, boolean isPositiveDanger, 
                                          boolean isNegativeDanger, boolean isNeutralDanger) {
        // Each button is looked up and checked for null, so a dialog without a negative or neutral
        // button is handled without error.
        if (dialog == null) return;
        
        // 确定按钮
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            if (isPositiveDanger) {
                positiveButton.setBackgroundResource(R.drawable.dialog_button_danger);
            } else {
                positiveButton.setBackgroundResource(R.drawable.dialog_button_positive);
            }
            // Positive text is white in both the danger and normal cases; only the background
            // drawable changes.
            positiveButton.setTextColor(Color.WHITE);
            positiveButton.setAllCaps(false);
            positiveButton.setPadding(40, 20, 40, 20);
            positiveButton.setTextSize(16);
            positiveButton.setTypeface(positiveButton.getTypeface(), android.graphics.Typeface.BOLD);
            
            // 添加按压缩放效果
            positiveButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).start();
                } else if (event.getAction() == android.view.MotionEvent.ACTION_UP || 
                           event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                }
                return false;
            });
        }
        
        // 取消按钮
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            if (isNegativeDanger) {
                negativeButton.setBackgroundResource(R.drawable.dialog_button_danger);
                negativeButton.setTextColor(Color.WHITE);
            } else {
                negativeButton.setBackgroundResource(R.drawable.dialog_button_negative);
                // Non-danger negative buttons get grey text on the negative drawable, so they read
                // as secondary next to the white-on-colour positive button.
                negativeButton.setTextColor(Color.parseColor("#5a5a5a"));
            }
            negativeButton.setAllCaps(false);
            negativeButton.setPadding(40, 20, 40, 20);
            negativeButton.setTextSize(16);
            negativeButton.setTypeface(negativeButton.getTypeface(), android.graphics.Typeface.BOLD);
            
            // 添加按压缩放效果
            negativeButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).start();
                } else if (event.getAction() == android.view.MotionEvent.ACTION_UP || 
                           event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                }
                return false;
            });
        }
        
        // 中立按钮
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (neutralButton != null) {
            if (isNeutralDanger) {
                neutralButton.setBackgroundResource(R.drawable.dialog_button_danger);
                neutralButton.setTextColor(Color.WHITE);
            } else {
                // The non-danger neutral button reuses the positive drawable with white text, so
                // it looks like the positive button. Only the danger flag switches it to the
                // danger drawable.
                neutralButton.setBackgroundResource(R.drawable.dialog_button_positive);
                neutralButton.setTextColor(Color.WHITE);
            }
            neutralButton.setAllCaps(false);
            neutralButton.setPadding(40, 20, 40, 20);
            neutralButton.setTextSize(16);
            neutralButton.setTypeface(neutralButton.getTypeface(), android.graphics.Typeface.BOLD);
            
            // 添加按压缩放效果
            neutralButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).start();
                } else if (event.getAction() == android.view.MotionEvent.ACTION_UP || 
                           event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                }
                return false;
            });
        }
    }
    
    /**
     * 创建美化的 EditText
     */
    private static EditText createStyledEditText(Context context) {
        EditText editText = new EditText(context);
        editText.setBackgroundResource(R.drawable.dialog_input_background);
        editText.setTextColor(Color.parseColor("#212121"));
        editText.setTextSize(16);
        // Padding values are in pixels. Single-line mode keeps Enter from adding new lines unless
        // the caller's input type later overrides it.
        editText.setPadding(40, 30, 40, 30);
        editText.setSingleLine(true);
        editText.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        return editText;
    }
    
    /**
     * 输入框抖动动画（输入为空时）
     */
    private static void shakeView(View view) {
        // Chains four 50 ms moves to -10, +10, -10 and back to 0 pixels through end actions, about
        // 200 ms in total. The view finishes at its original position, so repeated shakes start
        // from rest.
        view.animate()
            .translationX(-10)
            .setDuration(50)
            .withEndAction(() -> 
                view.animate()
                    .translationX(10)
                    .setDuration(50)
                    .withEndAction(() ->
                        view.animate()
                            .translationX(-10)
                            .setDuration(50)
                            .withEndAction(() ->
                                view.animate()
                                    .translationX(0)
                                    .setDuration(50)
                                    .start()
                            )
                            .start()
                    )
                    .start()
            )
            .start();
    }
    
    /**
     * 点击监听器接口
     */
    public interface OnDialogClickListener {
        /**
         * Takes no arguments because the wrapping lambdas discard the DialogInterface and the
         * button index.
         */
        void onClick();
    }
    
    /**
     * 输入确认监听器接口
     */
    public interface OnInputConfirmListener {
        /**
         * Receives the trimmed text, which is never empty because empty input is rejected before
         * this is called.
         */
        void onConfirm(String input);
    }
}

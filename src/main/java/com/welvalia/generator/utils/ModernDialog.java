/*
 * Builds and shows modal dialogs from one inflated layout, R.layout.dialog_modern, by revealing
 * only the part each dialog kind needs. Every public show method follows the same order:
 * createBaseDialog, inflate, setupTitle, setupMessage, then a button row or content area, then
 * setContentView, show, and return the dialog. Overloads without iconRes pass 0, which setupTitle
 * takes to mean no icon. Action buttons close the dialog through addDismissAnimation, which fades
 * and shrinks the content before dismissing. The choice dialogs keep selection state in local
 * containers captured by click lambdas, and those containers are read only when the positive
 * button is pressed.
 */
package com.welvalia.generator.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvalia.generator.R;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModernDialog {

    // Dialog类型常量
    public static final int TYPE_INFO = 0;  // 信息弹窗（单按钮）
    public static final int TYPE_CONFIRM = 1;  // 确认弹窗（双按钮）
    public static final int TYPE_DANGER = 2;  // 危险操作
    public static final int TYPE_INPUT = 3;  // 输入弹窗
    public static final int TYPE_THREE_BUTTON = 4;  // 三按钮弹窗

    // 点击回调接口
    public interface OnDialogClickListener {
        /**
         * Called from a button's click handler before the dismiss animation starts, so it runs
         * while the dialog is still showing.
         */
        void onClick();
    }

    // 输入确认回调
    public interface OnInputListener {
        /**
         * Receives the EditText text after trim(); showInput never calls it with an empty or
         * whitespace-only string.
         */
        void onConfirm(String input);
    }

    // 单选选择回调
    public interface OnSingleChoiceListener {
        /**
         * Position is the last tapped item, or the selectedIndex passed in if no item was tapped
         * before confirming.
         */
        void onItemSelected(int position);
    }

    // 多选确认回调 (Category -> Selected Options)
    public interface OnMultiOptionSelectedListener {
        /**
         * Keys are category titles; each list holds the tapped options in the order they were
         * selected, and it is empty for a category with no selection.
         */
        void onSelected(Map<String, List<String>> selectedOptions);
    }

    /**
     * 显示信息弹窗（单按钮）
     */
    public static Dialog showInfo(Context context, String title, String message, String buttonText, OnDialogClickListener listener) {
        // Icon id 0 makes setupTitle leave the icon hidden.
        return showInfo(context, title, message, buttonText, listener, 0);
    }

    /**
     * 显示信息弹窗（带图标）
     */
    public static Dialog showInfo(Context context, String title, String message, String buttonText, OnDialogClickListener listener, int iconRes) {
        // The layout is inflated with a null parent, so the views are configured while detached
        // and attached only by setContentView below.
        Dialog dialog = createBaseDialog(context);
        View view = dialog.getLayoutInflater().inflate(R.layout.dialog_modern, null);

        // 设置标题
        setupTitle(view, title, iconRes);

        // 设置消息
        setupMessage(view, message);

        // 设置单按钮
        setupSingleButton(view, buttonText, listener, dialog);

        // Content is set after all setup, so the find and set calls above act on the same view
        // tree that gets shown.
        dialog.setContentView(view);
        dialog.show();

        return dialog;
    }

    /**
     * 显示确认弹窗（双按钮）
     */
    public static Dialog showConfirm(Context context, String title, String message,
                                      String positiveText, String negativeText,
                                      OnDialogClickListener positiveListener,
                                      OnDialogClickListener negativeListener) {
        return showConfirm(context, title, message, positiveText, negativeText, positiveListener, negativeListener, 0);
    }

    /**
     * 显示确认弹窗（带图标）
     */
    public static Dialog showConfirm(Context context, String title, String message,
                                      String positiveText, String negativeText,
                                      OnDialogClickListener positiveListener,
                                      OnDialogClickListener negativeListener, int iconRes) {
        Dialog dialog = createBaseDialog(context);
        View view = dialog.getLayoutInflater().inflate(R.layout.dialog_modern, null);

        // 设置标题
        setupTitle(view, title, iconRes);

        // 设置消息
        setupMessage(view, message);

        // 设置双按钮
        setupTwoButtons(view, positiveText, negativeText, positiveListener, negativeListener, dialog);

        dialog.setContentView(view);
        dialog.show();

        return dialog;
    }

    /**
     * 显示危险操作弹窗
     */
    public static Dialog showDanger(Context context, String title, String message, String buttonText, OnDialogClickListener listener) {
        return showDanger(context, title, message, buttonText, listener, 0);
    }

    /**
     * 显示危险操作弹窗（带图标）
     */
    public static Dialog showDanger(Context context, String title, String message, String buttonText, OnDialogClickListener listener, int iconRes) {
        Dialog dialog = createBaseDialog(context);
        View view = dialog.getLayoutInflater().inflate(R.layout.dialog_modern, null);

        // 设置标题
        setupTitle(view, title, iconRes);

        // 设置消息
        setupMessage(view, message);

        // 设置单按钮（危险样式背景）
        Button button = view.findViewById(R.id.dialog_button_single);
        button.setText(buttonText);
        // Reuses the single-button slot but swaps in the danger background; unlike
        // setupTwoButtons, no press animation is attached here.
        button.setBackgroundResource(R.drawable.dialog_button_danger);
        button.setVisibility(View.VISIBLE);

        // The listener may be null, in which case the button only dismisses.
        button.setOnClickListener(v -> {
            if (listener != null) listener.onClick();
            addDismissAnimation(dialog);
        });

        dialog.setContentView(view);
        dialog.show();

        return dialog;
    }

    /**
     * 显示输入弹窗
     */
    public static Dialog showInput(Context context, String title, String message, String hint, String initialText, int inputType, OnInputListener listener) {
        return showInput(context, title, message, hint, initialText, inputType, listener, 0);
    }

    /**
     * 显示输入弹窗（带图标）
     */
    public static Dialog showInput(Context context, String title, String message, String hint, String initialText, int inputType, OnInputListener listener, int iconRes) {
        Dialog dialog = createBaseDialog(context);
        View view = dialog.getLayoutInflater().inflate(R.layout.dialog_modern, null);

        // 设置标题
        setupTitle(view, title, iconRes);

        // 设置消息
        setupMessage(view, message);

        // 创建输入框
        EditText editText = new EditText(context);
        editText.setHint(hint);
        // A null initial text becomes an empty field rather than being passed to setText.
        editText.setText(initialText != null ? initialText : "");
        // inputType takes android.text.InputType flags, for example a number or password class.
        editText.setInputType(inputType);
        editText.setTextSize(15);
        editText.setTextColor(0xFF212121);
        editText.setHintTextColor(0xFF999999);
        editText.setBackground(context.getDrawable(R.drawable.dialog_input_background));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins and padding here are raw pixels, not dp, so they look smaller on denser screens.
        params.setMargins(0, 16, 0, 16);
        editText.setLayoutParams(params);
        editText.setPadding(24, 16, 24, 16);

        // 添加到对话框
        FrameLayout container = view.findViewById(R.id.dialog_input_container);
        container.addView(editText);

        // 显示输入布局
        View inputLayout = view.findViewById(R.id.dialog_input_layout);
        inputLayout.setVisibility(View.VISIBLE);

        // 设置按钮
        Button btnCancel = view.findViewById(R.id.dialog_button_input_cancel);
        Button btnConfirm = view.findViewById(R.id.dialog_button_input_confirm);

        // Cancel only dismisses; it never calls the input listener.
        btnCancel.setOnClickListener(v -> addDismissAnimation(dialog));
        btnConfirm.setOnClickListener(v -> {
            // Trimming first means input such as "  " counts as empty, shakes the field and keeps
            // the dialog open.
            String input = editText.getText().toString().trim();
            if (input.isEmpty()) {
                // 输入为空时抖动提示
                shakeView(editText);
                return;
            }
            // The listener is not null-checked, so callers of showInput must pass one.
            listener.onConfirm(input);
            addDismissAnimation(dialog);
        });

        dialog.setContentView(view);
        dialog.show();
        // Focus is requested after show() so the field is focused in the window that is now on
        // screen.
        editText.requestFocus();

        return dialog;
    }

    /**
     * 显示三按钮对话框
     */
    public static Dialog showThreeButton(Context context, String title, String message,
                                          String positiveText, String negativeText, String neutralText,
                                          OnDialogClickListener positiveListener,
                                          OnDialogClickListener negativeListener,
                                          OnDialogClickListener neutralListener) {
        return showThreeButton(context, title, message, positiveText, negativeText, neutralText,
                positiveListener, negativeListener, neutralListener, 0);
    }

    /**
     * 显示三按钮对话框（带图标）
     */
    public static Dialog showThreeButton(Context context, String title, String message,
                                          String positiveText, String negativeText, String neutralText,
                                          OnDialogClickListener positiveListener,
                                          OnDialogClickListener negativeListener,
                                          OnDialogClickListener neutralListener, int iconRes) {
        Dialog dialog = createBaseDialog(context);
        View view = dialog.getLayoutInflater().inflate(R.layout.dialog_modern, null);

        // 设置标题
        setupTitle(view, title, iconRes);

        // 设置消息
        setupMessage(view, message);

        // 设置三按钮
        setupThreeButtons(view, positiveText, negativeText, neutralText,
                positiveListener, negativeListener, neutralListener, dialog);

        dialog.setContentView(view);
        dialog.show();

        return dialog;
    }

    /**
     * 快速显示确认操作
     */
    public static Dialog showConfirmAction(Context context, String title, String message, String positiveText, OnDialogClickListener listener) {
        // Fixed cancel label with a null negative listener, so cancel just dismisses the dialog.
        return showConfirm(context, title, message, positiveText, "取消", listener, null, 0);
    }

    /**
     * 快速显示确认操作（带图标）
     */
    public static Dialog showConfirmAction(Context context, String title, String message, String positiveText, OnDialogClickListener listener, int iconRes) {
        return showConfirm(context, title, message, positiveText, "取消", listener, null, iconRes);
    }

    /**
     * 显示单选对话框
     */
    public static Dialog showSingleChoice(Context context, String title, String message, String[] items, int selectedIndex, OnSingleChoiceListener listener) {
        return showSingleChoice(context, title, message, items, selectedIndex, listener, 0);
    }

    /**
     * 显示单选对话框（带图标）
     */
    public static Dialog showSingleChoice(Context context, String title, String message, String[] items, int selectedIndex, OnSingleChoiceListener listener, int iconRes) {
        Dialog dialog = createBaseDialog(context);
        View view = dialog.getLayoutInflater().inflate(R.layout.dialog_modern, null);

        // 设置标题
        setupTitle(view, title, iconRes);

        // 设置消息
        setupMessage(view, message);

        // A one-element array lets the click lambdas update the selection, since captured locals
        // must be effectively final. With selectedIndex -1 no item starts highlighted, and
        // confirming without a tap reports -1.
        final int[] currentSelection = {selectedIndex};

        // 创建按钮容器
        ChipGroup flowLayout = new ChipGroup(context);
        flowLayout.setChipSpacingHorizontal(12);
        flowLayout.setChipSpacingVertical(12);
        flowLayout.setPadding(0, 16, 0, 16);

        // 动态生成按钮
        float density = context.getResources().getDisplayMetrics().density;
        int paddingH = (int) (20 * density);
        int paddingV = (int) (12 * density);

        for (int i = 0; i < items.length; i++) {
            final int index = i;
            TextView btn = new TextView(context);
            btn.setText(items[i]);
            btn.setTextSize(14);
            btn.setPadding(paddingH, paddingV, paddingH, paddingV);
            btn.setGravity(Gravity.CENTER);
            btn.setClickable(true);
            btn.setFocusable(true);

            // 设置初始状态
            btn.setSelected(i == selectedIndex);
            // The selector background reacts to setSelected, while text colour and weight are set
            // by hand to match: white and bold when selected, grey and normal otherwise.
            btn.setBackgroundResource(R.drawable.genre_item_selector);
            btn.setTextColor(i == selectedIndex ? 0xFFFFFFFF : 0xFFCCCCCC);
            if (i == selectedIndex) {
                btn.setTypeface(null, android.graphics.Typeface.BOLD);
            }

            btn.setOnClickListener(v -> {
                // 更新选中状态
                for (int j = 0; j < flowLayout.getChildCount(); j++) {
                    TextView child = (TextView) flowLayout.getChildAt(j);
                    child.setSelected(false);
                    child.setTextColor(0xFFCCCCCC);
                    child.setTypeface(null, android.graphics.Typeface.NORMAL);
                }
                btn.setSelected(true);
                btn.setTextColor(0xFFFFFFFF);
                btn.setTypeface(null, android.graphics.Typeface.BOLD);

                // Records the choice without closing; the value is reported only when the confirm
                // button is pressed.
                currentSelection[0] = index;

                // 点击动画
                btn.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100)
                        .withEndAction(() -> btn.animate().scaleX(1f).scaleY(1f).setDuration(100).start())
                        .start();
            });

            flowLayout.addView(btn);
        }

        // 添加到对话框
        FrameLayout container = view.findViewById(R.id.dialog_content_container);
        // Clears whatever the layout placed in the content container so the item group is its only
        // child.
        container.removeAllViews();
        container.addView(flowLayout);
        container.setVisibility(View.VISIBLE);

        // 设置按钮
        setupTwoButtons(view, "确定", "取消", () -> {
            listener.onItemSelected(currentSelection[0]);
        }, null, dialog);

        dialog.setContentView(view);
        dialog.show();

        return dialog;
    }

    /**
     * 显示多选选项对话框
     */
    public static Dialog showMultiSelect(Context context, String title, String message, List<GenreOptionManager.OptionCategory> categories, OnMultiOptionSelectedListener listener) {
        return showMultiSelect(context, title, message, categories, listener, 0);
    }

    /**
     * 显示多选选项对话框（带图标）
     */
    public static Dialog showMultiSelect(Context context, String title, String message, List<GenreOptionManager.OptionCategory> categories, OnMultiOptionSelectedListener listener, int iconRes) {
        Dialog dialog = createBaseDialog(context);
        View view = dialog.getLayoutInflater().inflate(R.layout.dialog_modern, null);

        // 设置标题
        setupTitle(view, title, iconRes);

        // 设置消息
        setupMessage(view, message);

        // 使对话框更高，支持可滚动内容
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copies the attributes set by createBaseDialog so the 85% width survives, then sets the
        // height to 75% of the screen, for example 1800px on a 2400px screen.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.75);
        dialog.getWindow().setAttributes(lp);

        // 修改ScrollView以填充剩余空间
        ScrollView mainScrollView = view.findViewById(R.id.dialog_scroll_view);
        // Height 0 with weight 1 makes the scroll view take the space left between the title and
        // the buttons inside the fixed-height window. The cast requires its parent to be a
        // LinearLayout.
        if (mainScrollView != null) {
            LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) mainScrollView.getLayoutParams();
            scrollParams.height = 0;
            scrollParams.weight = 1.0f;
            mainScrollView.setLayoutParams(scrollParams);
        }

        // 使根布局填充整个对话框
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        // The root is made to fill the dialog so the weighted scroll view has the full 75% height
        // to share.
        view.setLayoutParams(rootParams);

        // 创建内容容器 - 垂直排列所有分类
        LinearLayout contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        contentContainer.setPadding(0, 0, 0, 20);

        // 用于收集所有选择
        final Map<String, List<String>> allSelections = new HashMap<>();

        float density = context.getResources().getDisplayMetrics().density;
        int paddingH = (int) (16 * density);
        int paddingV = (int) (8 * density);

        // 为每个分类创建一个部分
        for (GenreOptionManager.OptionCategory category : categories) {
            // 初始化此分类的选择列表
            allSelections.put(category.title, new ArrayList<>());

            // 分类标题
            TextView categoryTitle = new TextView(context);
            categoryTitle.setText(category.title);
            categoryTitle.setTextSize(15);
            categoryTitle.setTypeface(null, android.graphics.Typeface.BOLD);
            categoryTitle.setTextColor(0xFF333333);

            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            // Top margin reuses paddingH (16dp in pixels) and bottom reuses paddingV (8dp in
            // pixels); the left margin of 10 is raw pixels.
            titleParams.setMargins(10, paddingH, 0, paddingV);
            categoryTitle.setLayoutParams(titleParams);
            contentContainer.addView(categoryTitle);

            // 选项流式布局
            ChipGroup flowLayout = new ChipGroup(context);
            flowLayout.setChipSpacingHorizontal(12);
            flowLayout.setChipSpacingVertical(12);

            // 为每个选项创建按钮
            for (String option : category.options) {
                TextView btn = new TextView(context);
                btn.setText(option);
                btn.setTextSize(13);
                btn.setPadding(paddingH, paddingV, paddingH, paddingV);
                btn.setGravity(Gravity.CENTER);
                btn.setClickable(true);
                btn.setFocusable(true);
                btn.setBackgroundResource(R.drawable.genre_item_selector);
                btn.setTextColor(0xFFCCCCCC);

                btn.setOnClickListener(v -> {
                    // The state is read before it is flipped, so selected == false means this tap
                    // is a selection.
                    boolean selected = v.isSelected();
                    v.setSelected(!selected);

                    // The null checks guard the lookup, though every title was put into the map
                    // before its buttons were created.
                    List<String> selectedList = allSelections.get(category.title);
                    if (!selected) {
                        // 选中
                        if (selectedList != null) {
                            // add appends and remove drops the first equal string, so repeated
                            // option text in a category adds and removes one copy per tap.
                            selectedList.add(option);
                        }
                        btn.setTextColor(0xFFFFFFFF);
                        btn.setTypeface(null, android.graphics.Typeface.BOLD);

                        // 添加动画
                        v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(100)
                            .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(100).start())
                            .start();
                    } else {
                        // 取消选中
                        if (selectedList != null) {
                            selectedList.remove(option);
                        }
                        btn.setTextColor(0xFFCCCCCC);
                        btn.setTypeface(null, android.graphics.Typeface.NORMAL);
                    }
                });

                flowLayout.addView(btn);
            }

            contentContainer.addView(flowLayout);
        }

        // 添加内容到对话框的内容容器
        FrameLayout container = view.findViewById(R.id.dialog_content_container);
        container.removeAllViews();
        container.addView(contentContainer);
        container.setVisibility(View.VISIBLE);

        // 设置按钮 - "开始生成"和"取消"
        setupTwoButtons(view, "开始生成", "取消", () -> {
            listener.onSelected(allSelections);
        }, null, dialog);

        dialog.setContentView(view);
        dialog.show();

        return dialog;
    }

    // ==================== 私有辅助方法 ====================

    private static Dialog createBaseDialog(Context context) {
        // The theme comes from the app's CustomDialogTheme style, and every dialog here starts
        // from it.
        Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);

        // 设置对话框宽度
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Width is 85% of the screen width in pixels, for example 918px on a 1080px screen, and
        // the window is centred.
        lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85);
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        // 设置透明背景
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // 设置可取消
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private static void setupTitle(View view, String title, int iconRes) {
        TextView titleView = view.findViewById(R.id.dialog_title);
        ImageView iconView = view.findViewById(R.id.dialog_icon);
        View divider = view.findViewById(R.id.dialog_divider);

        // A null or empty title hides the whole title container, including the icon; the icon and
        // divider appear only when there is a title.
        if (title != null && !title.isEmpty()) {
            titleView.setText(title);
            if (iconRes != 0) {
                iconView.setImageResource(iconRes);
                iconView.setVisibility(View.VISIBLE);
            }
            divider.setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.dialog_title_container).setVisibility(View.GONE);
        }
    }

    private static void setupMessage(View view, String message) {
        TextView messageView = view.findViewById(R.id.dialog_message);
        // The message is set as given; a null message shows an empty text view.
        messageView.setText(message);
    }

    private static void setupSingleButton(View view, String buttonText, OnDialogClickListener listener, Dialog dialog) {
        Button button = view.findViewById(R.id.dialog_button_single);
        button.setText(buttonText);
        button.setVisibility(View.VISIBLE);

        button.setOnClickListener(v -> {
            if (listener != null) listener.onClick();
            addDismissAnimation(dialog);
        });
    }

    private static void setupTwoButtons(View view, String positiveText, String negativeText,
                                         OnDialogClickListener positiveListener,
                                         OnDialogClickListener negativeListener, Dialog dialog) {
        LinearLayout twoButtons = view.findViewById(R.id.dialog_two_buttons);
        twoButtons.setVisibility(View.VISIBLE);

        Button btnPositive = view.findViewById(R.id.dialog_button_positive);
        Button btnNegative = view.findViewById(R.id.dialog_button_negative);

        btnPositive.setText(positiveText);
        btnNegative.setText(negativeText);

        // Listeners run before the dismiss animation starts, and a null listener is skipped.
        btnPositive.setOnClickListener(v -> {
            if (positiveListener != null) positiveListener.onClick();
            addDismissAnimation(dialog);
        });

        btnNegative.setOnClickListener(v -> {
            if (negativeListener != null) negativeListener.onClick();
            addDismissAnimation(dialog);
        });

        // 添加按钮点击动画
        addButtonPressAnimation(btnPositive);
        addButtonPressAnimation(btnNegative);
    }

    private static void setupThreeButtons(View view, String positiveText, String negativeText, String neutralText,
                                           OnDialogClickListener positiveListener,
                                           OnDialogClickListener negativeListener,
                                           OnDialogClickListener neutralListener,
                                           Dialog dialog) {
        LinearLayout threeButtons = view.findViewById(R.id.dialog_three_buttons);
        threeButtons.setVisibility(View.VISIBLE);

        Button btnPositive = view.findViewById(R.id.dialog_button_positive_three);
        Button btnNegative = view.findViewById(R.id.dialog_button_negative_three);
        Button btnNeutral = view.findViewById(R.id.dialog_button_neutral);

        btnPositive.setText(positiveText);
        btnNegative.setText(negativeText);
        btnNeutral.setText(neutralText);

        btnPositive.setOnClickListener(v -> {
            if (positiveListener != null) positiveListener.onClick();
            addDismissAnimation(dialog);
        });

        btnNegative.setOnClickListener(v -> {
            if (negativeListener != null) negativeListener.onClick();
            addDismissAnimation(dialog);
        });

        btnNeutral.setOnClickListener(v -> {
            if (neutralListener != null) neutralListener.onClick();
            addDismissAnimation(dialog);
        });

        // 添加按钮点击动画
        addButtonPressAnimation(btnPositive);
        addButtonPressAnimation(btnNegative);
        addButtonPressAnimation(btnNeutral);
    }

    /**
     * 添加按钮点击缩放动画
     */
    private static void addButtonPressAnimation(Button button) {
        button.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                    break;
            }
            // Returning false leaves the touch unconsumed, so the button still receives the click
            // that runs its listener.
            return false;
        });
    }

    /**
     * 添加缩小淡出动画后关闭对话框
     */
    private static void addDismissAnimation(Dialog dialog) {
        // Animates android.R.id.content from the decor view, meaning the dialog's content frame,
        // not the window itself.
        View decorView = dialog.getWindow().getDecorView();
        View contentView = decorView.findViewById(android.R.id.content);

        // Fades to transparent and shrinks to 80% over 200ms, then dismisses in the end action;
        // without a content view it dismisses at once.
        if (contentView != null) {
            contentView.animate()
                    .alpha(0f)
                    .scaleX(0.8f)
                    .scaleY(0.8f)
                    .setDuration(200)
                    .withEndAction(dialog::dismiss)
                    .start();
        } else {
            dialog.dismiss();
        }
    }

    /**
     * 抖动视图（用于错误提示）
     */
    private static void shakeView(View view) {
        // Chains four 50ms steps to x offsets -15, 15, -10 and 0 pixels, each starting in the
        // previous end action, so the view ends back at its resting place after 200ms.
        view.animate().translationX(-15f).setDuration(50)
                .withEndAction(() -> view.animate().translationX(15f).setDuration(50)
                        .withEndAction(() -> view.animate().translationX(-10f).setDuration(50)
                                .withEndAction(() -> view.animate().translationX(0f).setDuration(50).start())
                                .start())
                        .start())
                .start();
    }
}

/*
 * Builds and shows the app's modal dialogs: confirm, danger alert, single-button info, text input,
 * loading, single choice, and the genre and tag picker. Most builders follow one sequence.
 * createDialog sizes a centered window with a transparent background. The shared dialog_modern
 * layout is inflated, and setTitle and setMessage fill its header. The builder then reveals one
 * button row or the input area, calls setContentView and finishes with showSafely. Button
 * callbacks run before the dialog is dismissed. The choice and genre dialogs keep their selection
 * in one-element arrays and a map captured by click listeners, and buildGenreSections rebuilds the
 * tag sections in place whenever the genre changes.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

import app.ui.MainModeCallback;
import com.google.android.material.chip.ChipGroup;
import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.model.NovelGenre;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 现代化通用对话框工具类
 * 提供确认、输入、信息提示对话框
 */
public final class DialogUtils {

    /** 单按钮操作回调 */
    public interface DialogAction {
        /**
         * Runs when the button it is attached to is clicked, before the dialog is dismissed; it
         * takes no arguments, so any result must come from state the caller captured.
         */
        void onConfirm();
    }

    /** 文本输入回调 */
    public interface InputCallback {
        /**
         * Receives the input field's text with surrounding whitespace removed, only when the
         * confirm button is tapped; cancel never calls it.
         */
        void onInput(String text);
    }

    /** 单选列表回调 */
    public interface ChoiceCallback {
        /**
         * Receives the zero-based index into the choices array of the tab that was selected when
         * confirm was tapped; the first tab counts as selected until another is tapped.
         */
        void onChoice(int which);
    }

    public interface DialogClickListener {
    }

    public interface ActionClickListener {
    }

    /**
     * 创建统一样式的Dialog
     */
    public static Dialog createDialog(Context context) {
        // 使用圆角主题
        Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);

        // 重新设置 Window 属性，确保 gravity 生效
        android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
        // Starts from the window's current attributes so that only width and gravity change; this
        // assumes getWindow() is non-null.
        params.copyFrom(dialog.getWindow().getAttributes());
        // Width is 85% of the screen width in pixels, truncated: a 1080-pixel-wide display gives
        // 918. Height is left as copied, so builders that need a fixed height set it afterwards,
        // as the choice and genre dialogs do.
        params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85); // 稍微窄一点
        params.gravity = android.view.Gravity.CENTER;
        dialog.getWindow().setAttributes(params);

        // 透明背景以便显示圆角
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Both the back button and taps outside close it. The dialog is returned unshown, so
        // callers must set its content and call showSafely.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    // 辅助方法：获取 Activity 引用
    public static Activity unwrapActivity(Context context) {
        // Walks down the ContextWrapper chain through getBaseContext until it reaches an Activity;
        // returns null for a null context or for a chain that ends in a context that is neither.
        if (context == null)
            return null;
        if (context instanceof Activity)
            return (Activity) context;
        if (context instanceof android.content.ContextWrapper)
            return unwrapActivity(((android.content.ContextWrapper) context).getBaseContext());
        return null;
    }

    /**
     * 安全显示 Dialog，避免 WindowManager$BadTokenException
     */
    public static void showSafely(Dialog dialog) {
        // When no Activity can be found, the finishing check is skipped and show() is still
        // attempted.
        Activity activity = unwrapActivity(dialog.getContext());
        if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
            return; // Activity 正在销毁或已销毁，不显示 Dialog
        }
        // Any exception from show() is caught and dropped, so the caller gets no signal and the
        // dialog stays hidden; a Dialog returned by a builder may therefore never have appeared.
        try {
            dialog.show();
        } catch (Exception e) {
            // 忽略所有异常
        }
    }

    /**
     * 缩放渐隐后关闭 Dialog，找不到内容视图时直接关闭
     */
    public static void dismissWithAnimation(Dialog dialog) {
        // Fades and shrinks the content root, not the window, over 200 ms and dismisses only when
        // the animation ends, so the dialog stays open and touchable for those 200 ms; the else
        // branch dismisses at once.
        View content = dialog.getWindow().getDecorView().findViewById(android.R.id.content);
        if (content != null) {
            content.animate().alpha(0f).scaleX(0.8f).scaleY(0.8f).setDuration(200)
                    .withEndAction(dialog::dismiss).start();
        } else {
            dialog.dismiss();
        }
    }

    /**
     * 确认对话框 (标题 + 消息 + YES/NO)
     */
    public static Dialog showConfirm(Context context, String title, String message,
                                     String yesText, String noText, DialogAction onYes) {
        // Passes no cancel callback and icon 0, so the cancel button only closes the dialog and no
        // icon is shown.
        return showConfirmWithIcon(context, title, message, yesText, noText, onYes, null, 0);
    }

    /**
     * Expects a view inflated from dialog_modern, which must contain dialog_message.
     */
    public static void setMessage(View view, String message) {
        TextView tvMessage = view.findViewById(R.id.dialog_message);
        tvMessage.setText(message);
    }

    /**
     * A null or empty title hides the whole title container, icon included, so iconResId has no
     * effect then; with a title the divider is shown, and the icon is shown only when iconResId is
     * non-zero.
     */
    public static void setTitle(View view, String title, int iconResId) {
        TextView tvTitle = view.findViewById(R.id.dialog_title);
        ImageView ivIcon = view.findViewById(R.id.dialog_icon);
        View divider = view.findViewById(R.id.dialog_divider);

        if (title != null && !title.isEmpty()) {
            tvTitle.setText(title);
            if (iconResId != 0) {
                ivIcon.setImageResource(iconResId);
                ivIcon.setVisibility(View.VISIBLE);
            }
            divider.setVisibility(View.VISIBLE);
        } else {
            // Hide title container if title is empty
            view.findViewById(R.id.dialog_title_container).setVisibility(View.GONE);
        }
    }

    /**
     * Reveals the two-button row and wires both buttons; each click runs its callback first and
     * then dismisses the dialog, and a null callback makes that button just close it.
     */
    public static void setButtons(View view, String yesText, String noText,
                                  DialogAction onYes, DialogAction onNo, Dialog dialog) {
        LinearLayout twoButtons = view.findViewById(R.id.dialog_two_buttons);
        twoButtons.setVisibility(View.VISIBLE);

        Button btnYes = view.findViewById(R.id.dialog_button_positive);
        Button btnNo = view.findViewById(R.id.dialog_button_negative);

        btnYes.setText(yesText);
        btnNo.setText(noText);

        // The listener captures dialog, so it must be the Dialog whose content view becomes this
        // view.
        btnYes.setOnClickListener(v -> {
            if (onYes != null)
                onYes.onConfirm();
            dialog.dismiss();
        });

        btnNo.setOnClickListener(v -> {
            if (onNo != null)
                onNo.onConfirm();
            dialog.dismiss();
        });

        // 按钮触摸反馈
        btnYes.setOnTouchListener(new ScaleTouchListener(2));
        btnNo.setOnTouchListener(new ScaleTouchListener(2));
    }

    /**
     * 确认对话框 (带图标)
     */
    public static Dialog showConfirmWithIcon(Context context, String title, String message,
                                             String yesText, String noText, DialogAction onYes, DialogAction onNo, int iconResId) {
        // Follows the same inflate, fill, setContentView and showSafely sequence as the other
        // dialog_modern builders; the returned dialog may not be showing if the Activity was
        // finishing.
        Dialog dialog = createDialog(context);
        View view = dialog.getLayoutInflater().inflate(R.layout.dialog_modern, null);

        setTitle(view, title, iconResId);
        setMessage(view, message);
        setButtons(view, yesText, noText, onYes, onNo, dialog);

        dialog.setContentView(view);

        showSafely(dialog);

        return dialog;
    }

    /**
     * 危险警告对话框
     */
    public static void showDangerAlert(Context context, String title, String message,
                                       String buttonText, DialogAction onConfirm) {
        // Uses the platform alert icon and the single-button row instead of the two-button row,
        // and returns nothing, so the caller cannot dismiss it from code.
        Dialog dialog = createDialog(context);
        View view = dialog.getLayoutInflater().inflate(R.layout.dialog_modern, null);

        setTitle(view, title, android.R.drawable.ic_dialog_alert);
        setMessage(view, message);

        Button singleBtn = view.findViewById(R.id.dialog_button_single);
        singleBtn.setText(buttonText);
        // The danger drawable replaces the single button's background; showSingleButton keeps the
        // layout default.
        singleBtn.setBackgroundResource(R.drawable.dialog_button_danger);
        singleBtn.setVisibility(View.VISIBLE);

        singleBtn.setOnClickListener(v -> {
            if (onConfirm != null)
                onConfirm.onConfirm();
            dialog.dismiss();
        });

        dialog.setContentView(view);

        showSafely(dialog);
    }

    /**
     * 普通信息对话框
     */
    public static Dialog showSingleButton(Context context, String title, String message,
                                          String buttonText, DialogAction onClick, int iconResId) {
        // Same single-button flow as showDangerAlert, but with the caller's icon and the default
        // button background, and it returns the dialog.
        Dialog dialog = createDialog(context);
        View view = dialog.getLayoutInflater().inflate(R.layout.dialog_modern, null);

        setTitle(view, title, iconResId);
        setMessage(view, message);

        Button singleBtn = view.findViewById(R.id.dialog_button_single);
        singleBtn.setText(buttonText);
        singleBtn.setVisibility(View.VISIBLE);

        singleBtn.setOnClickListener(v -> {
            if (onClick != null)
                onClick.onConfirm();
            dialog.dismiss();
        });

        dialog.setContentView(view);

        showSafely(dialog);

        return dialog;
    }

    /**
     * Adds an EditText created in code to the layout's input container. It uses the input area's
     * own cancel and confirm buttons instead of setButtons, so these buttons get no
     * ScaleTouchListener. inputType takes android.text.InputType flags.
     */
    public static void showInputDialog(Context context, String title, String message,
                                       String hint, String defaultText, int inputType,
                                       InputCallback callback) {
        Dialog dialog = createDialog(context);
        View view = dialog.getLayoutInflater().inflate(R.layout.dialog_modern, null);

        setTitle(view, title, 0); // 无图标

        // 输入框上方的描述文字
        setMessage(view, message);

        // 动态创建 EditText
        EditText etInput = new EditText(context);
        etInput.setHint(hint);
        // A null default becomes empty text instead of being passed to setText.
        etInput.setText(defaultText != null ? defaultText : "");
        etInput.setInputType(inputType);
        etInput.setTextSize(15);
        etInput.setTextColor(0xFF212121);
        etInput.setHintTextColor(0xFF999999);
        etInput.setBackground(context.getDrawable(R.drawable.dialog_input_background));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins and padding here are raw pixels, not scaled by display density as the genre
        // dialog's sizes are.
        params.setMargins(0, 16, 0, 16);
        etInput.setLayoutParams(params);
        etInput.setPadding(24, 16, 24, 16);

        // 添加到容器
        FrameLayout container = view.findViewById(R.id.dialog_input_container);
        container.addView(etInput);

        // 显示输入区域
        view.findViewById(R.id.dialog_input_layout).setVisibility(View.VISIBLE);

        // 设置按钮
        Button btnCancel = view.findViewById(R.id.dialog_button_input_cancel);
        Button btnConfirm = view.findViewById(R.id.dialog_button_input_confirm);

        // Cancel closes the dialog without calling the callback.
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnConfirm.setOnClickListener(v -> {
            // Text is trimmed before delivery, so input made only of spaces arrives as an empty
            // string.
            if (callback != null)
                callback.onInput(etInput.getText().toString().trim());
            dialog.dismiss();
        });

        dialog.setContentView(view);

        showSafely(dialog);

        // Focus is requested after showSafely, once the field belongs to a window that has been
        // shown or attempted.
        etInput.requestFocus();
    }

    /**
     * 显示加载对话框
     */
    public static Dialog showLoading(Context context, String message) {
        // Bypasses createDialog, so neither the 85% width nor the transparent background is
        // applied here; the caller owns the returned dialog and must dismiss it.
        Dialog dialog = new Dialog(context, R.style.LoadingDialogTheme);
        View view = dialog.getLayoutInflater().inflate(R.layout.dialog_loading, null);

        android.widget.TextView tvMessage = view.findViewById(R.id.loading_message);
        if (tvMessage != null) {
            tvMessage.setText(message);
        }

        dialog.setContentView(view);
        // Neither back nor outside taps can close it, so it stays until the caller dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setContentView(view);

        // 先显示，再设置窗口大小
        showSafely(dialog);

        // Size and gravity are applied after showSafely, so the window wraps the loading view; if
        // the Activity was finishing, the dialog was never shown but these attributes are still
        // set.
        android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = android.view.Gravity.CENTER;
        dialog.getWindow().setAttributes(params);

        return dialog;
    }

    /**
     * 显示单选弹窗 (Tab 样式)
     */
    public static void showChoiceDialog(Context context, String title, String message,
                                        String[] choices, ChoiceCallback callback) {
        Dialog dialog = createDialog(context);
        View view = dialog.getLayoutInflater().inflate(R.layout.dialog_modern, null);

        setTitle(view, title, 0);
        setMessage(view, message);

        // 限制高度为屏幕 75%
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Fixes the window height at 75% of the screen height, for example 1440 pixels on a
        // 1920-pixel-tall display, so a long list scrolls instead of growing the dialog.
        if (dialog.getWindow() != null) {
            params.copyFrom(dialog.getWindow().getAttributes());
            params.height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.75);
            dialog.getWindow().setAttributes(params);
        }

        // 让内容区域占满剩余空间
        ScrollView svContent = view.findViewById(R.id.dialog_scroll_view);
        if (svContent != null) {
            // Zero height with weight 1 lets the scroll view take whatever height is left after
            // the title, message and buttons inside the fixed window; the cast requires the scroll
            // view's parent in dialog_modern to be a LinearLayout.
            LinearLayout.LayoutParams svParams = (LinearLayout.LayoutParams) svContent.getLayoutParams();
            svParams.height = 0;
            svParams.weight = 1f;
            svContent.setLayoutParams(svParams);
        }

        // A one-element array lets the click lambdas change the selection that the confirm
        // callback reads later. It starts at 0 to match the preselected first tab, and with an
        // empty choices array confirm still reports 0.
        final int[] selectedWhich = {0};

        // 使用 ChipGroup 自动换行
        ChipGroup chipContainer = new ChipGroup(context);
        int spacing = 12;
        chipContainer.setChipSpacingHorizontal(spacing);
        chipContainer.setChipSpacingVertical(spacing);
        chipContainer.setPadding(0, 16, 0, 16); // 内部留白

        float density = context.getResources().getDisplayMetrics().density;
        int paddingH = (int) (20 * density);
        int paddingV = (int) (12 * density);

        for (int i = 0; i < choices.length; i++) {
            final int index = i;
            TextView tab = new TextView(context);
            tab.setText(choices[i]);
            tab.setTextSize(14);
            tab.setPadding(paddingH, paddingV, paddingH, paddingV);
            tab.setGravity(android.view.Gravity.CENTER);
            tab.setClickable(true);
            tab.setFocusable(true);

            // 初始状态
            boolean isSelected = (i == 0);
            // Only index 0 starts selected; the selector background draws the selected state, and
            // the text color and bold weight are set by hand to match it.
            tab.setSelected(isSelected);
            tab.setBackgroundResource(R.drawable.genre_item_selector);
            int textColor = isSelected ? 0xFFFFFFFF : 0xFFCCCCCC;
            tab.setTextColor(textColor);
            if (isSelected) {
                tab.setTypeface(null, android.graphics.Typeface.BOLD);
            }

            // 点击切换
            tab.setOnClickListener(v -> {
                // 重置所有选项的样式
                for (int j = 0; j < chipContainer.getChildCount(); j++) {
                    // Every child is reset before the tapped tab is marked, which leaves exactly
                    // one tab selected.
                    View child = chipContainer.getChildAt(j);
                    child.setSelected(false);
                    if (child instanceof TextView) {
                        ((TextView) child).setTextColor(0xFFCCCCCC);
                        ((TextView) child).setTypeface(null, android.graphics.Typeface.NORMAL);
                    }
                }

                v.setSelected(true);
                tab.setTextColor(0xFFFFFFFF);
                tab.setTypeface(null, android.graphics.Typeface.BOLD);
                // index is a per-iteration copy of i, so each lambda records its own position.
                selectedWhich[0] = index;
            });

            chipContainer.addView(tab);
        }

        // 将 chipContainer 添加到滚动区域
        FrameLayout flContainer = view.findViewById(R.id.dialog_content_container);
        // Clears anything already in the content container so the chip group is its only child.
        flContainer.removeAllViews();
        flContainer.addView(chipContainer);
        flContainer.setVisibility(View.VISIBLE);

        // 设置按钮
        setButtons(view, "确定", "取消", () -> {
            // Confirm reads the index at click time; cancel has no callback and only closes.
            if (callback != null) {
                callback.onChoice(selectedWhich[0]); // 返回选中的索引
            }
        }, null, dialog);

        dialog.setContentView(view);
        showSafely(dialog);
    }

    /**
     * 一键智写：小说类型与核心元素选择对话框
     */
    public static void showGenreDialog(
            MainActivity context,
            NovelGenre genre,
            MainModeCallback onGenerate) {

        // State lives in one-element arrays and a map so the genre chips, the rebuilt tag sections
        // and the confirm task all share the same objects.
        Dialog dialog = createDialog(context);
        View view = dialog.getLayoutInflater().inflate(R.layout.dialog_modern, null);

        setTitle(view, "一键智写", R.drawable.ic_generate);
        setMessage(view, "请选择您心仪的小说类型和核心元素，系统将为您全自动创作一部小说。");

        // 弹窗高度为屏幕 85%
        android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        // Window height is 85% of the screen height; the content scroll view below then fills the
        // space left, as in showChoiceDialog.
        params.height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.85);
        dialog.getWindow().setAttributes(params);

        // 设置滚动区域权重
        ScrollView svContent = view.findViewById(R.id.dialog_scroll_view);
        if (svContent != null) {
            LinearLayout.LayoutParams svParams = (LinearLayout.LayoutParams) svContent.getLayoutParams();
            svParams.height = 0;
            svParams.weight = 1f;
            svContent.setLayoutParams(svParams);
        }

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        // Display density converts dp to pixels: 110 dp at density 3.0 gives 330 pixels.
        float dp = context.getResources().getDisplayMetrics().density;

        // 关键状态
        final NovelGenre[] selectedGenre = { genre };
        // The same array object goes to every buildGenreSections call and tag listener, so a value
        // written into it is seen by later rebuilds and by the tone filter.
        final String[] selectedTone = { null }; // 基调选择，初始为 null
        // Maps a tag group title to its selected tags; buildGenreSections resets it on each
        // rebuild.
        final Map<String, List<String>> customTags = new HashMap<>();

        // ================= 小说类型 Section =================
        TextView tvGenreTitle = new TextView(context);
        tvGenreTitle.setText("📖 选择小说类型");
        tvGenreTitle.setTextSize(15);
        tvGenreTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        tvGenreTitle.setTextColor(0xFF333333);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(1 * 10, (int) (4 * dp), 0, (int) (8 * dp));
        tvGenreTitle.setLayoutParams(titleParams);
        container.addView(tvGenreTitle);

        // 使用 FrameLayout 包装 ScrollView，实现内滚动
        FrameLayout grScrollContainer = new FrameLayout(context);
        // Genre chips sit in a fixed 110 dp box with their own scroll view, so a long genre list
        // scrolls inside the box instead of pushing the tag sections down.
        LinearLayout.LayoutParams gsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (110 * dp));
        grScrollContainer.setLayoutParams(gsParams);
        grScrollContainer.setBackgroundResource(R.drawable.drawer_input_background);
        grScrollContainer.setPadding((int) (4 * dp), (int) (4 * dp), (int) (4 * dp), (int) (4 * dp));

        ScrollView gsClollScroller = new ScrollView(context);
        gsClollScroller.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gsClollScroller.setNestedScrollingEnabled(true); // 允许嵌套滚动

        ChipGroup genreChipContainer = new ChipGroup(context);
        int gap = (int) (8 * dp);
        genreChipContainer.setChipSpacingHorizontal(gap);
        genreChipContainer.setChipSpacingVertical(gap);
        genreChipContainer.setPadding(gap, gap, gap, gap);

        // 构建类型标签
        for (NovelGenre g : NovelGenre.values()) {
            TextView tvGenre = new TextView(context);
            tvGenre.setText(g.getDisplayName());
            tvGenre.setTextSize(13);
            tvGenre.setPadding((int) (14 * dp), gap, (int) (14 * dp), gap);
            tvGenre.setGravity(android.view.Gravity.CENTER);
            tvGenre.setClickable(true);
            tvGenre.setFocusable(true);

            // 初始状态
            tvGenre.setBackgroundResource(R.drawable.genre_item_selector);
            // The genre passed in starts highlighted; if it is null, no chip starts selected.
            boolean isSelected = (g == selectedGenre[0]);
            tvGenre.setSelected(isSelected);
            tvGenre.setTextColor(isSelected ? 0xFFFFFFFF : 0xFFCCCCCC);
            if (isSelected) {
                tvGenre.setTypeface(null, android.graphics.Typeface.BOLD);
            }

            tvGenre.setOnClickListener(v -> {
                // The shared holder is updated before the rebuild, so the array handed to the
                // confirm task already holds the new genre.
                selectedGenre[0] = g;

                // 更新 UI
                for (int i = 0; i < genreChipContainer.getChildCount(); i++) {
                    View child = genreChipContainer.getChildAt(i);
                    if (child instanceof TextView) {
                        ((TextView) child).setTextColor(0xFFCCCCCC);
                        child.setSelected(false);
                        ((TextView) child).setTypeface(null, android.graphics.Typeface.NORMAL);
                    }
                }
                tvGenre.setTextColor(0xFFFFFFFF);
                v.setSelected(true);
                tvGenre.setTypeface(null, android.graphics.Typeface.BOLD);

                // 按新类型刷新下方核心元素
                buildGenreSections(context, g, container, customTags, dp, selectedTone);
            });

            genreChipContainer.addView(tvGenre);
        }

        gsClollScroller.addView(genreChipContainer);
        grScrollContainer.addView(gsClollScroller);
        container.addView(grScrollContainer);

        // ================= 动态 Element 加载 =================
        // 直接构建 Elements
        buildGenreSections(context, genre, container, customTags, dp, selectedTone);

        // ================= 设置按钮 =================
        FrameLayout contentContainer = view.findViewById(R.id.dialog_content_container);
        // Replaces any content in the layout's content container with the column built above.
        contentContainer.removeAllViews();
        contentContainer.addView(container);
        contentContainer.setVisibility(View.VISIBLE);

        // GenreSelectTask receives the genre holder array and the tag map themselves, not their
        // current values, so later taps change what it can read.
        setButtons(view, "开始魔法创作", "取消", new GenreSelectTask(onGenerate, selectedGenre, customTags), null, dialog);

        dialog.setContentView(view);
        showSafely(dialog);
    }

    // ================= 动态元素构建方法 =================
    public static void buildGenreSections(
            Context context,
            NovelGenre genre,
            LinearLayout container,
            Map<String, List<String>> selectedMap,
            float dp,
            String[] selectedTone) {

        // 查找带标记的元素容器：不存在则新建，存在则清空后重建
        LinearLayout swContainer = null;

        // 遍历查找是否有标记的容器
        for (int i = 0; i < container.getChildCount(); i++) {
            // Searches direct children only. The tag lets repeated calls reuse one sections
            // container instead of stacking new ones.
            View child = container.getChildAt(i);
            if ("sw_element_container".equals(child.getTag())) {
                swContainer = (LinearLayout) child;
                break;
            }
        }

        // On the first call the new container is appended after the genre box; later calls clear
        // it in place, so it keeps its position.
        if (swContainer == null) {
            swContainer = new LinearLayout(context);
            swContainer.setOrientation(LinearLayout.VERTICAL);
            swContainer.setTag("sw_element_container");
            container.addView(swContainer);
        } else {
            // 清空容器内容，准备重新构建
            swContainer.removeAllViews();
        }

        // 保留目标频道和叙事视角的选择
        List<String> targetChannels = selectedMap.get("目标频道");
        // Selections under these two titles survive a rebuild, and every other group's choices are
        // dropped by clear(). For example, tags chosen under 目标频道 and under a genre group,
        // followed by a genre switch, keep only the 目标频道 choices.
        List<String> narrativeStyles = selectedMap.get("叙事视角");

        selectedMap.clear();

        // 恢复目标频道和叙事视角
        if (targetChannels != null && !targetChannels.isEmpty()) {
            // Copies are stored, and empty lists are not restored, so these keys stay absent until
            // the loop below adds them for groups the catalog returns.
            selectedMap.put("目标频道", new ArrayList<>(targetChannels));
        }
        if (narrativeStyles != null && !narrativeStyles.isEmpty()) {
            selectedMap.put("叙事视角", new ArrayList<>(narrativeStyles));
        }

        // 标题
        TextView tvElem = new TextView(context);
        tvElem.setText("✨ 定制核心元素");
        tvElem.setTextSize(15);
        tvElem.setTypeface(null, android.graphics.Typeface.BOLD);
        tvElem.setTextColor(0xFF333333);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(1 * 10, (int) (16 * dp), 0, (int) (8 * dp));
        tvElem.setLayoutParams(titleParams);
        swContainer.addView(tvElem);

        int tagGap = (int) (8 * dp);
        // Groups come from NovelTagCatalog for the current genre and tone; the tone also drives
        // the filter below.
        List<NovelTagCatalog.TagGroup> categories = NovelTagCatalog.buildTagGroups(genre, selectedTone[0]);

        for (NovelTagCatalog.TagGroup category : categories) {
            // 互斥分类过滤：如果用户选择了男频，则隐藏女频分类，反之亦然
            if (selectedTone[0] != null) {
                // Matching is by substring. A tone containing 男频 skips any group whose title
                // contains 女频, and the reverse. A tone containing both skips both kinds, and a
                // null tone skips nothing.
                boolean isMale = selectedTone[0].contains("男频");
                boolean isFemale = selectedTone[0].contains("女频");
                String categoryName = category.title;

                if (isMale && categoryName.contains("女频"))
                    continue;
                if (isFemale && categoryName.contains("男频"))
                    continue;
            }

            // 如果 MAP 中没有该分类，初始化
            if (!selectedMap.containsKey(category.title)) {
                // Every group that is shown gets a list, possibly empty; groups skipped by the
                // tone filter get no entry.
                selectedMap.put(category.title, new ArrayList<>());
            }

            // 副标题
            TextView tvCategory = new TextView(context);
            tvCategory.setText("• " + category.title);
            tvCategory.setTextSize(13);
            tvCategory.setTypeface(null, android.graphics.Typeface.BOLD);
            tvCategory.setTextColor(0xFF616161);
            LinearLayout.LayoutParams catParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            catParams.setMargins(1 * 10, (int) (12 * dp), 0, (int) (6 * dp));
            tvCategory.setLayoutParams(catParams);
            swContainer.addView(tvCategory);

            // ChipGroup
            ChipGroup tagChipContainer = new ChipGroup(context);
            tagChipContainer.setChipSpacingHorizontal(tagGap);
            tagChipContainer.setChipSpacingVertical(tagGap);

            for (String choice : category.tags) {
                TextView tvChoice = new TextView(context);
                tvChoice.setText(choice);
                tvChoice.setTextSize(12);
                int p = (int) (12 * dp);
                int pv = (int) (6 * dp);
                tvChoice.setPadding(p, pv, p, pv);
                tvChoice.setBackgroundResource(R.drawable.genre_item_selector);

                // 初始状态
                List<String> currentSelection = selectedMap.get(category.title);
                // After the reset above, only tags under the two preserved titles can start
                // selected.
                boolean isSelected = currentSelection != null && currentSelection.contains(choice);
                tvChoice.setSelected(isSelected);
                tvChoice.setTextColor(isSelected ? 0xFFFFFFFF : 0xFFCCCCCC);
                if (isSelected)
                    tvChoice.setTypeface(null, android.graphics.Typeface.BOLD);

                // Each chip gets its own listener holding the group, its chip row, the chip, the
                // tone holder, the tag text, the shared map, and the same context, genre,
                // container and dp this method received.
                tvChoice.setOnClickListener(
                        new TagChipClickListener(category, tagChipContainer, tvChoice, selectedTone, choice, selectedMap, context, genre, container, dp));

                tagChipContainer.addView(tvChoice);
            }
            // Each shown group adds its subtitle and then its chip row to the sections container,
            // in the order the catalog returned them.
            swContainer.addView(tagChipContainer);
        }
    }
}

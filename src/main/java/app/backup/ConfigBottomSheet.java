/*
 * Shows a bottom sheet where the user enters a story prompt and the outline and content chapter
 * counts. Clicks on five buttons go to GenerateClickListener and HelpClickListener, which pick
 * their branch from an action code. onViewCreated looks up the views, seeds the prompt from the
 * "initial_prompt" argument and wires the listeners only when both chapter inputs exist. It then
 * refreshes the remaining-usage label. From MainActivity, it also points the generation service at
 * the activity's novel store and locks the prompt while the service reports generation in
 * progress.
 */
package app.backup;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.ui2.NovelStorage;
import app.ui2.UserPrefs;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.service.NovelGenerationService;

import java.util.Locale;

/**
 * Bottom sheet with the prompt and chapter-count inputs and three generation buttons. onViewCreated
 * finds the views and wires the listeners.
 */
public class ConfigBottomSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
    public static final int DEFAULT_MODE = 0;
    public EditText promptInput;
    public EditText outlineChapterInput;
    public EditText contentChapterInput;
    public View aiHelpButton;
    public View tutorialButton;
    public View generateSettingButton;
    public View generateOutlineButton;
    public View generateContentButton;
    public TextView remainingUsageView;
    /**
     * True only while the sheet fills the prompt itself, so PromptTextWatcher can tell that change
     * from typing and keep the chosen genre.
     */
    public boolean settingPrompt = false;

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        View sheetView = dialog.findViewById(R.id.design_bottom_sheet);
        if (sheetView != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(sheetView);
            // State 3 is BottomSheetBehavior.STATE_EXPANDED. With skipCollapsed the sheet opens
            // fully, and when dragged down it hides instead of stopping at the collapsed height.
            behavior.setState(3);
            behavior.setSkipCollapsed(true);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.dialog_config_bottom_sheet, viewGroup, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        this.promptInput = view.findViewById(R.id.etPrompt);
        this.outlineChapterInput = view.findViewById(R.id.etOutlineChapterCount);
        this.contentChapterInput = view.findViewById(R.id.etContentChapterCount);
        this.aiHelpButton = view.findViewById(R.id.btnAiHelp);
        this.tutorialButton = view.findViewById(R.id.btnTutorial);
        this.generateSettingButton = view.findViewById(R.id.btnGenerateSetting);
        this.generateOutlineButton = view.findViewById(R.id.btnGenerateOutline);
        this.generateContentButton = view.findViewById(R.id.btnGenerateContent);
        this.remainingUsageView = view.findViewById(R.id.tvRemainingUsage);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String string = bundle.getString("initial_prompt");
            if (!TextUtils.isEmpty(string)) {
                // The flag brackets setText because the watcher's onTextChanged fires during that
                // call and must see a programmatic change, not a user edit.
                this.settingPrompt = true;
                this.promptInput.setText(string);
                this.settingPrompt = false;
                // Puts the cursor after the last character, for example at index 12 for a
                // 12-character prompt.
                this.promptInput.setSelection(string.length());
            }
        }
        // Every listener, including the prompt watcher, is attached only when both chapter fields
        // were found; each button is still checked for null on its own.
        if (this.outlineChapterInput != null && this.contentChapterInput != null) {
            View view2 = this.aiHelpButton;
            if (view2 != null) {
                // GenerateClickListener action 0 opens the genre dialog, 1 creates a novel from
                // the prompt and any other value generates chapters; HelpClickListener 0 shows the
                // tutorial and any other value generates the outline.
                view2.setOnClickListener(new GenerateClickListener(this, 0));
            }
            View view3 = this.tutorialButton;
            if (view3 != null) {
                view3.setOnClickListener(new HelpClickListener(this, 0));
            }
            View view4 = this.generateSettingButton;
            if (view4 != null) {
                view4.setOnClickListener(new GenerateClickListener(this, 1));
            }
            View view5 = this.generateOutlineButton;
            if (view5 != null) {
                view5.setOnClickListener(new HelpClickListener(this, 1));
            }
            View view6 = this.generateContentButton;
            if (view6 != null) {
                view6.setOnClickListener(new GenerateClickListener(this, 2));
            }
            EditText editText = this.promptInput;
            if (editText != null) {
                editText.addTextChangedListener(new PromptTextWatcher(this));
            }
        }
        updateRemainingUsage();
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            NovelGenerationService novelGenerationService = activity.generationService;
            if (novelGenerationService != null) {
                NovelStorage novelStorage = activity.novelManager;
                if (novelStorage != null) {
                    // The service gets the activity's novel store only when both exist; otherwise
                    // its store is left as it was.
                    novelGenerationService.novelStore = novelStorage;
                }
            }
            if (novelGenerationService != null) {
                // When the service is idle, passing false unlocks the prompt and also refreshes
                // the usage label.
                setPromptLocked(novelGenerationService.generating.get());
            }
        }
    }

    /**
     * Switches focus, touch focus, editing and clicks on the prompt together. Locking clears focus
     * and hides the soft keyboard; unlocking refreshes the remaining-usage label instead. Nothing
     * happens when the prompt view was not found.
     */
    public final void setPromptLocked(boolean locked) {
        View promptView = this.promptInput;
        if (promptView != null) {
            promptView.setFocusable(!locked);
            this.promptInput.setFocusableInTouchMode(!locked);
            this.promptInput.setEnabled(!locked);
            this.promptInput.setClickable(!locked);
            if (locked) {
                this.promptInput.clearFocus();
                if (getContext() != null) {
                    View view = this.promptInput;
                    if (view != null) {
                        // "input_method" is the Context.INPUT_METHOD_SERVICE name, so this yields
                        // the InputMethodManager.
                        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService("input_method");
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            updateRemainingUsage();
        }
    }

    /**
     * Hides the label for members. Otherwise it shows the daily quota minus today's word count,
     * floored at 0 and grouped by thousands. With a quota of 50000 and 12345 words used, the label
     * reads 剩余 37,655; with 60000 used, it reads 剩余 0.
     */
    public final void updateRemainingUsage() {
        TextView textView = this.remainingUsageView;
        if (textView != null && getContext() != null) {
            UserPrefs prefs = UserPrefs.getInstance(getContext());
            if (prefs.isMember()) {
                this.remainingUsageView.setVisibility(View.GONE);
            } else {
                int used = prefs.getTodayWordCount();
                this.remainingUsageView.setText(String.format(Locale.CHINA, "剩余 %,d", new Object[]{Integer.valueOf(Math.max(0, prefs.getDailyQuota() - used))}));
                this.remainingUsageView.setVisibility(View.VISIBLE);
            }
        }
    }
}

/*
 * Copies each prompt change into MainActivity.lastMessage while the sheet is attached. It also
 * clears the activity's selected genre, unless ConfigBottomSheet has raised settingPrompt to mark
 * the change as its own.
 */
package app.backup;

import android.text.Editable;
import android.text.TextWatcher;

import com.welvalia.generator.MainActivity;

public final class PromptTextWatcher implements TextWatcher {
    public final ConfigBottomSheet sheet;

    public PromptTextWatcher(ConfigBottomSheet configSheet) {
        this.sheet = configSheet;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        if (this.sheet.isAdded() && (this.sheet.getActivity() instanceof MainActivity)) {
            MainActivity activity = (MainActivity) this.sheet.getActivity();
            // Runs on every edit, so lastMessage holds the whole current prompt rather than just
            // the changed part.
            activity.lastMessage = charSequence.toString();
            // 仅在用户手动输入时清除已选题材
            if (!this.sheet.settingPrompt) {
                activity.currentGenre = null;
            }
        }
    }
}

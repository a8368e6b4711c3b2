/*
 * Runs EmojiCompat over text as it is inserted into an EditText. onTextChanged works only on
 * spannable insertions, and only when not in edit mode and enabled. In load state 1 it processes
 * just the inserted range at once. In states 0 and 3 it registers one reusable EmojiInitCallback,
 * which later calls refreshEmojis to process the whole text while keeping the selection.
 */
package p0;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.WeakReference;

public final class EmojiTextWatcher implements TextWatcher {
    public static final class EmojiInitCallback extends EmojiCompat.InitCallback {
        /**
         * Weak so that the callback held by the EmojiCompat singleton does not keep the view
         * alive; once the view is collected, get() returns null, which refreshEmojis ignores.
         */
        public final WeakReference<EditText> editTextRef;

        public EmojiInitCallback(EditText editText) {
            this.editTextRef = new WeakReference<>(editText);
        }

        @Override
        public final void onInitialized() {
            EditText editText = this.editTextRef.get();
            // Passes 1, the only refresh type that refreshEmojis acts on.
            EmojiTextWatcher.refreshEmojis(editText, 1);
        }
    }

    public final EditText editText;

    /**
     * Always false as constructed, so the EmojiCompat.j null check in onTextChanged always
     * applies.
     */
    public final boolean emojiCompatDisabled;

    /**
     * Starts true; while false, onTextChanged returns at once.
     */
    public boolean enabled;

    /**
     * Created on first need and reused, so repeated registrations pass the same callback object.
     */
    public EmojiInitCallback watcherCallback;

    public EmojiTextWatcher(EditText editText) {
        this.editText = editText;
        this.emojiCompatDisabled = false;
        this.enabled = true;
    }

    public static void refreshEmojis(EditText editText, int refreshType) {
        // Apenas processar se o EditText não for nulo, estiver conectado a uma
        // janela e o tipo for 1.
        if (1 != refreshType || editText == null || !editText.isAttachedToWindow()) {
            return;
        }

        Editable editable = editText.getEditableText();

        // The selection is saved before processing and restored after. A bound of -1 means no
        // selection, which is why each one is checked for zero or more.
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);

        EmojiCompat emojiCompat = EmojiCompat.get();
        int end = 0;
        if (editable != null) {
            end = editable.length();
        }
        emojiCompat.f(0, end, editable);
        // Restores both bounds when both are valid; otherwise it collapses the cursor onto
        // whichever single bound is valid.
        if (selectionStart >= 0 && selectionEnd >= 0) {
            Selection.setSelection(editable, selectionStart, selectionEnd);
        } else if (selectionStart >= 0) {
            Selection.setSelection(editable, selectionStart);
        } else if (selectionEnd >= 0) {
            Selection.setSelection(editable, selectionEnd);
        }
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int before, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int after) {
        // before is the replaced length and after the inserted one, so deletions return here;
        // removing 3 characters with none inserted gives 3 > 0.
        if (this.editText.isInEditMode()
                || !this.enabled
                || (!this.emojiCompatDisabled && EmojiCompat.j == null)
                || before > after
                || !(text instanceof Spannable)
        ) {
            return;
        }

        int expectedEmojiCompatState = EmojiCompat.get().getLoadState();
        // States 0 and 3 fall through to register the callback, state 1 is processed immediately,
        // and any other state is ignored.
        if (expectedEmojiCompatState != 0) {
            if (expectedEmojiCompatState == 1) {
                Spannable spannable = (Spannable) text;
                // Typing 2 characters at offset 5 processes the range from 5 to 7.
                EmojiCompat.get().f(start, after + start, spannable);
                return;
            } else if (expectedEmojiCompatState != 3) {
                return;
            }
        }

        EmojiCompat instance = EmojiCompat.get();
        EmojiInitCallback emojiInitCallback = this.watcherCallback;
        if (emojiInitCallback == null) {
            emojiInitCallback = new EmojiInitCallback(this.editText);
            this.watcherCallback = emojiInitCallback;
        }
        instance.registerInitCallback(emojiInitCallback);
    }
}

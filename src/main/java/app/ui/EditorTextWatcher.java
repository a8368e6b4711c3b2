/*
 * After every edit, recounts the whole current text with BackupIo.countWords and passes the count
 * to the editor's title, so the title reflects the full text rather than only the changed range.
 * The before and during hooks do nothing.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.welvalia.generator.TextEditorActivity;

import app.backup.BackupIo;

public final class EditorTextWatcher implements TextWatcher {

    public final TextEditorActivity editor;

    public EditorTextWatcher(TextEditorActivity activity) {
        this.editor = activity;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        int wordCount = BackupIo.countWords(editable.toString());
        editor.updateTitleWithCount(wordCount);
    }
}

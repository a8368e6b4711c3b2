/*
 * When the editor gains focus, posts scrollToCursor on the content field with a 300 ms delay,
 * while losing focus does nothing. It is the same delayed scroll as EditorClickListener, triggered
 * by focus instead of clicks.
 */
package app.ui;

import android.view.View;

import com.welvalia.generator.TextEditorActivity;

public final class EditorFocusListener implements View.OnFocusChangeListener {

    public final TextEditorActivity editor;

    public EditorFocusListener(TextEditorActivity activity) {
        this.editor = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            editor.contentEditText.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    TextEditorActivity.scrollToCursor(editor);
                }
            }, 300L);
        }
    }
}

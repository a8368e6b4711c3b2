/*
 * On each click on the editor, posts TextEditorActivity.scrollToCursor to the content field with a
 * 300 ms delay, so the scroll runs after the click has been handled.
 */
package app.ui;

import android.view.View;

import com.welvalia.generator.TextEditorActivity;

public final class EditorClickListener implements View.OnClickListener {

    public final TextEditorActivity editor;

    public EditorClickListener(TextEditorActivity activity) {
        this.editor = activity;
    }

    @Override
    public final void onClick(View view) {
        editor.contentEditText.postDelayed(new Runnable() {
            @Override
            public final void run() {
                TextEditorActivity.scrollToCursor(editor);
            }
        }, 300L);
    }
}

/*
 * Closes the text editor on a tap by finishing TextEditorActivity without saving and without
 * setting a result, so the launching screen receives the default cancelled result.
 */
package app.ui;

import android.view.View;

import com.welvalia.generator.TextEditorActivity;

public final class TextEditorCloseListener implements View.OnClickListener {
    public final TextEditorActivity activity;

    public TextEditorCloseListener(TextEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int editorConstant = TextEditorActivity.EDITOR_CONSTANT;
        activity.finish();
    }
}

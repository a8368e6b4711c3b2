/*
 * Saves the editor text to the activity's filePath with NovelStorage.writeText. On success it
 * shows a toast, updates the title with BackupIo's word count, sets RESULT_OK and finishes. A null
 * or empty path, or an IOException while writing, shows a failure toast and leaves the editor open
 * with no result set.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import app.backup.BackupIo;
import app.ui2.NovelStorage;

import com.welvalia.generator.TextEditorActivity;

import java.io.File;
import java.io.IOException;

public final class TextEditorSaveListener implements View.OnClickListener {
    public final TextEditorActivity activity;

    public TextEditorSaveListener(TextEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        String message;

        if (activity.filePath == null || activity.filePath.isEmpty()) {
            message = "文件路径无效，无法保存";
        } else {
            // The text is saved exactly as typed, untrimmed, so leading and trailing whitespace is
            // kept.
            String content = activity.contentEditText.getText().toString();
            NovelStorage novelManager = new NovelStorage(activity);
            String result = activity.filePath;

            boolean ok;
            try {
                NovelStorage.writeText(new File(result), content);
                ok = true;
            } catch (IOException e) {
                e.getMessage();
                ok = false;
            }

            if (ok) {
                activity.showToast("保存成功");
                // The word count is taken from the saved content, so the title matches what was
                // written.
                activity.updateTitleWithCount(BackupIo.countWords(content));
                // RESULT_OK is set before finish so the launching screen receives it; the failure
                // paths never set a result.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                return;
            }
            message = "保存失败";
        }

        // Shows either the invalid-path message or the save-failure message; the editor stays open
        // in both cases.
        activity.showToast(message);
    }
}

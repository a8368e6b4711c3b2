/*
 * Each test writes a text file of one type into NovelStorage's base directory, opens
 * TextEditorActivity on it with the real bound service, and waits for the editor's generation
 * client. run() opens the AI tools menu, picks entries through successive choice dialogs and waits
 * for the streamed reply. It then checks the success toast, the re-enabled tools button and that
 * the editor text changed. The chip indices depend on the file type, whose menu differs for
 * content, setting and outline files. Whitespace-only text is refused before any menu opens.
 */
package com.welvalia.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import app.ui2.NovelStorage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J13: the editor's AI menus send the text to the stand-in server and its streamed reply replaces the text. */
@RunWith(RobolectricTestRunner.class)
public class TextEditorAiTest {
    /**
     * The original text that every tool result is compared against.
     */
    private static final String TEXT = "林远推开山门，雪落满了石阶。师父站在檐下，等他很久了。\n";

    /** The editor on a file of the given type, bound to the real service. */
    private static TextEditorActivity open(String type, String text) throws Exception {
        StandInEnv.signedIn();
        StandInEnv.bindableService();
        // The file name includes the type, so each type used in one test gets its own file.
        File file = new File(new NovelStorage(RuntimeEnvironment.getApplication()).baseDir, "ai-" + type + ".txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextEditorActivity.class)
                .putExtra("file_path", file.getPath()).putExtra("file_name", file.getName()).putExtra("file_type", type);
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, intent).setup().get();
        // Tapping the tools before the service connection sets generationClient would have nothing
        // to send through.
        StandInEnv.await(() -> editor.generationClient != null);
        return editor;
    }

    /** Taps the choice at index in the latest choice dialog and confirms it. */
    private static void choose(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first child of the dialog's content container is the group of choice chips; index
        // counts within it.
        ViewGroup chips = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.dialog_content_container)).getChildAt(0);
        chips.getChildAt(index).performClick();
        dialog.findViewById(R.id.dialog_button_positive).performClick();
    }

    /** Runs one tool and waits for the reply to land in the editor. */
    private static String run(TextEditorActivity editor, String doneToast, int... choices) throws Exception {
        editor.findViewById(R.id.ivAiTools).performClick();
        for (int c : choices) choose(c);
        // Right after the last confirmation, contentChanged is true while the request runs; the
        // wait treats its return to false as the reply having landed.
        assertTrue(editor.contentChanged);
        StandInEnv.await(() -> !editor.contentChanged);
        // The toast is used as the assertion message, so a failure shows which toast actually
        // appeared.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(doneToast));
        assertTrue(editor.aiToolsButton.isEnabled());
        String result = editor.contentEditText.getText().toString();
        assertNotEquals(TEXT, result);
        return result;
    }

    @Test
    public void contentPolishReplacesAndExpandGrowsTheText() throws Exception {
        TextEditorActivity editor = open("章节内容", TEXT);
        run(editor, "✅ 内容优化成功！", 5);
        // Expanding takes two choices, index 0 in each dialog. The result must exceed 500
        // characters, far longer than the short original.
        String expanded = run(editor, "✅ 扩写成功！", 0, 0);
        assertTrue(expanded.length() > 500);
    }

    @Test
    public void settingAndOutlineToolsReplaceTheText() throws Exception {
        // Setting files and outline files get their own menus, so the indices 4 and 0 select their
        // respective optimise tools.
        run(open("基础设定", TEXT), "✅ 设定优化成功！", 4);
        run(open("章节大纲", TEXT), "✅ 大纲优化成功！", 0);
    }

    @Test
    public void emptyTextIsRefused() throws Exception {
        // Whitespace-only text counts as empty, so the toast appears and no choice dialog opens.
        TextEditorActivity editor = open("章节内容", "  \n");
        editor.findViewById(R.id.ivAiTools).performClick();
        assertEquals("请先输入一些文本内容", ShadowToast.getTextOfLatestToast());
    }
}

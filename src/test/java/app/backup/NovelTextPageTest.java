/*
 * Drives MainActivity's text page over a novel written straight to disk: a setting, an empty
 * overview and 105 chapter files. openTextPage builds this before starting the activity, selects
 * the text tab and waits until the fragment has resumed. The tests then click tabs and rows, read
 * the shown labels and check the files on disk. The editing test also starts TextEditorActivity
 * from the intent the page emits and hands its result back to main.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.StandInEnv;
import com.welvalia.generator.TextEditorActivity;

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

/** J11/J12: the text page lists, opens, copies and deletes the current novel's files; btnEdit edits one. */
@RunWith(RobolectricTestRunner.class)
public class NovelTextPageTest {
    private File novel;
    private MainActivity main;

    /** A novel of 105 chapters, the main screen started on it, the text page shown. */
    private NovelTextFragment openTextPage() throws Exception {
        StandInEnv.signedIn();
        StandInEnv.bindableService();
        // The novel folder is created before the activity starts, so the page opens on it.
        novel = new File(new NovelStorage(RuntimeEnvironment.getApplication()).baseDir, "星河旅人");
        new File(novel, "章节内容").mkdirs();
        write(new File(novel, "小说基础设定.txt"), "世界：星河\n");
        // The empty overview provides the empty-file case used by emptyFileIsNotCopied.
        write(new File(novel, "故事概述.txt"), "");
        // 105 chapters exceed one range of 100, which gives a second range covering 101 to 105.
        for (int i = 1; i <= 105; i++) write(new File(novel, "章节内容/第" + i + "章.txt"), "第" + i + "章的正文\n");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.menu_text);
        StandInEnv.await(() -> textFragment() != null && textFragment().isResumed());
        return textFragment();
    }

    private NovelTextFragment textFragment() {
        // Searches all fragments rather than looking up a tag; it returns null until the text page
        // has been added.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NovelTextFragment) return (NovelTextFragment) f;
        }
        return null;
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void clickRow(RecyclerView list, int position) throws Exception {
        // A view holder exists only once its row is laid out, so the click waits for it.
        StandInEnv.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void browseRangesSortOpenCopyDelete() throws Exception {
        NovelTextFragment page = openTextPage();
        View v = page.getView();
        assertEquals("星河旅人", text(v, R.id.tvNovelNameTitle));
        // The first tab lists only the setting and the overview.
        assertEquals("共 2 个文件", text(v, R.id.tvFileCountInfo));

        page.tabLayout.getTabAt(2).select();
        assertEquals("共 105 个文件", text(v, R.id.tvFileCountInfo));
        assertEquals(View.VISIBLE, page.rangeList.getVisibility());
        // With 105 chapters, only the first 100 are listed until another range is picked.
        assertEquals(100, page.fileAdapter.getItemCount());
        // Range row 1 is the second range, which starts at 第101章.
        clickRow(page.rangeList, 1);
        assertEquals("第101章", page.fileAdapter.files.get(0).getName());
        v.findViewById(R.id.tvSortOrder).performClick();
        assertEquals("倒序", text(v, R.id.tvSortOrder));
        assertEquals("第5章", page.fileAdapter.files.get(0).getName());

        // Row 0 is now 第5章, whose text is shown and then copied.
        clickRow(page.fileList, 0);
        assertEquals("第5章的正文\n", text(v, R.id.tvFileContent));
        v.findViewById(R.id.btnCopy).performClick();
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("第5章的正文\n", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("内容已复制到剪切板", ShadowToast.getTextOfLatestToast());

        // Deleting through the confirmation dialog removes the file from disk and lowers the count
        // to 104.
        v.findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
        assertFalse(new File(novel, "章节内容/第5章.txt").exists());
        assertEquals("共 104 个文件", text(v, R.id.tvFileCountInfo));

        // A file added outside the page shows up only after btnRefresh.
        write(new File(novel, "章节内容/第106章.txt"), "新章");
        v.findViewById(R.id.btnRefresh).performClick();
        assertEquals("共 105 个文件", text(v, R.id.tvFileCountInfo));
    }

    @Test
    public void emptyFileIsNotCopied() throws Exception {
        NovelTextFragment page = openTextPage();
        // Row 1 of the first tab is the empty overview, so a placeholder text is shown and copying
        // is refused.
        clickRow(page.fileList, 1);
        assertEquals("文件内容为空", text(page.getView(), R.id.tvFileContent));
        page.getView().findViewById(R.id.btnCopy).performClick();
        assertEquals("内容为空，无法复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editSavesTheFileAndRefreshesOnReturn() throws Exception {
        NovelTextFragment page = openTextPage();
        clickRow(page.fileList, 0);
        page.getView().findViewById(R.id.btnEdit).performClick();
        // The page starts the editor for a result, and the intent's file name has no .txt suffix.
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("小说基础设定", edit.getStringExtra("file_name"));

        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, edit).setup().get();
        assertEquals("世界：星河\n", editor.contentEditText.getText().toString());
        ((EditText) editor.findViewById(R.id.tvFileContent)).setText("世界：星河与深海");
        editor.findViewById(R.id.btnSave).performClick();
        // The file is saved exactly as typed, with no trailing newline.
        assertEquals("世界：星河与深海", new String(Files.readAllBytes(new File(novel, "小说基础设定.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // Handing RESULT_OK back to main makes the page show the file again; the shown text ends
        // in a newline that the saved file lacks.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals("世界：星河与深海\n", text(page.getView(), R.id.tvFileContent));
    }

    @Test
    public void editorRefusesAMissingFile() throws Exception {
        StandInEnv.signedIn();
        StandInEnv.bindableService();
        // A path that does not exist makes the editor show a toast and finish during setup.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), TextEditorActivity.class)
                .putExtra("file_path", "/nonexistent/第1章.txt").putExtra("file_name", "第1章.txt");
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, edit).setup().get();
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }
}

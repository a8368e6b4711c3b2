/*
 * Runs the generate page and its config sheet against StandInEnv.server's streamed replies,
 * driving buttons and dialogs and then checking the files written under the current novel.
 * openMain signs in and opens MainActivity before every test. Tests that need an existing novel
 * call novelWithSetting, which writes one and reopens the activity so the page picks it up.
 * Completion is detected through main.outlineStore.active turning false, or through
 * main.lastMessage or main.outputBuffer. Tests that change the server's chunkDelayMillis set it
 * back to 10 in a finally block, so later tests run at the usual pace.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.StandInEnv;
import com.welvalia.generator.model.Novel;

import app.ui2.NovelStorage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The generate page and its config sheet against the stand-in server's chat stream (J5-J10). */
@RunWith(RobolectricTestRunner.class)
public class GeneratePageTest {
    private MainActivity main;
    private GenerateFragment page;

    @Before
    public void openMain() throws Exception {
        StandInEnv.signedIn();
        StandInEnv.bindableService();
        openPage();
    }

    private void openPage() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for main.busy and for the fragment tagged f0 before casting it, so page is never
        // the result of an empty lookup.
        StandInEnv.await(() -> main.busy && main.getSupportFragmentManager().findFragmentByTag("f0") != null);
        page = (GenerateFragment) main.getSupportFragmentManager().findFragmentByTag("f0");
    }

    private ConfigBottomSheet openSheet() {
        // Idling the main looper lets the pending fragment transaction commit, so the sheet can be
        // found by its tag.
        page.menuButton.performClick();
        ShadowLooper.idleMainLooper();
        return (ConfigBottomSheet) main.getSupportFragmentManager().findFragmentByTag("ConfigBottomSheet");
    }

    private static void confirmLatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Taps the positive button of the newest dialog, then idles so any work its click posts to
        // the main looper runs.
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aiHelpFillsThePromptWithTheStory() throws Exception {
        ConfigBottomSheet sheet = openSheet();
        sheet.aiHelpButton.performClick();
        ShadowLooper.idleMainLooper();
        confirmLatestDialog();
        // The reply counts as finished when the store is inactive and lastMessage holds more than
        // 100 characters.
        StandInEnv.await(() -> !main.outlineStore.active && main.lastMessage != null && main.lastMessage.length() > 100);
        // A fresh sheet is opened so that its prompt field shows the text now held by main.
        EditText prompt = openSheet().promptInput;
        assertEquals(main.lastMessage, prompt.getText().toString());
        assertTrue(prompt.getText().toString().contains("玄幻特定要求"));
    }

    @Test
    public void settingButtonCreatesTheNovelAndNamesItFromTheReply() throws Exception {
        ConfigBottomSheet sheet = openSheet();
        sheet.generateSettingButton.performClick();
        // An empty prompt is refused with a toast before any dialog appears.
        assertEquals("请描述你的故事核心", ShadowToast.getTextOfLatestToast());

        sheet.promptInput.setText("少年林风在青云山脚拾得古剑，踏上修行之路");
        sheet.generateSettingButton.performClick();
        ShadowLooper.idleMainLooper();
        confirmLatestDialog();
        // The total-chapters dialog's EditText is the first child of its input container.
        EditText total = (EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input_container)).getChildAt(0);
        total.setText("3");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_input_confirm).performClick();
        StandInEnv.await(() -> !main.outlineStore.active && new File(main.currentNovel.getSettingFilePath()).exists());

        File dir = new File(main.currentNovel.getNovelPath());
        String setting = read(new File(dir, "小说基础设定.txt"));
        // The title is the setting file's second line, following a header line such as 【小说标题】. The
        // novel folder must bear that name, and no folder starting with Novel_ may remain in the
        // base folder.
        String title = setting.split("\n")[1].trim();
        assertEquals(title, dir.getName());
        assertEquals(0, main.novelManager.getBaseDir().list((d, n) -> n.startsWith("Novel_")).length);
        assertTrue(read(new File(dir, "故事概述.txt")).contains("林风"));
    }

    /** A novel as J6 leaves it: its setting and its total of chapters; the page reopened on it. */
    private void novelWithSetting(int total) throws Exception {
        Novel novel = main.novelManager.createNovel("青云剑歌");
        // The total is stored so that the sheet's chapter inputs have an upper bound to check
        // against.
        NovelStorage.writeTotalChapters(novel, total);
        NovelStorage.writeText(new File(novel.getSettingFilePath()), "【小说标题】\n青云剑歌\n\n【叙事视角】\n第三人称\n\n"
                + "【人物档案库】\n少年林风在青云山脚拾得古剑，师父苏长老隐居山中，宿敌赵天霸觊觎古剑\n");
        // Finishing and rebuilding the activity makes the page load the novel just written.
        main.finish();
        openPage();
    }

    @Test
    public void outlineButtonWritesOneOutlinePerChapter() throws Exception {
        novelWithSetting(3);
        ConfigBottomSheet sheet = openSheet();
        sheet.outlineChapterInput.setText("5");
        sheet.generateOutlineButton.performClick();
        // Five exceeds the total of 3 written by novelWithSetting, so the request is refused, and
        // the message names that total.
        assertEquals("章节数不能超过总章节数 (3)", ShadowToast.getTextOfLatestToast());

        sheet.outlineChapterInput.setText("2");
        sheet.generateOutlineButton.performClick();
        ShadowLooper.idleMainLooper();
        confirmLatestDialog();
        File outlines = new File(main.currentNovel.getOutlineDirPath());
        StandInEnv.await(() -> !main.outlineStore.active && outlines.list((d, n) -> n.startsWith("第")).length == 2);
        for (int n = 1; n <= 2; n++) {
            File outline = NovelStorage.findChapterFile(outlines, n);
            // The pattern needs at least one character between 章 and .txt, so 第1章古剑出鞘.txt passes
            // but a bare 第1章.txt fails; each file name must carry a title.
            assertTrue(outline.getName(), outline.getName().matches("第" + n + "章.+\\.txt"));
            assertTrue(read(outline).contains("【主要事件】"));
        }
    }

    @Test
    public void contentButtonWritesEachChapterOfTheRange() throws Exception {
        novelWithSetting(3);
        String[] titles = {"古剑出鞘", "夜探后山"};
        for (int n = 1; n <= 2; n++) {
            // Outlines for chapters 1 and 2 are saved before content is requested, each with its
            // own title.
            main.novelManager.saveOutline(n, n, "第" + n + "章 " + titles[n - 1] + "\n【主要事件】林风在青云山习剑，赵天霸暗中窥伺\n", titles[n - 1]);
        }
        ConfigBottomSheet sheet = openSheet();
        sheet.contentChapterInput.setText("0");
        sheet.generateContentButton.performClick();
        // An input that starts with 0 is rejected as invalid.
        assertEquals("无效输入：不能以0开头", ShadowToast.getTextOfLatestToast());

        sheet.contentChapterInput.setText("2");
        sheet.generateContentButton.performClick();
        ShadowLooper.idleMainLooper();
        confirmLatestDialog();
        File chapters = new File(main.currentNovel.getContentDirPath());
        StandInEnv.await(() -> !main.outlineStore.active && chapters.list() != null && chapters.list().length == 2);
        for (int n = 1; n <= 2; n++) {
            File chapter = NovelStorage.findChapterFile(chapters, n);
            assertTrue(chapter.getName(), chapter.getName().matches("第" + n + "章.+\\.txt"));
            // Each chapter must run past 500 characters, which rules out an empty or cut-off file.
            assertTrue(read(chapter).length() > 500);
        }
    }

    @Test
    public void smartWriteRunsSettingOutlinesAndChaptersByItself() throws Exception {
        // With no delay between chunks, the whole setting, outline and chapter chain finishes
        // sooner; the finally block restores 10 even when the run fails.
        StandInEnv.server.chunkDelayMillis = 0;
        try {
            smartWrite();
        } finally {
            StandInEnv.server.chunkDelayMillis = 10;
        }
    }

    private void smartWrite() throws Exception {
        // The first pass enters 0, which is refused with a toast; the loop then starts smart write
        // again and enters 3.
        for (String total : new String[]{"0", "3"}) {
            page.smartWriteButton.performClick();
            ShadowLooper.idleMainLooper();
            confirmLatestDialog();
            // Waits until the dialog titled 🎯 设置总章节数 is the one showing before typing into it.
            run(() -> titleOfLatestDialog().equals("🎯 设置总章节数"));
            ((EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input_container)).getChildAt(0)).setText(total);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_input_confirm).performClick();
        }
        assertTrue(ShadowToast.showedToast("无效输入：不能以0开头"));
        // The chain ends with the dialog titled 🎉 阶段性自动写作完成. The total of 3 entered above accounts
        // for the three outlines and three chapters checked next.
        run(() -> titleOfLatestDialog().equals("🎉 阶段性自动写作完成"));

        File dir = new File(main.currentNovel.getNovelPath());
        assertTrue(new File(dir, "小说基础设定.txt").exists() && new File(dir, "故事概述.txt").exists());
        assertEquals(3, new File(dir, "章节大纲").list((d, n) -> n.startsWith("第")).length);
        assertEquals(3, new File(dir, "章节内容").list().length);
        // autoContinue is still set after the staged run ends.
        assertTrue(main.autoContinue);
    }

    @Test
    public void stopButtonAndCancelIntentEndTheRunningCall() throws Exception {
        novelWithSetting(3);
        main.novelManager.saveOutline(1, 1, "第1章 古剑出鞘\n【主要事件】林风在青云山习剑\n", "古剑出鞘");
        // A 300 ms gap between chunks keeps the call streaming long enough to stop it part-way.
        StandInEnv.server.chunkDelayMillis = 300;
        try {
            // The same scenario runs twice: once with the stop button, and once with a CANCEL_TASK
            // intent handed to the service's onStartCommand.
            for (Runnable stop : new Runnable[]{() -> page.stopButton.performClick(),
                    () -> main.generationService.onStartCommand(new Intent("com.welvalia.generator.CANCEL_TASK"), 0, 1)}) {
                ConfigBottomSheet sheet = openSheet();
                sheet.contentChapterInput.setText("1");
                sheet.generateContentButton.performClick();
                ShadowLooper.idleMainLooper();
                confirmLatestDialog();
                // Some output has arrived, so the stop lands while the reply is still streaming.
                run(() -> main.outputBuffer.length() > 0);
                assertEquals(View.VISIBLE, page.stopButton.getVisibility());
                stop.run();
                run(() -> !main.outlineStore.active);
                assertTrue(main.generationService.activeCall.isCanceled());
                assertEquals("已取消当前任务", ShadowToast.getTextOfLatestToast());
                assertEquals(View.GONE, page.stopButton.getVisibility());
                assertEquals("任务已取消", page.statusText.getText().toString());
                // No chapter file may be left behind for the cancelled chapter 1.
                assertFalse(NovelStorage.findChapterFile(new File(main.currentNovel.getContentDirPath()), 1).exists());
            }
        } finally {
            StandInEnv.server.chunkDelayMillis = 10;
        }
    }

    private static String titleOfLatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returning an empty title when there is no dialog, or a hidden one, lets callers compare
        // with equals without a null check.
        return dialog == null || !dialog.isShowing() ? "" : ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
    }

    /** Like StandInEnv.await, but the main looper's clock moves on too, so delayed steps of a chain run. */
    private static void run(BooleanSupplier done) throws InterruptedException {
        // At most 6000 rounds, each moving the looper 20 ms and sleeping 10 ms, cap the wait at
        // 120 s of looper time and over 60 s of real time.
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("not reached in time", done.getAsBoolean());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

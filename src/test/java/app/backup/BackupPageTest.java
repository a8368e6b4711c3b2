/*
 * Drives MainActivity's manage page under Robolectric, with StandInEnv supplying sign-in, the
 * bindable service and the server's data folder. openManagePage writes two novels before the
 * activity starts, then opens the manage tab and fills the fields that row, menu, write and read
 * rely on. The helpers tap popup menu items and dialog texts, type into input dialogs, and read
 * the server's backup records straight from disk. The backup tests compare the record count before
 * and after, then open the newest record's stored zip to check its entries.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.StandInEnv;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.files.ChapterFileNames;
import app.ui2.NovelStorage;

/** J14-J16 on MainActivity's manage page: the novel list, its menu's cloud backup and restore, and the daily auto backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupPageTest {
    private MainActivity main;
    private BackupFragment page;
    /**
     * Novel base folder from NovelStorage; write, read and the file checks all resolve their paths
     * against it.
     */
    private File base;

    /** The signed-in app with two novels, switched to its manage page. */
    private void openManagePage() throws Exception {
        StandInEnv.signedIn();
        StandInEnv.bindableService();
        // The folder is resolved and both novels are written before the activity exists, so they
        // are on disk when the manage list first loads.
        base = new NovelStorage(RuntimeEnvironment.getApplication()).getBaseDir();
        write("青云志/小说基础设定.txt", "设定");
        write("星河/小说基础设定.txt", "星河设定");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.menu_manage);
        // The lambda also assigns page, so once the wait ends, page holds the fragment tagged f2
        // with both novel rows laid out.
        StandInEnv.await(() -> (page = (BackupFragment) main.getSupportFragmentManager().findFragmentByTag("f2")) != null
                && page.listView != null && page.listView.getChildCount() == 2);
    }

    private void write(String path, String text) throws Exception {
        File file = new File(base, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(base, path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Scans the laid-out rows by their tvNovelName text; a missing novel fails the test at once
     * instead of returning null.
     */
    private View row(String novel) {
        for (int i = 0; i < page.listView.getChildCount(); i++) {
            View row = page.listView.getChildAt(i);
            if (novel.equals(((TextView) row.findViewById(R.id.tvNovelName)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + novel);
    }

    /**
     * Instead of tapping a popup item, the menu's click listener is called directly with the item
     * of that id. In these tests, 1 starts a backup, 2 a cloud restore and 3 a batch delete.
     */
    private void menu(int id) {
        page.getView().findViewById(R.id.btnMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    /** Waits for a shown dialog holding the text, then taps that text. */
    private static void tap(String text) throws Exception {
        StandInEnv.await(() -> ShadowDialog.getLatestDialog().isShowing() && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
    }

    /**
     * Depth-first search that prunes any subtree whose root is not VISIBLE, so hidden views with
     * the same label are never returned; the first exact text match wins.
     */
    private static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Waits until the dialog's input layout is shown, then fills the first child of the input
     * container, which must be an EditText, and confirms.
     */
    private static void input(String text) throws Exception {
        StandInEnv.await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input_layout) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input_layout).getVisibility() == View.VISIBLE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.dialog_input_container)).getChildAt(0)).setText(text);
        dialog.findViewById(R.id.dialog_button_input_confirm).performClick();
    }

    private static void toast(String text) throws Exception {
        StandInEnv.await(() -> ShadowToast.showedToast(text));
    }

    /** The user's backups on the server, newest first. */
    private static List<Properties> backups() throws Exception {
        List<Properties> out = new ArrayList<>();
        // When the backups folder is missing, listFiles gives null, and that case is treated as no
        // backups.
        File[] files = StandInEnv.data.resolve("backups").toFile().listFiles();
        for (File f : files == null ? new File[0] : files) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(f)) { p.load(in); }
            // Records flagged isDeleted are left out, so a deleted backup disappears from this
            // list.
            if (!"true".equals(p.getProperty("isDeleted"))) out.add(p);
        }
        // Sorting by descending numeric id puts the newest first; for example, ids 3 and 7 come
        // out as 7, 3.
        out.sort((a, b) -> Integer.parseInt(b.getProperty("id")) - Integer.parseInt(a.getProperty("id")));
        return out;
    }

    private static File serverFile(Properties backup) {
        // backupUrl is resolved as a relative name under backup-files in the server's data folder.
        return StandInEnv.data.resolve("backup-files").resolve(backup.getProperty("backupUrl")).toFile();
    }

    /** 云恢复: the newest backup (listed first), then the given action on it, confirmed. */
    private void restore(String action) throws Exception {
        menu(2);
        tap("确定");
        tap(action);
        tap("确定");
        tap(action.equals("删除备份") ? "确认删除" : "开始恢复");
    }

    @Test
    public void novelsAreRenamedAndSwitchedButNotWhileGenerating() throws Exception {
        openManagePage();
        // The test does not fix which novel is current after start-up, so the other one is derived
        // from it.
        String current = main.currentNovel.getNovelName(), other = current.equals("星河") ? "青云志" : "星河";
        // While generating is set, selecting another novel is refused with a toast and the current
        // novel stays the same.
        main.setGenerating(true);
        row(other).findViewById(R.id.btnSelect).performClick();
        toast("请先停止当前任务再切换小说");
        assertEquals(current, main.currentNovel.getNovelName());
        main.setGenerating(false);

        row(current).findViewById(R.id.btnRename).performClick();
        // Renaming to the unchanged name is rejected before anything moves.
        input(current);
        toast("名称未改变");
        row(current).findViewById(R.id.btnRename).performClick();
        input(current + "外传");
        toast("重命名成功");
        // A successful rename moves the whole folder, and the current novel follows the new name.
        assertTrue(new File(base, current + "外传/小说基础设定.txt").exists());
        assertFalse(new File(base, current).exists());
        assertEquals(current + "外传", main.currentNovel.getNovelName());

        row(other).findViewById(R.id.btnSelect).performClick();
        toast("已切换到《" + other + "》");
        assertEquals(other, main.currentNovel.getNovelName());
        // After a switch, the pager is back on its first page.
        assertEquals(0, ((ViewPager2) main.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void searchNarrowsTheListAndNovelsAreDeletedOneOrSeveral() throws Exception {
        openManagePage();
        // Only 星河 contains 星, so one row is left; clearing the search brings both back.
        page.searchInput.setText("星");
        assertEquals(1, page.novelAdapter.getItemCount());
        page.clearSearchButton.performClick();
        assertEquals(2, page.novelAdapter.getItemCount());

        row("星河").findViewById(R.id.btnDelete).performClick();
        // Tapping 删除 in the confirmation dialog removes the folder; the wait covers both the disk
        // and the list refresh.
        tap("删除");
        StandInEnv.await(() -> !new File(base, "星河").exists() && page.listView.getChildCount() == 1);
        // A batch delete with nothing checked is refused with a toast; checking 青云志 then lets it
        // go through.
        menu(3);
        toast("请先选择要删除的小说");
        row("青云志").findViewById(R.id.cbSelect).performClick();
        menu(3);
        tap("批量删除");
        toast("成功删除 1 部小说");
        assertFalse(new File(base, "青云志").exists());
    }

    @Test
    public void cloudBackupUploadsAZipOfTheNovelsThatTheServerLists() throws Exception {
        openManagePage();
        // Counted first, so the later check is relative to whatever records the server already
        // holds.
        int before = backups().size();
        // A long novel's chapter plan passes 50 KB; it is the novel's own, not a stray file.
        File plan = new File(base, "青云志/章节大纲/" + ChapterFileNames.PLAN_FILE);
        plan.getParentFile().mkdirs();
        // Twenty thousand three-byte UTF-8 characters come to about 60,000 bytes, well above 50
        // KB.
        NovelStorage.writeText(plan, "{\"1\":\"" + "剧".repeat(20000) + "\"}");
        menu(1);
        tap("开始备份");
        tap("确定");
        toast("备份成功");
        assertEquals(before + 1, backups().size());
        // The newest record is the one just made; its stored zip must hold both settings and the
        // long plan.
        try (ZipFile zip = new ZipFile(serverFile(backups().get(0)))) {
            assertTrue(zip.getEntry("青云志/小说基础设定.txt") != null && zip.getEntry("星河/小说基础设定.txt") != null);
            assertTrue(zip.getEntry("青云志/章节大纲/" + ChapterFileNames.PLAN_FILE) != null);
        }
    }

    @Test
    public void dailyAutoBackupRunsAtStartOnWifi() throws Exception {
        // StandInEnv.start runs before counting, and Wi-Fi is set as connected before the activity
        // starts, so the backup made at start-up sees a Wi-Fi network.
        StandInEnv.start();
        int before = backups().size();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        openManagePage();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("backup_prefs", 0);
        // The default of 0 means no auto backup has been recorded yet; any positive time marks the
        // run as done.
        StandInEnv.await(() -> prefs.getLong("last_auto_backup_time", 0) > 0);
        assertEquals(before + 1, backups().size());
        try (ZipFile zip = new ZipFile(serverFile(backups().get(0)))) {
            assertTrue(zip.getEntry("星河/小说基础设定.txt") != null);
        }
    }

    @Test
    public void cloudRestoreChecksTheMd5WritesTheNovelsBackAndABackupIsDeleted() throws Exception {
        openManagePage();
        // startBackup is called directly, skipping the menu and its dialogs.
        page.startBackup(null);
        toast("备份成功");
        Properties backup = backups().get(0);
        // One file is removed so that the full restore visibly writes it back.
        new File(base, "青云志/小说基础设定.txt").delete();
        restore("完整恢复");
        toast("全量恢复成功");
        assertEquals("设定", read("青云志/小说基础设定.txt"));

        // Appending one byte changes the stored zip, so the next restore fails its integrity check
        // with the toast below.
        Files.write(serverFile(backup).toPath(), new byte[]{1}, java.nio.file.StandardOpenOption.APPEND);
        restore("完整恢复");
        toast("恢复失败: 文件完整性校验失败");

        // The corrupted record can still be deleted; afterwards, its id is absent from the list of
        // records not marked deleted.
        restore("删除备份");
        toast("删除成功");
        assertFalse(backups().stream().anyMatch(b -> b.getProperty("id").equals(backup.getProperty("id"))));
    }

    @Test
    public void encryptedBackupAsksForThePasswordAndRestoresTheChosenNovel() throws Exception {
        openManagePage();
        new BackupTypeChoice(page).onChoice(1); // the password branch; the menu lists 普通备份 only
        // The password entered here is the one the restore must be given later.
        input("pw");
        toast("加密备份成功");
        // Both settings are deleted, so the check can show that only the chosen novel comes back.
        new File(base, "青云志/小说基础设定.txt").delete();
        new File(base, "星河/小说基础设定.txt").delete();

        restore("部分恢复 (选书)");
        // A wrong password shows a toast and the password dialog again, so a second input follows.
        input("wrong");
        toast("密码错误，请重试");
        input("pw");
        // In the novel chooser only 星河 is tapped, and 开始生成 then starts the restore.
        tap("星河");
        tap("开始生成");
        toast("恢复成功");
        assertEquals("星河设定", read("星河/小说基础设定.txt"));
        assertFalse(new File(base, "青云志/小说基础设定.txt").exists());
    }
}

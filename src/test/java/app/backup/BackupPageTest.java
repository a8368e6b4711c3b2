package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.welvalia.generator.R;
import com.welvalia.generator.model.CloudBackup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.ai.NovelBackupClient;
import app.ui2.UserPrefs;
import standin.StandInServer;

/** The manage page against the stand-in server: list, backup, restore and delete (J14-J16). */
@RunWith(RobolectricTestRunner.class)
public class BackupPageTest {
    private static StandInServer server;
    private static Path data;
    private BackupFragment fragment;
    private File base;

    @BeforeClass
    public static void startServer() throws Exception {
        data = Files.createTempDirectory("standin");
        Files.createDirectories(data.resolve("users"));
        Files.write(data.resolve("users/13800000000.properties"),
                "id=10001\nphone=13800000000\ntoken=t0k3n\n".getBytes(StandardCharsets.UTF_8));
        server = StandInServer.start(0, data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("novel_ai_user_prefs", Context.MODE_PRIVATE).edit()
                .putString("base_url", server.baseUrl()).putString("auth_token", "t0k3n")
                .putString("phone", "13800000000").putLong("user_id", 10001).commit();
        java.lang.reflect.Field client = com.welvalia.generator.api.ApiClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        client.set(null, null);
        UserPrefs.instance = null;
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new BackupFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        base = fragment.novelStorage.getBaseDir();
        write("青云志/小说基础设定.txt", "设定");
        write("星河/小说基础设定.txt", "星河设定");
        // the page's first load may still be running and land after this one: load again until both show
        await(() -> {
            if (fragment.novelAdapter.getItemCount() != 2) fragment.reloadNovels();
            return fragment.novelAdapter.getItemCount() == 2;
        });
    }

    private void write(String path, String text) throws Exception {
        File file = new File(base, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    private static void awaitToast(String text) throws InterruptedException {
        await(() -> ShadowToast.showedToast(text));
    }

    private static void click(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    private List<CloudBackup> cloudBackups() throws InterruptedException {
        AtomicReference<List<CloudBackup>> list = new AtomicReference<>();
        fragment.backupClient.listBackups(new NovelBackupClient.BackupListListener() {
            public void onBackups(ArrayList<CloudBackup> b) { list.set(b); }
            public void onError(Exception e) { list.set(new ArrayList<>()); }
        });
        await(() -> list.get() != null);
        return list.get();
    }

    private static CloudBackup newest(List<CloudBackup> backups) {
        CloudBackup newest = backups.get(0);
        for (CloudBackup b : backups) if (b.getId() > newest.getId()) newest = b;
        return newest;
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void backupRestoresEverythingAndIsDeleted() throws Exception {
        int before = cloudBackups().size();
        new BackupTypeChoice(fragment).onChoice(0);
        awaitToast("备份成功");
        List<CloudBackup> backups = cloudBackups();
        assertEquals(before + 1, backups.size());
        CloudBackup backup = newest(backups);

        new File(base, "青云志/小说基础设定.txt").delete();
        new CloudRestoreAction(fragment, backup, false).onConfirm();
        awaitToast("全量恢复成功");
        assertEquals("设定", new String(Files.readAllBytes(new File(base, "青云志/小说基础设定.txt").toPath()), StandardCharsets.UTF_8));

        new NovelActionListener(fragment, 2, backup).onConfirm();
        awaitToast("删除成功");
        assertEquals(before, cloudBackups().size());
    }

    @Test
    public void encryptedBackupAsksAgainAfterAWrongPasswordAndRestoresTheChosenNovel() throws Exception {
        fragment.applyInput("pw");
        awaitToast("加密备份成功");
        CloudBackup backup = newest(cloudBackups());
        new File(base, "青云志/小说基础设定.txt").delete();
        new File(base, "星河/小说基础设定.txt").delete();

        new CloudRestoreAction(fragment, backup, true).onConfirm();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input_container) != null
                && ShadowDialog.getLatestDialog().isShowing());
        for (String password : new String[]{"wrong", "pw"}) {
            Dialog prompt = ShadowDialog.getLatestDialog();
            ((EditText) ((ViewGroup) prompt.findViewById(R.id.dialog_input_container)).getChildAt(0)).setText(password);
            click(R.id.dialog_button_input_confirm);
            if (password.equals("wrong")) awaitToast("密码错误，请重试");
        }
        await(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "星河") != null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "星河").performClick();
        click(R.id.dialog_button_positive);
        awaitToast("恢复成功");
        assertTrue(new File(base, "星河/小说基础设定.txt").exists());
        assertFalse(new File(base, "青云志/小说基础设定.txt").exists());
    }

    @Test
    public void searchNarrowsTheListAndBatchDeleteRemovesTheSelectedNovel() throws Exception {
        fragment.searchInput.setText("星");
        assertEquals(1, fragment.novelAdapter.getItemCount());
        fragment.clearSearchButton.performClick();
        assertEquals(2, fragment.novelAdapter.getItemCount());
        fragment.searchInput.setText("星");
        fragment.novelAdapter.selectedPositions.add(0);
        new MenuItemSelectListener(fragment).onMenuItemClick(new RoboMenuItem(3));
        click(R.id.dialog_button_positive);
        awaitToast("成功删除 1 部小说");
        assertFalse(new File(base, "星河").exists());
        assertTrue(new File(base, "青云志").exists());
    }
}

package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.StandInEnv;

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
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnv.await(() -> main.busy && main.getSupportFragmentManager().findFragmentByTag("f0") != null);
        page = (GenerateFragment) main.getSupportFragmentManager().findFragmentByTag("f0");
    }

    private ConfigBottomSheet openSheet() {
        page.menuButton.performClick();
        ShadowLooper.idleMainLooper();
        return (ConfigBottomSheet) main.getSupportFragmentManager().findFragmentByTag("ConfigBottomSheet");
    }

    private static void confirmLatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aiHelpFillsThePromptWithTheStory() throws Exception {
        ConfigBottomSheet sheet = openSheet();
        sheet.generateSettingButton.performClick();
        assertEquals("请描述你的故事核心", ShadowToast.getTextOfLatestToast());

        sheet.aiHelpButton.performClick();
        ShadowLooper.idleMainLooper();
        confirmLatestDialog();
        StandInEnv.await(() -> !main.outlineStore.active && main.lastMessage != null && main.lastMessage.length() > 100);
        EditText prompt = openSheet().promptInput;
        assertEquals(main.lastMessage, prompt.getText().toString());
        assertTrue(prompt.getText().toString().contains("玄幻特定要求"));
    }
}

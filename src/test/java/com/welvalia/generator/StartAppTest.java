/*
 * Starts the local server with no signed-in user and resolves the manifest's launcher intent. It
 * then follows the app's navigation for at most five screens. Each screen is built, given 300 ms
 * of real time and an idle looper, and printed with the texts visible in its window. The test then
 * waits up to ten simulated seconds for the next started activity. The loop ends when no activity
 * follows. The last screen must be LoginActivity, and its decor view is drawn into
 * target/start.png.
 */
package com.welvalia.generator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README "Start"): the stand-in server up, base_url on it, the manifest's launcher
 * started and followed while the looper runs; each screen is printed with its visible texts and the
 * last one drawn to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    @Test
    public void startTheApp() throws Exception {
        // Only start, not signedIn: without a token, the navigation chain is expected to end on
        // the login screen.
        StandInEnv.start();
        System.out.println("stand-in server: " + StandInEnv.server.baseUrl() + ", data: " + StandInEnv.data);
        Intent next = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity shown = null;
        // The count bound stops a loop of screens from running forever; next becomes null when a
        // screen starts nothing.
        for (int i = 0; next != null && i < 5; i++) {
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            // Real sleep lets background threads finish before the main looper runs their posted
            // results.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            List<String> texts = new ArrayList<>();
            visibleTexts(shown.getWindow().getDecorView(), texts);
            System.out.println("shown: " + shown.getClass().getSimpleName() + " " + texts);
            // Each pass advances the looper by one second, so a screen that navigates on a delay
            // of up to about ten seconds is still followed.
            for (int s = 0; s < 10 && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null; s++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
        }
        assertEquals(LoginActivity.class, shown.getClass());

        View root = shown.getWindow().getDecorView();
        // Sized to the decor view after layout. Native graphics mode is what makes draw produce
        // real pixels.
        Bitmap png = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(png));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/start.png");
    }

    /**
     * Walks the view tree depth-first and skips any subtree that is not shown. A TextView with
     * empty text contributes its hint instead, and nothing when the hint is null.
     */
    private static void visibleTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shownText = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shownText != null) texts.add(shownText.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

/*
 * Holds the paints and path used to draw a shadow and derives three colors from one base color: a
 * start color at alpha 68, a middle at alpha 20 and a fully transparent end. The constructor
 * applies opaque black before any other setup, so fillPaint and the three colors are set from the
 * start.
 */
package app.graphics;

import android.graphics.Paint;
import android.graphics.Path;

public final class ShadowRenderer {
    public static final int[] colors3 = new int[3];
    public static final float[] positions3 = {0.0f, 0.5f, 1.0f};
    public static final int[] colors4 = new int[4];
    /**
     * The first two stops are both 0.0, so the first two of four colors begin at the same point.
     */
    public static final float[] positions4 = {0.0f, 0.0f, 0.5f, 1.0f};
    public int startColor;
    public int middleColor;
    public int endColor;
    public final Path path = new Path();
    public Paint transparentPaint = new Paint();
    public final Paint fillPaint = new Paint();
    public final Paint blurPaint;
    public final Paint shadowPaint;

    public ShadowRenderer() {
        // Opaque black
        setShadowColor(-16777216);
        transparentPaint.setColor(0);
        this.blurPaint = new Paint(4);
        blurPaint.setStyle(Paint.Style.FILL);
        // Built as a copy of blurPaint after its fill style is set, so shadowPaint starts with the
        // same flags and style.
        this.shadowPaint = new Paint(blurPaint);
    }

    public final void setShadowColor(int color) {
        // Same color at three alpha levels
        startColor = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 68);
        middleColor = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 20);
        endColor = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 0);
        // The solid fill uses the strongest of the three alphas, so it matches the start of the
        // fade.
        this.fillPaint.setColor(startColor);
    }
}

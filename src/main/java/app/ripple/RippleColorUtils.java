package app.ripple;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.StateSet;

import androidx.core.graphics.ColorUtils;

/**
 * Helpers to access or tweak ripple colors.
 */
public final class RippleColorUtils {
    public static final int[] PRESSED_STATE_SET = {
            android.R.attr.state_pressed
    };

    public static final int[] SELECTED_PRESSED_STATE_SET = {
            android.R.attr.state_selected, android.R.attr.state_pressed
    };

    public static final int[] SELECTED_STATE_SET = {
            android.R.attr.state_selected
    };

    public static final int[] ENABLED_PRESSED_STATE_SET = {
            android.R.attr.state_enabled, android.R.attr.state_pressed
    };

    public static final String TAG = RippleColorUtils.class.getSimpleName();

    /**
     * Converts a color {@link ColorStateList} to a ripple color {@link ColorStateList} by
     * doubling the alpha channel.
     *
     * @param colorStateList a color {@link ColorStateList} to convert.
     * @return a ripple color {@link ColorStateList}. If the passed {@link ColorStateList} is
     *     {@code null}, both of its colors are fully transparent.
     */
    public static ColorStateList toRippleColorStateList(ColorStateList colorStateList) {
        // ColorStateList takes the first state set that matches, and StateSet.NOTHING matches
        // everything. So the selected entry must come first, or it would never be used.
        int[][] stateSets = new int[2][];
        int[] colors = new int[2];
        stateSets[0] = SELECTED_STATE_SET;
        // We have a separate color for selected states
        colors[0] = getRippleColorForState(colorStateList, SELECTED_PRESSED_STATE_SET);
        // All other states use the pressed color.
        stateSets[1] = StateSet.NOTHING;
        colors[1] = getRippleColorForState(colorStateList, PRESSED_STATE_SET);

        // Attach stateSets = [selected, default] and colors = [rippleSelected, ripplePressed]
        return new ColorStateList(stateSets, colors);
    }

    /**
     * Null list gives color 0, fully transparent. Example: alpha 0x40 (64) becomes 128; alpha 0xA0
     * (160) would be 320, capped to 255.
     */
    public static int getRippleColorForState(ColorStateList colorStateList, int[] state) {
        int colorForState = 0;
        if (colorStateList != null) {
            // Pick the default color in case the state doesn't exist.
            colorForState = colorStateList.getColorForState(state, colorStateList.getDefaultColor());
        }
        // Double the alpha, capped at 255.
        return ColorUtils.setAlphaComponent(colorForState, Math.min(Color.alpha(colorForState) * 2, 255));
    }

    /**
     * If ripple color is {@code null} returns transparent.
     */
    public static ColorStateList sanitizeRippleColor(ColorStateList rippleColor) {
        // The same instance is returned; the check below only logs.
        if (rippleColor != null) {
            // Warned only up to API 27 (O_MR1).
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1
                    && Color.alpha(rippleColor.getDefaultColor()) == 0
                    && Color.alpha(rippleColor.getColorForState(ENABLED_PRESSED_STATE_SET, 0)) != 0) {
                // Warn when the default color is fully transparent but the enabled and pressed
                // color is not.
                Log.w(TAG,
                        "Use a non-transparent color for the default color as it will be used to "
                                + "finish ripple animations.");
            }
            return rippleColor;
        } else {
            return ColorStateList.valueOf(Color.TRANSPARENT);
        }
    }

    /**
     * True only when the state list holds state_enabled and at least one of focused, pressed or
     * hovered. An empty array gives false.
     */
    public static boolean isEnabledAndActive(int[] viewState) {
        boolean enabled = false;
        boolean activeStateContained = false;

        for (int state : viewState) {
            if (state == android.R.attr.state_enabled) {
                enabled = true;
            } else if (state == android.R.attr.state_focused
                    || state == android.R.attr.state_pressed
                    || state == android.R.attr.state_hovered) {
                activeStateContained = true;
            }
        }
        return enabled && activeStateContained;
    }
}

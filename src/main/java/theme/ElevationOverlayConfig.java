/*
 * Resolves the elevation overlay theme attributes, the surface color and the display density once
 * from a Context and keeps them in final fields.
 */
package theme;

import android.content.Context;
import android.util.TypedValue;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;
import com.welvalia.generator.R;

/**
 * Caches resolved theme values used by the elevation overlay pipeline.
 */
public final class ElevationOverlayConfig {

    /**
     * Math.round makes this 5.
     */
    public static final int ELEVATION_SCALE = (int) Math.round(5.1000000000000005);

    public final boolean overlayEnabled;
    public final int overlayColor;
    public final int accentColor;
    public final int surfaceColor;
    public final float density;

    public ElevationOverlayConfig(Context context) {
        TypedValue enabledAttr = MaterialAttributes.resolve(context, R.attr.elevationOverlayEnabled);
        // Enabled only when the attribute resolves, is a boolean and is true; a missing attribute
        // means disabled.
        boolean enabled = enabledAttr != null
                && enabledAttr.type == TypedValue.TYPE_INT_BOOLEAN
                && enabledAttr.data != 0;
        // Each color falls back to 0 when the theme does not define the attribute.
        int overlayColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        int accentColor = MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0);
        int surfaceColor = MaterialColors.getColor(context, R.attr.colorSurface, 0);
        // Pixels per density-independent pixel, for example 2.0 on a 320 dpi screen.
        float density = context.getResources().getDisplayMetrics().density;

        this.overlayEnabled = enabled;
        this.overlayColor = overlayColor;
        this.accentColor = accentColor;
        this.surfaceColor = surfaceColor;
        this.density = density;
    }
}

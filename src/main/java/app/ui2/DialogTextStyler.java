package app.ui2;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Dialog unified style utilities
 */
public final class DialogTextStyler {
    /** 递归设置对话框中的文本颜色 */
    public static void applyTextColors(View view) {
        // Null is ignored, which ends the recursion safely.
        if (view == null) return;

        // Skip colors on Button instances to avoid overriding button style
        if (view instanceof Button) {
            return;
        }

        // Apply colors to Title and Message if found
        View title = view.findViewById(android.R.id.title);
        if (title instanceof TextView) {
            ((TextView) title).setTextColor(Color.parseColor("#212121"));
        }

        View message = view.findViewById(android.R.id.message);
        if (message instanceof TextView) {
            ((TextView) message).setTextColor(Color.parseColor("#424242"));
        }

        // Recursively find and style other text views
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // Skip Buttons inside the loop too
                if (child instanceof Button) continue;
                
                if (child instanceof TextView) {
                    TextView tv = (TextView) child;
                    // Only opaque white text is recolored. Other colors are kept.
                    if (tv.getCurrentTextColor() == 0xFFFFFFFF) {
                        tv.setTextColor(Color.parseColor("#212121"));
                    }
                }
                // Recurses into every non-button child. Depth follows the view hierarchy.
                applyTextColors(child);
            }
        }
    }
}

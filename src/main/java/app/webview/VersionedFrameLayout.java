/*
 * Abstract FrameLayout tied to an Activity that also keeps an API version string. isVersion1 is
 * true only when that string is exactly "v1", and a null version yields false.
 */
package app.webview;

import android.app.Activity;
import android.widget.FrameLayout;

public abstract class VersionedFrameLayout extends FrameLayout {
    public static final int MODE_DEFAULT = 0;
    public Activity activity;
    public final String apiVersion;

    public VersionedFrameLayout(Activity activity, String apiVersion) {
        super(activity);
        this.activity = activity;
        this.apiVersion = apiVersion;
    }

    public final boolean isVersion1() {
        return "v1".equals(apiVersion);
    }
}

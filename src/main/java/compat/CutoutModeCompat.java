package compat;

import android.os.Build;
import android.view.WindowManager;

/**
 * Sets the window's display-cutout mode where the platform has one (API 28 and up).
 */
public final class CutoutModeCompat {

    private CutoutModeCompat() {
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = mode;
        }
    }
}

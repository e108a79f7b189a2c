package com.dorbevex.android.internal.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * Hides the system bars and lets content draw edge to edge for full-screen displays.
 */
public class DisplaySettingsUtils {
    public static void immersiveDisplaying(Activity activity, boolean fullOnNotch) {

        // Cutout mode exists only from API 28 (P). Setting it lets content extend into the notch
        // area on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && fullOnNotch) {
            // The attributes object is changed in place and not passed back through setAttributes.
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

                        // Hide nav bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // Hide status bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }
}

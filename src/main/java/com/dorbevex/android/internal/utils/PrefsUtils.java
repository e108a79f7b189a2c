package com.dorbevex.android.internal.utils;

import android.content.SharedPreferences;

public final class PrefsUtils {

    private PrefsUtils() {
    }

    /**
     * Writes the edits in the background.
     */
    public static void commitOrApply(SharedPreferences.Editor editor) {
        // Reads in this process see the change at once. The disk write follows later.
        editor.apply();
    }
}

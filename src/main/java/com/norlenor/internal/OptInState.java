package com.norlenor.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbevex.android.internal.utils.PrefsUtils;

/**
 * A persisted opt-in flag. Until it is set once, it reads as the default given by the host's
 * configuration.
 */
abstract class OptInState {

    private static final String PREFERENCES = "com.norlenor.internal.optin.preferences";

    private final SharedPreferences preferences;
    private final String key;
    private final boolean defaultValue;

    OptInState(Context context, String key, boolean defaultValue) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * The lock covers only this instance. Two instances with the same key are not coordinated.
     */
    synchronized boolean get() {
        return preferences.getBoolean(key, defaultValue);
    }

    synchronized void set(boolean value) {
        // The write is applied asynchronously, yet get in this process sees the new value at once.
        PrefsUtils.commitOrApply(preferences.edit().putBoolean(key, value));
    }
}

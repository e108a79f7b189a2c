package com.dorbevex.android.internal.badge;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's badge count, kept in the preferences and never below 0.
 */
public class BadgeManager implements BadgeAPI {

    private static final String PREFERENCES = "com.dorbevex.android.internal.badge.BadgeManager.preferences";
    private static final String KEY_COUNT = "badge_count";

    private final SharedPreferences preferences;

    public BadgeManager(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Adds the value to the count; null changes nothing.
     */
    @Override
    public synchronized BadgeManager updateBy(Integer value) {
        // A count of 2 updated by -5 is stored as 0. A sum past the int range wraps negative and
        // is stored as 0.
        if (value != null) {
            store(get() + value);
        }
        return this;
    }

    /**
     * Sets the count; null sets 0.
     */
    @Override
    public synchronized BadgeManager set(Integer value) {
        store(value == null ? 0 : value);
        return this;
    }

    @Override
    public synchronized Integer get() {
        return preferences.getInt(KEY_COUNT, 0);
    }

    private void store(int count) {
        // commit writes synchronously, so the next get sees the new count.
        preferences.edit().putInt(KEY_COUNT, Math.max(0, count)).commit();
    }
}

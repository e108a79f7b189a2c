/*
 * Wall-clock milliseconds since the epoch, read through one method that AlarmUtils also uses for
 * its alarm time.
 */
package com.dorbevex.android.internal.utils;

/**
 * The SDK's clock.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}

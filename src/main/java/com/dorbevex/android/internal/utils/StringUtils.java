package com.dorbevex.android.internal.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return The first max characters of the text; null stays null.
     */
    public static String truncate(String text, int max) {
        // Counts chars: ("abcdef", 3) gives "abc". A negative max throws for any non-null text.
        return text == null || text.length() <= max ? text : text.substring(0, max);
    }
}

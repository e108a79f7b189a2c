/*
 * String.valueOf gives the text "null" for a null value, not null.
 */
package com.dorbevex.android.internal.utils;

public final class ConvertType {

    private ConvertType() {
    }

    public static String toString(Object value) {
        return String.valueOf(value);
    }
}

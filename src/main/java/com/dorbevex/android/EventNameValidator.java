package com.dorbevex.android;

/**
 * Checks the name of a log before it is stored.
 */
public final class EventNameValidator {

    private EventNameValidator() {
    }

    /**
     * @return The name when it is not blank and at most maxLength characters long, else null.
     */
    public static String validateEventName(int maxLength, String name) {
        if (name == null || name.trim().isEmpty() || name.length() > maxLength) {
            return null;
        }
        return name;
    }
}

package com.dorbevex.android.internal.utils;

import org.json.JSONException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts exchanged with the backend. A format is made per call, as SimpleDateFormat is not
 * thread-safe.
 */
public final class DateUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String DATE_TIME_WITHOUT_TIMEZONE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private DateUtils() {
    }

    public static String convertDateToString(Date date) {
        // Formats in the device's time zone, so the same instant can give a different day on
        // another device.
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    public static String convertDateTimeToString(Date date) {
        // Z writes the offset as +hhmm, e.g. +0200 for two hours ahead of UTC.
        return date == null ? null : new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(date);
    }

    /**
     * Reads a date-time without zone, such as 2024-05-01T10:00:00, in the device's time zone.
     */
    public static Date parseDateTimeWithoutTimezone(String text) throws JSONException {
        try {
            return new SimpleDateFormat(DATE_TIME_WITHOUT_TIMEZONE_FORMAT, Locale.US).parse(text);
        } catch (ParseException | NullPointerException e) {
            throw new JSONException("Not a date-time: " + text);
        }
    }
}

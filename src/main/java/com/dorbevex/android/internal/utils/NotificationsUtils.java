package com.dorbevex.android.internal.utils;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public final class NotificationsUtils {

    private NotificationsUtils() {
    }

    /**
     * @return True if the system lets this app post notifications.
     */
    public static boolean isNotificationEnabled(Context context) {
        // A null context gives false instead of throwing. The result reflects the system setting
        // at call time.
        return context != null && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}

package com.dorbevex.android.internal.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.utils.TimeUtils;

public final class AlarmUtils {

    /** Not 0: Configuration's repeating request-delay alarm uses 0 with the same intent. */
    private static final int REQUEST_CODE_EXECUTE_PENDING_ACTIONS = 1;
    private static final long EXECUTE_PENDING_ACTIONS_DELAY_MS = 1000;

    private AlarmUtils() {
    }

    /**
     * Asks the system to wake FaSdkReceiver shortly, so that pending actions are sent even when
     * this process dies (after a crash).
     */
    public static void setExecutePendingActionsAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Every call uses the same request code and intent, so the PendingIntents are equal and
        // set replaces the earlier alarm instead of adding one. A mutability flag is required when
        // targeting Android 12.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_EXECUTE_PENDING_ACTIONS,
                FaSdkReceiver.getBroadCastIntent(context, FaSdkReceiver.ACTION_FORCE_UPLOAD),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP fires even while the device sleeps. set is inexact, so the 1000 ms can
        // stretch.
        alarmManager.set(AlarmManager.RTC_WAKEUP, TimeUtils.getCurrentTimeMillis() + EXECUTE_PENDING_ACTIONS_DELAY_MS, pendingIntent);
    }
}

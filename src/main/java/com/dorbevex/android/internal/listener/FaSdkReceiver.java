/*
 * Receives the SDK's own broadcasts and some system broadcasts, and routes each action to the
 * component that handles it. The manager fields are set only by init, which takes them from the
 * Hub. onReceive first passes this receiver to NorleNorInternal.componentInit and drops the
 * broadcast if that returns false. It then compares the intent action against the constants in
 * turn, usually returning after the first match. The static helpers build the intents and the
 * geofencing PendingIntent that target this receiver.
 */
package com.dorbevex.android.internal.listener;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.network.NetworkUtils;
import com.dorbevex.android.internal.push.PushManager;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * {@link android.content.BroadcastReceiver} responsible to handle follow Analytics broadcast.
 */
public class FaSdkReceiver extends BroadcastReceiver implements FaInternalComponent {

    public static final String ACTION_SESSION = "com.dorbevex.android.session";
    public static final String ACTION_NETWORK = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String ACTION_NOTIFICATION = "com.dorbevex.android.notification.content";
    public static final String ACTION_NOTIFICATION_BUTTON = "com.dorbevex.android.notification.button";
    public static final String ACTION_LOCAL_NOTIFICATION = "com.dorbevex.android.notification.locale";
    public static final String ACTION_DISMISS_NOTIFICATION = "com.dorbevex.android.notification.dismiss";
    public static final String ACTION_FORCE_UPLOAD = "com.dorbevex.android.send";
    private static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    private static final String ACTION_REBOOT_COMPLETED = "android.intent.action.REBOOT";
    private static final String ACTION_GEOFENCING = "com.dorbevex.android.geofencing";

    private final Ln logger = new Ln(getClass());
    private GeofencingLocationRegister geofencingLocationRegister;
    private LogManager logManager;
    private RequestWorkerQueue mRequestWorkerQueue;
    private PushManager pushManager;

    @Override
    public void init(Hub hub) {
        logManager = hub.getLogManager();
        pushManager = hub.getPushManager();
        geofencingLocationRegister = hub.getGeofencingLocationRegister();
        mRequestWorkerQueue = hub.getRequestWorkerQueue();
    }

    /**
     * Handle various broadcast (session, notification).
     *
     * @param context The Context in which the receiver is running.
     * @param intent  The Intent being received.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Returning here keeps the handlers below from running while the fields that only init
        // sets may still be null.
        if (!NorleNorInternal.componentInit(this)) {
            Log.d(getClass().getName(), "NorleNor SDK not initialized...");
            return;
        }

        String action = intent.getAction();

        // After a boot or reboot, geofences are registered again, queued requests are started in
        // the background, and the push manager is asked to display unread notifications.
        if (ACTION_REBOOT_COMPLETED.equalsIgnoreCase(action) || ACTION_BOOT_COMPLETED.equals(action)) {
            geofencingLocationRegister.registerGeofencesFromReboot();
            mRequestWorkerQueue.executePendingActionsInBackground();
            pushManager.displayUnReadNotifications();
            return;
        }

        if (ACTION_SESSION.equalsIgnoreCase(action)) {
            logManager.closeSession();
            return;
        }

        // This branch does not return, but the later checks compare the same action against
        // different strings, so none of them match afterwards.
        if (ACTION_FORCE_UPLOAD.equalsIgnoreCase(action)) {
            mRequestWorkerQueue.executePendingActionsInBackground();
        }

        if (ACTION_NETWORK.equalsIgnoreCase(action)) {
            // Connectivity broadcasts are acted on only below Android N (API 24); on newer
            // versions the action is accepted and then ignored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                onConnectivityChanged(context);
            }
            return;
        }

        if (ACTION_GEOFENCING.equalsIgnoreCase(action)) {
            processGeofencing(intent);
            return;
        }

        if (ACTION_NOTIFICATION.equalsIgnoreCase(action)) {
            pushManager.processNotificationContentAction(intent);
            return;
        }

        if (ACTION_LOCAL_NOTIFICATION.equalsIgnoreCase(action)) {
            pushManager.processLocalNotification(intent);
        }

        if (ACTION_DISMISS_NOTIFICATION.equalsIgnoreCase(action)) {
            pushManager.markAsDismissed(intent);
        }
    }

    /**
     * @return an intent composed by default
     */
    public static Intent getBroadCastIntent(Context context, String action) {
        // An explicit component target means the intent is delivered to this receiver class rather
        // than to any receiver registered for the action.
        Intent intent = new Intent(context, FaSdkReceiver.class);
        intent.setAction(action);
        return intent;
    }

    private void processGeofencing(Intent intent) {

        // Only error-free enter and exit transitions are logged; other transitions, such as dwell,
        // are ignored. Each triggering geofence is logged separately by its request id, so an exit
        // from two overlapping areas produces two exit logs.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent != null && !geofencingEvent.hasError()) {
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            boolean isEnteringGeofence = geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER;
            boolean isExitingGeofence = geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT;

            if (isEnteringGeofence || isExitingGeofence) {
                for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                    if (isExitingGeofence) {
                        logManager.logUserExitedArea(geofence.getRequestId());
                    } else {
                        logManager.logUserEnteredArea(geofence.getRequestId());
                    }
                }
            }
        }
    }

    /**
     * This listener is callend when the status of the connectivity to Internet has changed.
     */
    private void onConnectivityChanged(Context context) {
        // When a network type other than NETWORK_NO is reported, pending requests are run. With no
        // network, or a null type, the alarm that would run them is cancelled instead.
        String networkInformations = NetworkUtils.getNetworkType(context);
        logger.d("Connectivity changed");
        if (networkInformations != null && !networkInformations.equalsIgnoreCase(NetworkUtils.NETWORK_NO)) {
            mRequestWorkerQueue.executePendingActionsInBackground();
        } else {
            mRequestWorkerQueue.cancelExecutePendingActionsAlarm();
        }
    }

    public static PendingIntent getGeofencingPendingIntent(Context context) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call return the same PendingIntent,
        // so geofences registered with it stay tied to one intent. It is mutable because location
        // services add the geofencing event to it.
        return PendingIntent.getBroadcast(context, 0, getBroadCastIntent(context, ACTION_GEOFENCING),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}

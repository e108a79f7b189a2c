package com.dorbevex.android;

import android.content.Context;

import com.norlenor.NorleNor;

import java.util.Map;

/**
 * Receives the user's actions on push notifications and in-app messages, and may customise each
 * notification before it is posted.
 */
public interface MessageHandler {

    void onPushMessageClicked(Context context, Map<String, String> extras);

    void onPushMessageClicked(Context context, String deepLinkUrl, Map<String, String> extras);

    void onPushMessageClicked(Context context, Map<String, String> extras, String actionIdentifier);

    void onPushMessageClicked(Context context, String deepLinkUrl, Map<String, String> extras, String actionIdentifier);

    void onInAppMessageClicked(Context context, String redirection, Map<String, String> extras);

    /**
     * Called before each notification is posted. Changes made to the builder end up in the posted
     * notification.
     */
    void onPushMessageNotificationBuilding(Context context, NorleNor.NotificationBuilder notificationBuilder, NorleNor.Message message);

}

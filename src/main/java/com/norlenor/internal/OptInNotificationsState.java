package com.norlenor.internal;

import android.content.Context;

import com.norlenor.NorleNor;

/**
 * The user's persisted opt-in to notifications, defaulting to the configuration's value.
 */
public class OptInNotificationsState extends OptInState {

    public OptInNotificationsState(Context context, NorleNor.Configuration configuration) {
        // Changing the configuration default only affects users who have never set this opt-in.
        super(context, "optin_notifications", configuration.getOptInNotificationsDefault());
    }

    public boolean getOptInNotifications() {
        return get();
    }

    public void setOptInNotifications(boolean optIn) {
        set(optIn);
    }
}

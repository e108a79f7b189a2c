package com.norlenor.internal;

import android.content.Context;

import com.norlenor.NorleNor;

/**
 * The user's persisted opt-in to analytics, defaulting to the configuration's value.
 */
public class OptInAnalyticsState extends OptInState {

    public OptInAnalyticsState(Context context, NorleNor.Configuration configuration) {
        // This key shares one preferences file with the other opt-ins. Renaming it loses every
        // stored choice.
        super(context, "optin_analytics", configuration.getOptInAnalyticsDefault());
    }

    public boolean getOptInAnalytics() {
        return get();
    }

    public void setOptInAnalytics(boolean optIn) {
        set(optIn);
    }
}

package com.dorbevex.android.internal.utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public final class ApiVersionChecker {

    private ApiVersionChecker() {
    }

    /**
     * @return True if Google Play services can be used on this device.
     */
    public static boolean checkPlayServices(Context context) {
        // Any Throwable, such as a Play services library missing at runtime, gives false. So does
        // every status other than SUCCESS.
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Throwable t) {
            return false;
        }
    }
}

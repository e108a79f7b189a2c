package com.dorbevex.android.internal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Constant and static method to simplify methods related to network purposes
 */
public final class NetworkUtils {

    // ------------ Constants ------------ //
    public static final String NETWORK_WWAN = "WWAN";
    /**
     * Ethernet is reported as this value too, so it covers any fixed connection, not only
     * wireless.
     */
    public static final String NETWORK_WIFI = "Wifi";
    public static final String NETWORK_NO = "none";

    // ------------ Constructors ------------ //
    private NetworkUtils() {
    }

    // ------------ Public static functions ------------ //

    /**
     * Returns true if the current active network is available to connect
     *
     * @param context Android components context
     * @return True if the current active network is available
     */
    public static boolean isActiveNetworkAvailable(Context context) {
        return isActiveNetworkAvailable(getActiveNetwork(context));
    }

    // ------------ Private static functions ------------ //

    /**
     * Returns true if the current active network is available to connect
     *
     * @param activeNetwork Current active network
     * @return True if the current active network is available
     */
    private static boolean isActiveNetworkAvailable(NetworkInfo activeNetwork) {
        // A null network means there is no active connection, so it is reported as unavailable.
        return activeNetwork != null && activeNetwork.isAvailable();
    }

    /**
     * Returns current active network info
     *
     * @param context Android components context
     * @return Current active network info
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing connectivity service is treated as having no active network.
        return (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
    }


    /**
     * Returns string network type of the device
     *
     * @param context Android components context
     * @return "Wifi", "WWAN" or "none"
     */
    public static String getNetworkType(Context context) {
        NetworkInfo activeNetwork = getActiveNetwork(context);

        if (!isActiveNetworkAvailable(activeNetwork)) {
            return NETWORK_NO;
        } else {
            // Every type other than Wi-Fi and Ethernet, such as mobile data, is reported as WWAN.
            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:
                    return NETWORK_WIFI;
                default:
                    return NETWORK_WWAN;
            }
        }

    }
}

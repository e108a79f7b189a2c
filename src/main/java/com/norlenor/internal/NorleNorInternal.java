package com.norlenor.internal;

import com.dorbevex.android.internal.Hub;

/**
 * Gives the hub built by NorleNor.init to the components that Android creates on its own.
 */
public final class NorleNorInternal {

    /**
     * volatile: a hub set on one thread is seen by components created on another.
     */
    private static volatile Hub hub;

    private NorleNorInternal() {
    }

    public static void setHub(Hub hub) {
        NorleNorInternal.hub = hub;
    }

    /**
     * Calls the component's init with the hub, on the caller's thread, when the SDK is initialised.
     *
     * @return True if a hub was there and the component got it.
     */
    public static boolean componentInit(FaInternalComponent component) {
        // Read once, so a setHub(null) in between cannot pass the null check and then hand init a
        // null hub.
        Hub current = hub;
        if (current == null) {
            return false;
        }
        component.init(current);
        return true;
    }
}

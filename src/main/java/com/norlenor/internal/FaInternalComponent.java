package com.norlenor.internal;

import com.dorbevex.android.internal.Hub;

/**
 * A part of the SDK created by Android (a receiver, an activity, a view) that needs the hub built
 * by init. NorleNorInternal.componentInit hands it the hub.
 */
public interface FaInternalComponent {

    /**
     * This is never called while the SDK is not yet initialised.
     */
    void init(Hub hub);

}

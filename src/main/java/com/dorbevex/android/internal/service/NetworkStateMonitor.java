/*
 * Tracks network availability through ConnectivityManager callbacks and drives the request queue
 * from it. When a network appears after a period without one, queued pending actions run; when no
 * active network remains, their retry alarm is cancelled. The queue reference arrives later
 * through init, and until then callbacks only update the flag.
 */
package com.dorbevex.android.internal.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.network.NetworkUtils;
import com.dorbevex.android.internal.utils.Ln;

public class NetworkStateMonitor extends ConnectivityManager.NetworkCallback implements FaInternalComponent {

    private final Ln logger = new Ln(getClass());

    private boolean networkAvailable;
    private Context mContext;
    private RequestWorkerQueue mRequestWorkerQueue;

    public NetworkStateMonitor(Context context) {
        mContext = context;
        // Starts from the current connectivity, so the first onAvailable replays pending actions
        // only when the app started offline.
        networkAvailable = NetworkUtils.isActiveNetworkAvailable(context);
        NorleNorInternal.componentInit(this);
    }

    @Override
    public void init(Hub hub) {
        mRequestWorkerQueue = hub.getRequestWorkerQueue();
    }

    @Override
    public void onAvailable(Network network) {
        // Runs the pending actions only on a change from unavailable to available; further
        // onAvailable calls with an active network do nothing.
        if (!networkAvailable && mRequestWorkerQueue != null) {
            mRequestWorkerQueue.executePendingActionsInBackground();
        }
        networkAvailable = true;
    }

    @Override
    public void onLost(Network network) {
        // Losing one network can leave another active, so the flag is cleared only when no active
        // network remains.
        if (!NetworkUtils.isActiveNetworkAvailable(mContext)) {
            networkAvailable = false;
            if (mRequestWorkerQueue != null) {
                mRequestWorkerQueue.cancelExecutePendingActionsAlarm();
            }
        }
    }
}

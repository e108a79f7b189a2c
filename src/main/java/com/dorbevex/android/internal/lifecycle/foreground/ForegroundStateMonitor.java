/*
 * Holds the last reported foreground state and forwards only real changes to the listener.
 * Subclasses decide when to call foregroundStateChanged, and choose supplies the
 * DefaultForegroundStateMonitor.
 */
package com.dorbevex.android.internal.lifecycle.foreground;

import android.content.Context;

public abstract class ForegroundStateMonitor {

    final ForegroundStateListener listener;
    /**
     * The state starts false, so an initial report of background is swallowed and the listener
     * first hears of a move to foreground.
     */
    private boolean foregroundState;

    ForegroundStateMonitor(ForegroundStateListener listener) {
        this.listener = listener;
    }

    void foregroundStateChanged(boolean foreground) {
        if (this.foregroundState != foreground) {
            this.foregroundState = foreground;
            listener.foregroundStateChanged(foreground);
        }
    }

    public boolean isForeground() {
        return foregroundState;
    }

    public static ForegroundStateMonitor choose(Context context, ForegroundStateListener listener) {
        return new DefaultForegroundStateMonitor(context, listener);
    }

    public abstract void start();

    public interface ForegroundStateListener {

        void foregroundStateChanged(boolean foreground);
    }
}

/*
 * Main-thread handler that keeps one delayed runnable per key so it can be unposted later by key
 * alone; posting again under a key replaces the tracked runnable.
 */
package com.dorbevex.android.internal.campaign;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A main-thread handler whose delayed runnables can be cancelled by a key (a campaign id).
 */
public class CancellableHandler extends Handler {

    private static final String NULL_KEY = "";

    private final Map<String, Runnable> runnables = new ConcurrentHashMap<>();

    public CancellableHandler() {
        super(Looper.getMainLooper());
    }

    public void postCancellableDelayed(Runnable runnable, long delayMillis, String key) {
        // ConcurrentHashMap rejects null keys, so a null key is mapped to NULL_KEY here and in the
        // other two methods.
        runnables.put(key == null ? NULL_KEY : key, runnable);
        postDelayed(runnable, delayMillis);
    }

    public void cancelDelayed(String key) {
        Runnable runnable = runnables.remove(key == null ? NULL_KEY : key);
        if (runnable != null) {
            removeCallbacks(runnable);
        }
    }

    /**
     * Forgets the key only; a runnable that is still pending is not unposted and will run.
     */
    public void removeReference(String key) {
        runnables.remove(key == null ? NULL_KEY : key);
    }
}

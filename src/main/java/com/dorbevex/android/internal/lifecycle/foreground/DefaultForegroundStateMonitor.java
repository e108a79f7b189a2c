/*
 * Tracks whether any of the application's activities are visible by counting activity starts and
 * stops through the application's lifecycle callbacks. Changes are reported through the listener
 * held by ForegroundStateMonitor. start must be called first, since it registers the callbacks;
 * before that the count stays at zero. Foreground is reported when an activity resumes while the
 * count is at least one, and background is reported when a stop brings the count to zero.
 */
package com.dorbevex.android.internal.lifecycle.foreground;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

/**
 * Default implementation of {@link ForegroundStateMonitor}.
 */
public class DefaultForegroundStateMonitor extends ForegroundStateMonitor implements Application.ActivityLifecycleCallbacks {

    private final static Ln logger = new Ln(DefaultForegroundStateMonitor.class);
    private final Context context;
    private int activityCount = 0;

    /**
     * Construct the {@link DefaultForegroundStateMonitor} instance.
     *
     * @param context  the application context
     * @param listener the handler to listen to state change
     */
    DefaultForegroundStateMonitor(Context context, ForegroundStateListener listener) {
        super(listener);
        this.context = context;
    }

    @Override
    public void start() {
        Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(this);
        // On the CORDOVA platform, one activity is counted and foreground is reported immediately,
        // instead of waiting for a start and resume callback.
        if (Configuration.getPlatform().equals(Configuration.Platform.CORDOVA)) {
            activityCount++;
            setForegroundIfNeeded();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityCount++;
        logger.d("onActivityStarted(" + activity + ") : " + activityCount);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setForegroundIfNeeded();
        logger.d("onActivityResumed(" + activity + ") : " + activityCount);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The floor at zero keeps an unmatched stop from driving the count negative, such as a
        // stop for an activity that started before start registered the callbacks.
        if (activityCount > 0) {
            activityCount--;
        }
        logger.d("onActivityStopped(" + activity + ") : " + activityCount);
        // When switching from activity A to activity B, B starts before A stops, so the count goes
        // 1, 2, 1 and no background change is sent. Only the last stop brings the count to 0.
        if (activityCount == 0) {
            foregroundStateChanged(false);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        logger.d("onActivityPaused(" + activity + ") : " + activityCount);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // This method is intentionally empty
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        logger.d("onActivityCreated(" + activity + ") : " + activityCount);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        logger.d("onActivityDestroyed(" + activity + ") : " + activityCount);
    }

    private void setForegroundIfNeeded() {
        if (activityCount >= 1) {
            foregroundStateChanged(true);
        }
    }
}

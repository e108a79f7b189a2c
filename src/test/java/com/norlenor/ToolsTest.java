package com.norlenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorbevex.android.internal.activities.DeviceIdActivity;
import com.dorbevex.android.internal.activities.FaSDKValidatorActivity;
import com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor;

import mono.com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor_ForegroundStateListenerImplementor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest extends StartedSdkTest {

    @Test
    public void theValidatorReportsTheIntegrationAtInitAndInItsDialog() {
        // Init, run before each test, logs a setup check that includes the device id.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Checking NorleNor SDK setup")
                && log.msg.contains(NorleNor.getDeviceId())));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NorleNor.displaySDKValidatorDialog(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(NorleNor.getDeviceId()));
        // Clicking the positive button makes the main looper throw once it runs; the exception is
        // captured instead of ending the test.
        RuntimeException crash = assertThrows(RuntimeException.class, () -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
        // Hands the captured exception to the default uncaught-exception handler, as an uncaught
        // crash would reach it, so the next start can see that a crash happened.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        // The next start opens the validator once; the validator clears the crash-test flag.
        SdkTestSupport.init(new SdkTestSupport.LocalConfiguration(backend.port()));
        // getNextStartedActivity removes the intent it returns, so the null check after the second
        // start means no further launch was queued.
        Intent validator = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FaSDKValidatorActivity.class.getName(), validator.getComponent().getClassName());
        Robolectric.buildActivity(FaSDKValidatorActivity.class, validator).setup();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(" Crash detected"));
        SdkTestSupport.init(new SdkTestSupport.LocalConfiguration(backend.port()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Depth-first search that returns the first TextView whose text contains the fragment, or
     * null; Button extends TextView, so buttons are found too.
     */
    private static TextView findText(View view, String fragment) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(fragment)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), fragment);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theDeviceIdScreenRegistersTheDeviceOnceWithItsToken() {
        // The token comes before the "@deviceid" part of the link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("norlenor://token-7@deviceid"));
        DeviceIdActivity activity = Robolectric.buildActivity(DeviceIdActivity.class, link).setup().get();
        View root = activity.getWindow().getDecorView();
        assertNotNull(findText(root, NorleNor.getDeviceId()));

        Button register = (Button) findText(root, "Register my device Id");
        register.performClick();
        SdkTestSupport.await("the registration", 20000, () -> findText(root, "registered under the name") != null);
        assertEquals(1, backend.testDevices().size());

        register.performClick();
        // A second click with the same token must end in the "already used" text.
        SdkTestSupport.await("the refusal", 20000, () -> findText(root, "already used") != null);
    }

    @Test
    public void pendingLogsLeaveWhenTheNetworkComesBack() {
        ConnectivityManager connectivity = (ConnectivityManager) SdkTestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NorleNor.logEvent("online-event");
        SdkTestSupport.await("the first log", 20000, () -> backend.received("/api/logs").toString().contains("online-event"));
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Removes the active network, cancels the pending-actions alarm so no timed retry fires,
        // and tells each registered callback that the network is lost.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        hub.getRequestWorkerQueue().cancelExecutePendingActionsAlarm();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(null);
        }
        NorleNor.logEvent("offline-event");
        // Thirty simulated seconds pass with no network, and the log must not reach the backend.
        SdkTestSupport.runFor(30);
        assertTrue(!backend.received("/api/logs").toString().contains("offline-event"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Restoring the network and calling onAvailable is what lets the held log leave.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        SdkTestSupport.await("the pending log", 20000, () -> backend.received("/api/logs").toString().contains("offline-event"));
    }

    @Test
    public void theXamarinListenerWrapperRegistersAndHandsCallsToTheManagedSide() {
        ForegroundStateMonitor_ForegroundStateListenerImplementor listener = new ForegroundStateMonitor_ForegroundStateListenerImplementor();
        ForegroundStateMonitor monitor = ForegroundStateMonitor.choose(SdkTestSupport.context(), listener);
        assertNotNull(monitor);
        listener.monodroidAddReference(monitor);
        listener.monodroidClearReferences();
        // Registering and reference handling run on the Java side; the state change is expected to
        // fail with UnsatisfiedLinkError, the error raised when a native method has no loaded
        // implementation.
        assertThrows(UnsatisfiedLinkError.class, () -> listener.foregroundStateChanged(true));
    }
}

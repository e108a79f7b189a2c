package com.norlenor.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.norlenor.NorleNor;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric as the Android host: it creates ExampleApplication from example/AndroidManifest.xml,
 * a user opens the app, and the host runs for a while so the start-up requests reach the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void runTheExampleApp() throws InterruptedException {
        // Robolectric created the application named in the example manifest.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ExampleApplication);
        // A device id right after start-up shows that init ran in onCreate.
        assertTrue(NorleNor.getDeviceId() != null);
        Robolectric.buildActivity(Activity.class).setup();
        // Twenty one-second idles run the main looper's delayed work. Each short real sleep gives
        // background threads time to reach the backend.
        for (int second = 0; second < 20; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(250);
        }
    }
}

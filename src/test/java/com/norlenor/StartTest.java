package com.norlenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norlenor.backend.BackendServer;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.activities.InAppTemplateActivity;
import com.dorbevex.android.internal.activities.InAppUrlActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = SdkTestSupport.startBackend(null, null);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void initReachesTheBackendAndSendsLoggedEvents() {
        Hub hub = SdkTestSupport.init(new SdkTestSupport.LocalConfiguration(backend.port()));
        assertNotNull(hub);
        assertEquals("6.6.1", NorleNor.getSDKVersion());
        assertNotNull(NorleNor.getDeviceId());

        assertTrue(NorleNor.logEvent("purchase", "book"));
        SdkTestSupport.await("logs at the backend", 30000, () -> !backend.received("/api/logs").isEmpty());
        assertFalse(backend.received("/api/deployment").isEmpty());
        assertFalse(backend.received("/api/sessionId").isEmpty());
        assertTrue(backend.received("/api/logs").toString().contains("purchase"));
    }

    /** The host's configuration, named in its manifest. */
    public static class ManifestHostConfiguration extends NorleNor.Configuration {
        /**
         * Static because the SDK creates this class by name through its no-argument constructor,
         * so the port cannot be passed in; it must be set before init.
         */
        static int port;

        public ManifestHostConfiguration() {
            apiKey = "replaced-by-the-manifest";
            environmentProtocol = "http";
            environmentDomain = "127.0.0.1:" + port;
            hasEnvironmentSubdomain = false;
            // The class asks for 5, yet the hub is expected to report 15: the value set here is
            // not kept as given.
            maxBackgroundTimeWithinSession = 5;
        }
    }

    @Test
    public void initFromTheManifestUsesItsKeyAndConfigurationClass() {
        ManifestHostConfiguration.port = backend.port();
        android.os.Bundle metaData = new android.os.Bundle();
        metaData.putString(com.norlenor.configuration.ManifestConfiguration.KEY_API_KEY, "manifest-key");
        metaData.putString(com.norlenor.configuration.ManifestConfiguration.KEY_CONFIGURATION_CLASS, ManifestHostConfiguration.class.getName());
        SdkTestSupport.setMetaData(metaData);
        // Clears the hub so that init starts over instead of keeping the one from an earlier test.
        NorleNor.hub = null;
        // This overload takes no configuration, so the key and the configuration class come from
        // the manifest meta-data.
        NorleNor.init(SdkTestSupport.context());

        assertEquals(15, NorleNor.hub.getNorleNorConfiguration().getMaxBackgroundTimeWithinSession());
        NorleNor.logEvent("from-manifest");
        SdkTestSupport.await("the log", 30000, () -> backend.received("/api/logs").toString().contains("from-manifest"));
        // The first deployment request carries the manifest's key as FAID, not the key set in the
        // configuration class.
        assertEquals("manifest-key", backend.received("/api/deployment").get(0).get("FAID"));
    }

    @Test
    public void initIsRefusedWithoutApiKey() {
        // The instance initializer runs after the LocalConfiguration constructor, so it replaces
        // the key with blank text.
        NorleNor.Configuration configuration = new SdkTestSupport.LocalConfiguration(backend.port()) {
            {
                apiKey = "  ";
            }
        };
        assertNull(SdkTestSupport.init(configuration));
        assertFalse(NorleNor.logEvent("purchase"));

        // An in-app screen opened without the SDK stays empty, survives a rotation and closes on back.
        for (Class<? extends Activity> inApp : Arrays.asList(InAppTemplateActivity.class, InAppUrlActivity.class)) {
            // recreate destroys and rebuilds the activity as a rotation does, before back is
            // pressed.
            Activity screen = Robolectric.buildActivity(inApp).setup().recreate().get();
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
        }
    }
}

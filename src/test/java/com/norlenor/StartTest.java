package com.norlenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norlenor.backend.BackendServer;
import com.dorbevex.android.internal.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

    @Test
    public void initIsRefusedWithoutApiKey() {
        NorleNor.Configuration configuration = new SdkTestSupport.LocalConfiguration(backend.port()) {
            {
                apiKey = "  ";
            }
        };
        assertNull(SdkTestSupport.init(configuration));
        assertFalse(NorleNor.logEvent("purchase"));
    }
}

package com.norlenor;

import static org.junit.Assert.assertEquals;

import com.norlenor.backend.BackendServer;
import com.dorbevex.android.internal.Hub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {

    private BackendServer backend;

    /**
     * The test replaces the backend midway, so this stops whichever one is running at the end.
     */
    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void logsRefusedByTheBackendStayToBeSentAgain() throws Exception {
        backend = SdkTestSupport.startBackend(null, null);
        int port = backend.port();
        Hub hub = SdkTestSupport.init(new SdkTestSupport.LocalConfiguration(port));
        NorleNor.logEvent("first");
        SdkTestSupport.await("the first log", 30000, () -> backend.received("/api/logs").toString().contains("first"));

        // A backend that lost its sessions refuses the logs of the session it no longer knows.
        backend.stop();
        // The same port keeps the SDK, still configured with it, reaching the new server, which
        // knows none of the earlier sessions.
        backend = BackendServer.start(port, null, null);
        NorleNor.logEvent("refused");
        SdkTestSupport.await("the refusal", 30000, () -> backend.received("/api/logs").toString().contains("refused"));
        // A second request to /api/logs is the retry of the refused log. The query below shows
        // that log still unsent.
        SdkTestSupport.await("another try", 30000, () -> backend.received("/api/logs").size() >= 2);
        assertEquals(true, SdkTestSupport.rows(hub, "SELECT log_name FROM logs WHERE log_sent = 0").contains("refused"));

        // The next retry comes while requests are held back and is dropped; a later log still gets a run.
        NorleNor.setRequestDelay(60000);
        // Fifteen simulated seconds against a 60 s delay, so the retry falls inside the delay.
        SdkTestSupport.runFor(15);
        NorleNor.setRequestDelay(0);
        NorleNor.logEvent("later");
        SdkTestSupport.await("a run after the dropped retry", 30000, () -> backend.received("/api/logs").toString().contains("later"));
    }
}

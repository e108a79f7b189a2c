package com.norlenor;

import com.norlenor.backend.BackendServer;
import com.dorbevex.android.internal.Hub;

import org.junit.After;
import org.junit.Before;

/**
 * Each test starts a backend stand-in with no campaigns and the SDK pointed at it.
 */
public abstract class StartedSdkTest {

    protected BackendServer backend;
    protected Hub hub;

    @Before
    public void startSdk() throws Exception {
        backend = SdkTestSupport.startBackend(null, null);
        hub = SdkTestSupport.init(new SdkTestSupport.LocalConfiguration(backend.port()));
    }

    @After
    public void stopBackend() {
        // Only the backend is stopped. SdkTestSupport.init clears the hub at the next start.
        backend.stop();
    }
}

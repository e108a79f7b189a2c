package com.norlenor.example;

import com.norlenor.NorleNor;

/**
 * Points the SDK at the backend stand-in on this machine, over http and without environment
 * subdomain. Named in the manifest, which also gives the API key.
 */
public class ExampleConfiguration extends NorleNor.Configuration {

    /**
     * The local backend must listen on this port.
     */
    static final int BACKEND_PORT = 8765;

    public ExampleConfiguration() {
        environmentProtocol = "http";
        // With no subdomain, host and port together form the whole domain.
        environmentDomain = "127.0.0.1:" + BACKEND_PORT;
        hasEnvironmentSubdomain = false;
        // Verbose logging, so the example shows each request.
        isVerbose = true;
    }
}

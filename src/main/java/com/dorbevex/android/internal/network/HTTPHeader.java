/*
 * Holds the headers of one request in a map, prefilled with content type, accept, API mode and SDK
 * platform and version.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The request headers: JSON content, the API mode and the SDK's platform and version.
 */
class HTTPHeader {

    /**
     * Insertion order is kept; put on an existing name replaces its value but keeps its first
     * position. get returns this same map, not a copy.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    HTTPHeader(NorleNor.ApiMode apiMode) {
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("X-Api-Mode", apiMode.getName());
        headers.put("X-Sdk-Platform", Configuration.getSdkPlatform());
        headers.put("X-Sdk-Version", Configuration.getSdkVersion());
    }

    HTTPHeader put(String name, String value) {
        headers.put(name, value);
        return this;
    }

    Map<String, String> get() {
        return headers;
    }
}

package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the backend. Bodies start with the fields that identify the app and the device.
 */
class HTTPRequest extends HTTPMessage {

    HTTPRequest(NorleNor.ApiMode apiMode, HTTPMethod method, URL url, HTTPBody body) {
        super(apiMode, method, url, body);
    }

    HTTPRequest(HTTPMethod method, URL url, HTTPHeader header, HTTPBody body) {
        super(method, url, header, body);
    }

    /**
     * @return A body holding FAID, deviceId, bundleId and sdkPlatform.
     */
    static JSONObject identityBody() throws JSONException {
        // Throws JSONException, which every caller catches. With org.json, putting a null value
        // removes the key, so a null Configuration value leaves that field out.
        return new JSONObject()
                .put("FAID", Configuration.getDorbeVexId())
                .put("deviceId", Configuration.getDeviceId())
                .put("bundleId", Configuration.getBundleId())
                .put("sdkPlatform", Configuration.getSdkPlatform());
    }

    /**
     * @return The URL, or null when the text is not one.
     */
    static URL toUrl(String url) {
        try {
            // A null text gives null without attempting a parse.
            return url == null ? null : new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}

/*
 * Holds requests about this device; Register posts the shared identity fields together with the
 * device type, the device model and the given token.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests about this device.
 */
final class HTTPDevice {

    private static final Ln logger = new Ln(HTTPDevice.class);

    private HTTPDevice() {
    }

    /**
     * POST registering this device as a test device, under the token that the deep link carried.
     */
    static class Register extends HTTPRequest {

        Register(NorleNor.ApiMode apiMode, String token, URL url) {
            super(apiMode, HTTPMethod.POST, url, new HTTPBody(getJson(token)));
        }

        private static JSONObject getJson(String token) {
            try {
                // A null token leaves the key out, because JSONObject.put removes a key set to
                // null.
                return identityBody()
                        .put("deviceType", Configuration.getDeviceType())
                        .put("deviceModel", Configuration.getDeviceModel())
                        .put("token", token);
            } catch (JSONException e) {
                // On failure the request is still built, with an empty JSON object as its body.
                logger.e("Cannot format device registration JSON", e);
                return new JSONObject();
            }
        }
    }
}

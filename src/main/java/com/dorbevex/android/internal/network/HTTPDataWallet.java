/*
 * Holds the data-wallet request types; the policy request sends the shared identity fields plus
 * the policy version held on the device.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.utils.Ln;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data-wallet requests.
 */
final class HTTPDataWallet {

    private static final Ln logger = new Ln(HTTPDataWallet.class);

    private HTTPDataWallet() {
    }

    /**
     * POST asking for the current policy, with the version stored here.
     */
    static class RetrievePolicy extends HTTPRequest {

        RetrievePolicy(NorleNor.ApiMode apiMode, String version, URL url) {
            super(apiMode, HTTPMethod.POST, url, new HTTPBody(getJson(version)));
        }

        private static JSONObject getJson(String version) {
            try {
                // The version goes in as given; a null value makes JSONObject.put drop the key.
                return identityBody().put("version", version);
            } catch (JSONException e) {
                // On failure an empty body is sent.
                logger.e("Cannot format policy JSON", e);
                return new JSONObject();
            }
        }
    }
}

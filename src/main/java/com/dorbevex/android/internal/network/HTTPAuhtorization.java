/*
 * Builds the POST body for the backend's authorization call: the shared identity fields from
 * identityBody plus the SDK version.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST asking the backend for the deployment of this app: its country code and service domain.
 */
class HTTPAuhtorization extends HTTPRequest {

    private static final Ln logger = new Ln(HTTPAuhtorization.class);

    HTTPAuhtorization(NorleNor.ApiMode apiMode, URL url) {
        super(apiMode, HTTPMethod.POST, url, new HTTPBody(getJson()));
    }

    private static JSONObject getJson() {
        try {
            return identityBody().put("sdkVersion", Configuration.getSdkVersion());
        } catch (JSONException e) {
            // On a JSON failure the request still goes out, with an empty object as its body.
            logger.e("Cannot format authorization JSON", e);
            return new JSONObject();
        }
    }
}

package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.utils.Ln;

import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST asking whether a heap dump is wanted (no date), or which chunks of the dump taken at the
 * given date the backend already has.
 */
class HTTPHeapDump extends HTTPRequest {

    private static final Ln logger = new Ln(HTTPHeapDump.class);

    /**
     * fromTimestamp may be null, which asks whether a dump is wanted instead of which chunks are
     * already held.
     */
    HTTPHeapDump(NorleNor.ApiMode apiMode, URL url, Date fromTimestamp) {
        super(apiMode, HTTPMethod.POST, url, new HTTPBody(getJson(fromTimestamp)));
    }

    private static JSONObject getJson(Date fromTimestamp) {
        try {
            JSONObject json = identityBody();
            if (fromTimestamp != null) {
                // Milliseconds since the epoch, matching the X-Heapdump-Timestamp header of the
                // chunk PUT.
                json.put("timestamp", fromTimestamp.getTime());
            }
            return json;
        } catch (JSONException e) {
            logger.e("Cannot format heap dump JSON", e);
            // On failure the request is still sent, with an empty body.
            return new JSONObject();
        }
    }
}

/*
 * Builds a GDPR POST whose body is the identity fields plus user id, token, date and request type
 * name; DELETE_DATA goes to the deletion URL, every other type to the collect URL.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.GDPR;
import com.dorbevex.android.internal.utils.Ln;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST of a GDPR request: to the collect URL for access, to the erasure URL for deletion.
 */
class HTTPGDPR extends HTTPRequest {

    private static final Ln logger = new Ln(HTTPGDPR.class);

    HTTPGDPR(NorleNor.ApiMode apiMode, GDPR gdpr, URL collectUrl, URL deleteUrl) {
        super(apiMode, HTTPMethod.POST,
                gdpr.getTypeOfRequests() == GDPR.TYPE.DELETE_DATA ? deleteUrl : collectUrl,
                new HTTPBody(getJson(gdpr)));
    }

    /**
     * Static because it runs inside the super call; a JSON error is logged and gives an empty
     * body, so the request is still built.
     */
    private static JSONObject getJson(GDPR gdpr) {
        try {
            return identityBody()
                    .put("userId", gdpr.getUserId())
                    .put("token", gdpr.getToken())
                    .put("date", gdpr.getDate())
                    .put("type", gdpr.getTypeOfRequests().name());
        } catch (JSONException e) {
            logger.e("Cannot format GDPR JSON", e);
            return new JSONObject();
        }
    }
}

/*
 * Builds a POST whose body is the identity fields plus a "sessions" array, with one object per
 * session holding its id and the output of toSend for each of its logs, in list order.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.logger.Session;
import com.dorbevex.android.internal.utils.Ln;

import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST of sessions with the logs attached to them.
 */
class HTTPLogs extends HTTPRequest {

    private static final Ln logger = new Ln(HTTPLogs.class);

    HTTPLogs(NorleNor.ApiMode apiMode, List<Session> sessions, URL url) {
        super(apiMode, HTTPMethod.POST, url, new HTTPBody(sessionsToJSON(sessions)));
    }

    /**
     * An empty list still gives a body with an empty array; a JSON error here drops the whole body
     * to an empty object.
     */
    static JSONObject sessionsToJSON(List<Session> sessions) {
        try {
            JSONArray array = new JSONArray();
            for (Session session : sessions) {
                array.put(sessionToJSON(session));
            }
            return identityBody().put("sessions", array);
        } catch (JSONException e) {
            logger.e("Cannot format logs JSON", e);
            return new JSONObject();
        }
    }

    /**
     * A failure here only empties this session's entry; the other sessions stay in the array.
     */
    static JSONObject sessionToJSON(Session session) {
        JSONArray logs = new JSONArray();
        for (Log log : session.getLogs()) {
            logs.put(log.toSend());
        }
        try {
            return new JSONObject().put("sessionId", session.getSessionId()).put("logs", logs);
        } catch (JSONException e) {
            logger.e("Cannot format session JSON", e);
            return new JSONObject();
        }
    }
}

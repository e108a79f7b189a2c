package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.logger.Session;
import com.dorbevex.android.internal.utils.Ln;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an HTTP POST method to send session informations.
 */
class HTTPSession extends HTTPRequest {

    private final static Ln logger = new Ln(HTTPSession.class);

    /**
     * Constructor for the session HTTPMessage message.
     *
     * @param session the session containing all useful application meta data.
     * @param url     the url of the recipient.
     */
    HTTPSession(NorleNor.ApiMode apiMode, Session session, URL url) {
        // Builds the body in a static helper because it has to exist before super() runs.
        super(apiMode, HTTPMethod.POST, url, new HTTPBody(getJsonConfiguration(session)));
    }

    /**
     * Helper method returning a JSONObject for posting a session with the proper informations contained
     * in the session object.
     *
     * @param session the HTTPSession object.
     * @return a JSON object.
     */
    private static JSONObject getJsonConfiguration(Session session) {
        JSONObject jsonConfig = new JSONObject();
        try {
            jsonConfig.put("FAID", Configuration.getDorbeVexId());

            JSONObject jsonSessionData = new JSONObject();
            jsonSessionData.put("bundleId", Configuration.getBundleId());
            jsonSessionData.put("deviceId", Configuration.getDeviceId());
            jsonSessionData.put("deviceType", Configuration.getDeviceType());
            jsonSessionData.put("bundleVersion", session.getAppVersion());
            // Session values are passed through as returned; a null value makes put remove the
            // key, so that field is left out.
            jsonSessionData.put("sessionTimeout", session.getSessionTimeOut());
            jsonSessionData.put("deviceModel", Configuration.getDeviceModel());
            jsonSessionData.put("buildNumber", session.getBuildNumber());
            jsonSessionData.put("OS", session.getOsVersion());
            jsonSessionData.put("lang", session.getLanguageCode());
            jsonSessionData.put("interfaceIdiom", Configuration.getInterfaceIdiom());

            /*
            Use the session country code, falling back to the configured one when missing.
            */
            String countryCode = session.getCountryCode();
            // Only null triggers the fallback; an empty country code from the session is sent as
            // is.
            if (countryCode == null) {
                countryCode = Configuration.getCountryCode();
            }
            jsonSessionData.put("countryCode", countryCode);

            jsonSessionData.put("timezone", session.getTimeZoneOffset());
            jsonSessionData.put("timezoneName", session.getTimeZoneName());
            jsonSessionData.put("sdkVersion", session.getSdkVersion());
            jsonSessionData.put("sdkPlatform", Configuration.getSdkPlatform());
            jsonSessionData.put("MCC", session.getMobileCountryCode());
            jsonSessionData.put("MNC", session.getMobileNetworkCode());
            jsonSessionData.put("jailbroken", Configuration.isJailbroken());

            // Device and session fields are nested under sessionData, while FAID stays at the top
            // level.
            jsonConfig.put("sessionData", jsonSessionData);
        } catch (JSONException e) {
            // On failure the partially filled object is still sent.
            logger.e(" cannot format configuration to json");
        }
        return jsonConfig;
    }

}

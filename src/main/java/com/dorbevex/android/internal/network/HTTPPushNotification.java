package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an HTTP POST method to send push notification.
 */
class HTTPPushNotification extends HTTPRequest {

    private final static Ln logger = new Ln(HTTPPushNotification.class);

    /**
     * Constructor for posting a push notification HTTP message.
     *
     * @param deviceToken the device token that identify the device.
     * @param accept      true if the user wants to accept push notifications, false otherwise.
     * @param url         url of the recipient.
     */
    HTTPPushNotification(NorleNor.ApiMode apiMode, String deviceToken, boolean accept, URL url) {
        // The body is built in a static helper because an instance method cannot be called before
        // super() completes.
        super(apiMode, HTTPMethod.POST, url, new HTTPBody(getJsonConfiguration(deviceToken, accept)));
    }

    /**
     * Helper method returning a JSONObject for posting push notification with the proper infornmation contained
     * in Configuration object.
     *
     * @param deviceToken the device token that identify the device.
     * @param accept      true if the user wants to accept push notifications, false otherwise.
     * @return a JSON object.
     */
    private static JSONObject getJsonConfiguration(String deviceToken, boolean accept) {
        JSONObject jsonConfig = new JSONObject();
        try {
            // FAID, deviceId and bundleId come from the global Configuration, so they must be set
            // before this message is built.
            jsonConfig.put("FAID", Configuration.getDorbeVexId());
            jsonConfig.put("deviceId", Configuration.getDeviceId());
            jsonConfig.put("bundleId", Configuration.getBundleId());
            jsonConfig.put("deviceToken", deviceToken);
            // One consent flag drives badge, sound and alert together; they cannot be set apart
            // here.
            jsonConfig.put("acceptBadge", accept);
            jsonConfig.put("acceptSound", accept);
            jsonConfig.put("acceptAlert", accept);
            jsonConfig.put("sdkPlatform", Configuration.getSdkPlatform());
        } catch (JSONException e) {
            // On a JSONException the fields put so far are kept and a partial object is still
            // sent.
            logger.e(" cannot format configuration JSon");
        }
        return jsonConfig;
    }

}

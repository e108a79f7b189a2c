/*
 * Converts inbox messages to and from JSON objects and offers small helpers for reading JSON
 * values. toJson writes each message field under an "inbox_*" or "is_*" key, and create reads
 * those same keys back into a FollowMessage, so an object produced by toJson can be read by
 * create. toArrays applies toJson to a whole collection, and toMap flattens the params object into
 * a string map for create. Conversion failures in toJson and create are swallowed and reported as
 * a null return instead of an exception.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class JsonUtils {
    // ------------ Constants ------------ //
    private static final Ln logger = new Ln(JsonUtils.class);

    // ------------ Constructors ------------ //
    private JsonUtils() {
    }

    // ------------ Public static functions ------------ //
    public static boolean isValuePresentForKey(JSONObject jsonObject, String key) {
        // Stays false unless every check passes, including when get throws.
        boolean result = false;

        try {
            // The string form must be non-empty, so a value of "" gives false while 0 gives true
            // because "0" has length 1.
            if (jsonObject.has(key)
                    && !jsonObject.isNull(key)
                    && jsonObject.get(key).toString().length() > 0)
                result = true;
        } catch (JSONException e) {
        }

        return result;
    }

    public static Date dateForKey(final JSONObject jsonObject, final String key) throws JSONException {
        // getLong throws JSONException when the key is missing or not numeric, and this method
        // passes that exception to the caller.
        long timestamp = jsonObject.getLong(key);

        // The stored value is in seconds and Date wants milliseconds, e.g. 1500 becomes 1,500,000
        // ms.
        return new Date(timestamp * 1000);
    }

    public static JSONObject toJson(NorleNor.Message message) {
        JSONObject obj = null;

        try {
            obj = new JSONObject();
            obj.put("inbox_id", message.getId());
            obj.put("inbox_campaignId", message.getCampaignId());
            obj.put("inbox_notification_id", message.getNotificationId());
            obj.put("is_dismissed", message.isNotificationDismissed());
            obj.put("inbox_type", message.getMessageType());
            obj.put("inbox_title", message.getTitle());
            obj.put("inbox_body", message.getBody());
            obj.put("is_inapp", message.isInApp());
            obj.put("is_push", message.isPush());
            obj.put("inbox_category", message.getCategory());
            obj.put("is_silent_push", message.isSilentPush());
            // Raw data is stored as a JSON string, not a nested object; create parses it back with
            // new JSONObject.
            obj.put("inbox_rawdata", message.getRawData().toString());
            obj.put("inbox_deepLinkUrl", message.getDeepLinkUrl());
            obj.put("inbox_url", message.getUrl());
            obj.put("inbox_layout", message.getLayout());
            // Params are written as a nested object, which create turns back into a map through
            // toMap.
            obj.put("inbox_params", new JSONObject(message.getParams()));
        } catch (Exception e) {
            // Any failure while reading the message or putting a value discards the partial
            // object.
            return null;
        }
        return obj;
    }

    public static JSONArray toArrays(Iterable<NorleNor.Message> messages) {
        JSONArray jsonArrayMessages = new JSONArray();
        for (NorleNor.Message message : messages) {
            // One entry per message, in iteration order.
            jsonArrayMessages.put(toJson(message));
        }
        return jsonArrayMessages;
    }

    public static FollowMessage create(JSONObject jsonObject) {
        try {
            FollowMessage message = new FollowMessage();
            message.setId(jsonObject.optString("inbox_id"));
            message.setCampaignId(jsonObject.optString("inbox_campaignId"));
            message.setNotificationId(jsonObject.optInt("inbox_notification_id"));
            // A missing dismissal flag defaults to true, unlike the other booleans, which default
            // to false.
            message.setIsNotificationDismissed(jsonObject.optBoolean("is_dismissed", true));
            message.setMessageType(jsonObject.optString("inbox_type"));
            message.setTitle(jsonObject.optString("inbox_title"));
            message.setBody(jsonObject.optString("inbox_body"));
            message.setIsPush(jsonObject.optBoolean("is_push"));
            message.setCategory(jsonObject.optString("inbox_category"));
            message.setIsSilentPush(jsonObject.optBoolean("is_silent_push"));
            message.setIsInApp(jsonObject.optBoolean("is_inapp"));
            // A missing or empty "inbox_rawdata" gives an empty string, which the JSONObject
            // constructor rejects, so create then returns null.
            message.setRawData(new JSONObject(jsonObject.optString("inbox_rawdata")));
            message.setDeepLinkUrl(jsonObject.optString("inbox_deepLinkUrl"));
            message.setUrl(jsonObject.optString("inbox_url"));
            message.setLayout(jsonObject.optString("inbox_layout"));
            // optJSONObject returns null when params are absent; toMap then returns an empty map.
            message.setParams(toMap(jsonObject.optJSONObject("inbox_params")));
            return message;
        } catch (Exception e) {
            // Any parse failure gives null rather than a partly filled message.
            return null;
        }
    }

    /**
     * Each value is read with getString, so the map holds every entry as a string.
     */
    private static Map<String, String> toMap(JSONObject jsonObject) {
        Map<String, String> map = new HashMap<>();
        try {
            // A null argument throws here and is caught below, leaving the map empty.
            Iterator<String> keysItr = jsonObject.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                String value = jsonObject.getString(key);
                map.put(key, value);
            }
        } catch (Exception e) {
            // A failure partway through iteration keeps the entries already copied and returns
            // them.
            e.printStackTrace();
        }
        return map;
    }
}

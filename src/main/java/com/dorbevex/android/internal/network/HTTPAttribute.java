/*
 * Builds the POST body that sends user attribute records: one JSON object per record, placed with
 * the given sor value next to the shared identity fields.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.attribute.FAAttribute;
import com.dorbevex.android.internal.utils.Ln;

import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST of user attribute records.
 */
class HTTPAttribute extends HTTPRequest {

    private static final Ln logger = new Ln(HTTPAttribute.class);

    HTTPAttribute(NorleNor.ApiMode apiMode, List<FAAttribute> attributes, URL url, String sor) {
        super(apiMode, HTTPMethod.POST, url, new HTTPBody(getJson(attributes, sor)));
    }

    private static JSONObject getJson(List<FAAttribute> attributes, String sor) {
        try {
            JSONArray array = new JSONArray();
            for (FAAttribute attribute : attributes) {
                // A null value is sent as JSONObject.NULL, since JSONObject.put with a null value
                // removes the key instead of writing it.
                Object value = attribute.getAttributeFormattedValue();
                array.put(new JSONObject()
                        .put("customer_id", attribute.getCustomerId())
                        .put("customer_id_type", attribute.getCustomerIdType())
                        .put("key", attribute.getAttributeKey())
                        .put("value", value == null ? JSONObject.NULL : value)
                        .put("type", attribute.getAttributeType().name())
                        .put("action", attribute.getActionType())
                        .put("added_time", attribute.getAddedTime().getTime()));
            }
            return identityBody().put("sor", sor).put("attributes", array);
        } catch (JSONException e) {
            logger.e("Cannot format attributes JSON", e);
            return new JSONObject();
        }
    }
}

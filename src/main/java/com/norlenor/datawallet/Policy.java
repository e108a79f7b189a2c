/*
 * Wraps a backend policy's JSON and compares policies by their serialized text. VERSION_ZERO is
 * returned when no JSON is given.
 */
package com.norlenor.datawallet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A data-wallet policy as the backend sends it: raw JSON with at least a numeric "version".
 */
public final class Policy {

    private static final String KEY_VERSION = "version";

    public static final Policy VERSION_ZERO = new Policy(versionZeroJson());

    private final JSONObject json;

    private Policy(JSONObject json) {
        this.json = json;
    }

    /**
     * Reads a policy; null gives VERSION_ZERO.
     */
    public static Policy fromJson(JSONObject json) {
        return json == null ? VERSION_ZERO : new Policy(json);
    }

    public String getVersion() {
        // A policy whose JSON lacks "version" reads as "0", the same as VERSION_ZERO.
        return json.optString(KEY_VERSION, "0");
    }

    @Override
    public String toString() {
        return json.toString();
    }

    @Override
    public boolean equals(Object other) {
        // equals and hashCode both go through toString, so two policies that are equal always
        // share a hash code.
        return other instanceof Policy && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    private static JSONObject versionZeroJson() {
        try {
            // put with this fixed key and string value does not fail in practice; the catch only
            // meets the checked exception.
            return new JSONObject().put(KEY_VERSION, "0");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

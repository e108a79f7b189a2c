/*
 * Parses one event condition from JSON and evaluates it. A location condition checks whether its
 * area id is among the matching areas; any other condition compares the count, set from outside
 * through setCount, with the threshold using the operator. The operator never becomes null, since
 * it has a default and its setter replaces null with that default.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A condition on how many times an event was logged: its count compared with a threshold.
 */
public class CampaignTriggerEventConf {

    private static final String KEY_IDENTIFIER = "identifier";
    private static final String KEY_THRESHOLD = "threshold";
    private static final String KEY_OPERATOR = "operator";
    private static final String KEY_EVENT = "event";

    private long databaseId;
    private String identifier;
    private int threshold;
    /**
     * Not read from the JSON; 0 until setCount is called.
     */
    private int count;
    private Operator operator = Operator.GREATER_OR_EQUAL;
    private CampaignTriggerEvent event;

    public CampaignTriggerEventConf() {
    }

    /**
     * Without an operator the count must reach the threshold; without a threshold, one log is
     * enough.
     */
    public static CampaignTriggerEventConf parse(JSONObject json) throws JSONException {
        CampaignTriggerEventConf eventConf = new CampaignTriggerEventConf();
        // An empty string when absent.
        eventConf.setIdentifier(json.optString(KEY_IDENTIFIER));
        eventConf.setThreshold(json.optInt(KEY_THRESHOLD, 1));
        // When fromString gives null, the default operator stays.
        Operator operator = Operator.fromString(json.optString(KEY_OPERATOR));
        if (operator != null) {
            eventConf.setOperator(operator);
        }
        JSONObject event = json.optJSONObject(KEY_EVENT);
        if (event != null) {
            CampaignTriggerEvent triggerEvent = CampaignTriggerEvent.parse(event);
            // An event parsed inside a condition always has its unless flag set to false.
            triggerEvent.setUnlessEvent(false);
            eventConf.setEvent(triggerEvent);
        }
        return eventConf;
    }

    /**
     * An IsInArea condition holds when its area is among the matching ones; any other holds when
     * the count compares with the threshold.
     */
    public boolean isTriggered(List<String> matchingAreaIds) {
        if (event != null && event.isLocationInAreaEvent()) {
            // matchingAreaIds must be non-null here; with detail "a1" and matching ["a1", "b2"]
            // the condition holds, and the count is ignored.
            return matchingAreaIds.contains(event.getDetail());
        }
        // Without a setCount call the count 0 is compared, so a parsed condition starts from zero
        // logs.
        return operator.compare(count, threshold);
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        // Null falls back to the default, so isTriggered never calls compare on null.
        this.operator = operator == null ? Operator.GREATER_OR_EQUAL : operator;
    }

    public CampaignTriggerEvent getEvent() {
        return event;
    }

    public void setEvent(CampaignTriggerEvent event) {
        this.event = event;
    }
}

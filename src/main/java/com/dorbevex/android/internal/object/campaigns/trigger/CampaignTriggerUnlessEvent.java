/*
 * Holds the unless-events of a campaign trigger. parse builds one from the campaign JSON, reading
 * its boolean logic and its event list. The setters let the storage layer fill or rebuild it,
 * along with its row id.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The events that cancel a campaign once it has triggered, combined with their logic.
 */
public class CampaignTriggerUnlessEvent {

    private static final String KEY_BOOLEAN_LOGIC = "boolean_logic";
    private static final String KEY_EVENTS = "events";

    private long databaseId;
    private BooleanLogic booleanLogic;
    private List<CampaignTriggerEvent> events;

    public CampaignTriggerUnlessEvent() {
    }

    /**
     * databaseId is not read from the JSON and stays 0 until setDatabaseId is called.
     */
    public static CampaignTriggerUnlessEvent parse(JSONObject json) throws JSONException {
        CampaignTriggerUnlessEvent unlessEvent = new CampaignTriggerUnlessEvent();
        // optString gives an empty string when the key is absent, so BooleanLogic.fromString
        // receives "" rather than null.
        unlessEvent.setBooleanLogic(BooleanLogic.fromString(json.optString(KEY_BOOLEAN_LOGIC)));
        JSONArray events = json.optJSONArray(KEY_EVENTS);
        // When "events" is missing or is not an array, the events list is left null rather than
        // empty.
        if (events != null) {
            unlessEvent.setEvents(CampaignTriggerEvent.parseList(events, true));
        }
        return unlessEvent;
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    public void setBooleanLogic(BooleanLogic booleanLogic) {
        this.booleanLogic = booleanLogic;
    }

    public List<CampaignTriggerEvent> getEvents() {
        return events;
    }

    public void setEvents(List<CampaignTriggerEvent> events) {
        this.events = events;
    }
}

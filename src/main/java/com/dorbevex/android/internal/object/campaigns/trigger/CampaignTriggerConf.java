/*
 * Parses a campaign's trigger configuration: the overall logic, the every_time flag, a list of
 * triggers each parsed by CampaignTrigger.parse, an optional unless event and optional geofencing
 * areas. databaseId is not in the JSON and is set separately. The trigger list is never null,
 * since it starts empty and its setter replaces null with an empty list, while the area list stays
 * null until set and getAllGeofences hides that. getLocationInAreaEvent walks the parsed triggers
 * and their event conditions to find a location condition.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "triggers_conf" of a campaign: its triggers, unless events and geofencing areas.
 */
public class CampaignTriggerConf {

    private static final String KEY_BOOLEAN_LOGIC = "boolean_logic";
    private static final String KEY_EVERY_TIME = "every_time";
    private static final String KEY_TRIGGERS = "triggers";
    private static final String KEY_UNLESS_EVENT = "unless_event";
    private static final String KEY_GEOFENCING_AREAS = "geofencing_areas";

    private long databaseId;
    /**
     * Null when the key is absent or its text is neither AND nor OR in any case.
     */
    private BooleanLogic booleanLogic;
    private boolean everyTime;
    private List<CampaignTrigger> campaignTriggers = new ArrayList<>();
    private CampaignTriggerUnlessEvent unlessEvent;
    /**
     * Null until areas are set; read it through getAllGeofences to avoid the null.
     */
    private List<CampaignGeofencingArea> geofencingAreas;

    public CampaignTriggerConf() {
    }

    /**
     * @return The conf, or null for a null object.
     */
    public static CampaignTriggerConf parse(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        CampaignTriggerConf conf = new CampaignTriggerConf();
        // optString gives an empty string when the key is absent, which fromString maps to null.
        conf.setBooleanLogic(BooleanLogic.fromString(json.optString(KEY_BOOLEAN_LOGIC)));
        conf.setEveryTime(json.optBoolean(KEY_EVERY_TIME));
        JSONArray triggers = json.optJSONArray(KEY_TRIGGERS);
        if (triggers != null) {
            // A non-object element makes getJSONObject throw, aborting the whole parse.
            for (int i = 0; i < triggers.length(); i++) {
                conf.campaignTriggers.add(CampaignTrigger.parse(triggers.getJSONObject(i)));
            }
        }
        // unless_event is used only when it is a JSON object; other values are ignored.
        JSONObject unless = json.optJSONObject(KEY_UNLESS_EVENT);
        if (unless != null) {
            conf.setUnlessEvent(CampaignTriggerUnlessEvent.parse(unless));
        }
        JSONArray areas = json.optJSONArray(KEY_GEOFENCING_AREAS);
        if (areas != null) {
            conf.setGeofencingAreas(CampaignGeofencingArea.parseList(areas));
        }
        return conf;
    }

    /**
     * @return The geofencing areas, never null.
     */
    public List<CampaignGeofencingArea> getAllGeofences() {
        // When set, the stored list itself is returned, so changes reach this conf; the empty
        // fallback is new on each call and not kept.
        return geofencingAreas == null ? new ArrayList<CampaignGeofencingArea>() : geofencingAreas;
    }

    /**
     * @return The first IsInArea event of any trigger, or null.
     */
    public CampaignTriggerEvent getLocationInAreaEvent() {
        // Searches triggers in list order, then each trigger's conditions in order; triggers whose
        // condition list is null are skipped.
        for (CampaignTrigger trigger : campaignTriggers) {
            if (trigger.getEventConfs() != null) {
                for (CampaignTriggerEventConf eventConf : trigger.getEventConfs()) {
                    CampaignTriggerEvent event = eventConf.getEvent();
                    if (event != null && event.isLocationInAreaEvent()) {
                        return event;
                    }
                }
            }
        }
        return null;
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

    public boolean isEveryTime() {
        return everyTime;
    }

    public void setEveryTime(boolean everyTime) {
        this.everyTime = everyTime;
    }

    public List<CampaignTrigger> getCampaignTriggers() {
        return campaignTriggers;
    }

    public void setCampaignTriggers(List<CampaignTrigger> campaignTriggers) {
        // Keeps the trigger list non-null for the loops in getLocationInAreaEvent and parse.
        this.campaignTriggers = campaignTriggers == null ? new ArrayList<CampaignTrigger>() : campaignTriggers;
    }

    public CampaignTriggerUnlessEvent getUnlessEvent() {
        return unlessEvent;
    }

    public void setUnlessEvent(CampaignTriggerUnlessEvent unlessEvent) {
        this.unlessEvent = unlessEvent;
    }

    public List<CampaignGeofencingArea> getGeofencingAreas() {
        return geofencingAreas;
    }

    public void setGeofencingAreas(List<CampaignGeofencingArea> geofencingAreas) {
        this.geofencingAreas = geofencingAreas;
    }
}

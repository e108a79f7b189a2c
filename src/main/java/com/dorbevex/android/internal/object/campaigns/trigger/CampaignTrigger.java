package com.dorbevex.android.internal.object.campaigns.trigger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One trigger of a campaign: its event conditions combined with its logic.
 */
public class CampaignTrigger {

    private static final String KEY_BOOLEAN_LOGIC = "boolean_logic";
    private static final String KEY_EVENT_CONFS = "event_confs";

    private long databaseId;
    private BooleanLogic booleanLogic;
    private List<CampaignTriggerEventConf> eventConfs;

    public CampaignTrigger() {
    }

    public static CampaignTrigger parse(JSONObject json) throws JSONException {
        CampaignTrigger trigger = new CampaignTrigger();
        // A missing or unknown logic is kept as null, which isTriggered treats as OR.
        trigger.setBooleanLogic(BooleanLogic.fromString(json.optString(KEY_BOOLEAN_LOGIC)));
        // Without event_confs the list stays null. The trigger then never fires under OR or no
        // logic, and always fires under AND.
        JSONArray confs = json.optJSONArray(KEY_EVENT_CONFS);
        if (confs != null) {
            List<CampaignTriggerEventConf> eventConfs = new ArrayList<>();
            for (int i = 0; i < confs.length(); i++) {
                // Throws if an element is not an object, failing the whole trigger.
                eventConfs.add(CampaignTriggerEventConf.parse(confs.getJSONObject(i)));
            }
            trigger.setEventConfs(eventConfs);
        }
        return trigger;
    }

    /**
     * Folds the event conditions with this trigger's logic (OR when none is set).
     *
     * @param matchingAreaIds The areas the device is in, for IsInArea conditions.
     * @param appLaunchCount  The app's launch count; no stored trigger has a launch-count
     *                        condition, as Database never writes the triggers' app_launch_count.
     */
    public boolean isTriggered(List<String> matchingAreaIds, int appLaunchCount) {
        // A null logic falls back to OR, so one true condition is enough.
        BooleanLogic logic = booleanLogic == null ? BooleanLogic.OR : booleanLogic;
        boolean result = logic.getNeutral();
        if (eventConfs != null) {
            for (CampaignTriggerEventConf eventConf : eventConfs) {
                result = logic.process(result, eventConf.isTriggered(matchingAreaIds));
            }
        }
        return result;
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

    public List<CampaignTriggerEventConf> getEventConfs() {
        return eventConfs;
    }

    public void setEventConfs(List<CampaignTriggerEventConf> eventConfs) {
        this.eventConfs = eventConfs;
    }
}

/*
 * Describes one campaign trigger condition read from JSON and decides whether a given Log
 * satisfies it. parseList builds events from an array and marks each with the same unless flag,
 * while parse reads the type by ordinal, the name, and an optional detail and hash.
 * isTriggeredByLog checks the EnterArea and ExitArea names first, then a generic name, type and
 * detail match. In the generic case it asks the owning Campaign for its IsInArea event, so a match
 * can be cancelled when the location lies outside that area. That cancellation only works after
 * setCampaign has been called; without a campaign it never applies.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import android.location.Location;
import android.text.TextUtils;

import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.object.campaigns.Campaign;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignTriggerEvent
{
    public static final String EVENT_NAME_ENTER_AREA = "EnterArea";
    public static final String EVENT_NAME_EXIT_AREA = "ExitArea";
    /**
     * Compared case-sensitively in isLocationInAreaEvent, unlike the enter and exit names, which
     * are compared ignoring case.
     */
    private static final String EVENT_NAME_IS_IN_AREA = "IsInArea";

    private static final String KEY_TYPE = "type";
    private static final String KEY_NAME = "name";
    private static final String KEY_DETAIL_STRING = "detail_string";
    private static final String KEY_DETAIL_HASH = "detail_hash";

    private long databaseId;
    private Log.Type type;
    private String name;
    private String detail;
    private String hash;
    /**
     * Set from the flag given to parseList. The triggered flag below is only stored and read here.
     */
    private boolean isUnlessEvent;
    private boolean isUnlessEventTriggered;
    private Campaign campaign;

    public CampaignTriggerEvent() {}

    public static List<CampaignTriggerEvent> parseList(JSONArray events, boolean isUnlessEvent) throws JSONException
    {
        List<CampaignTriggerEvent> campaignTriggerEvents = new ArrayList<>();
        for(int indexTriggerEvents = 0 ; indexTriggerEvents < events.length(); indexTriggerEvents++)
        {
            CampaignTriggerEvent campaignTriggerEvent = CampaignTriggerEvent.parse(events.getJSONObject(indexTriggerEvents));
            // Every event in one array gets the same flag, so trigger events and unless events
            // must come from separate arrays and separate calls.
            campaignTriggerEvent.setUnlessEvent(isUnlessEvent);
            campaignTriggerEvents.add(campaignTriggerEvent);
        }
        return campaignTriggerEvents;
    }

    public static CampaignTriggerEvent parse(JSONObject event) throws JSONException
    {
        CampaignTriggerEvent triggerEvent = new CampaignTriggerEvent();
        // The type arrives as an integer index and is mapped through Log.Type.fromOrdinal.
        triggerEvent.setType(Log.Type.fromOrdinal(event.getInt(KEY_TYPE)));
        triggerEvent.setName(event.getString(KEY_NAME));
        // optString yields "" for a missing key, so parsed events have an empty, non-null detail
        // and hash. An empty detail acts as a wildcard in the generic match below.
        triggerEvent.setDetail(event.optString(KEY_DETAIL_STRING));
        triggerEvent.setHash(event.optString(KEY_DETAIL_HASH));
        return triggerEvent;
    }

    /**
     * @param logToValidate : The log to validate the event against.
     * @param displayedMessageLocation : The location of the user who displayed the message.
     * @return true if the current campaigns is valid for the current monitored log, false otherwise.
     */
    public boolean isTriggeredByLog(Log logToValidate, Location displayedMessageLocation)
    {
        // The name is set through getString in parse, so it is non-null for parsed events. The
        // area branches need both the matching name and the log's own entered or exited flag.
        // Their result is decided by the detail comparison alone, skipping the type check and the
        // IsInArea check. An EnterArea event with a log that did not enter an area falls through
        // to the generic branch.
        if (this.name.equalsIgnoreCase(EVENT_NAME_ENTER_AREA) && logToValidate.isUserEnteredArea())
        {
            // The detail holds the area id and must equal the log's detail string, ignoring case.
            // An empty detail matches only a log whose detail string is also empty.
            return logToValidate.getDetails().toString().equalsIgnoreCase(this.detail);
        }
        else if (this.name.equalsIgnoreCase(EVENT_NAME_EXIT_AREA) && logToValidate.isUserExitedArea())
        {
            return logToValidate.getDetails().toString().equalsIgnoreCase(this.detail);
        }
        else if(this.name.equalsIgnoreCase(logToValidate.getName()) &&
                this.type == logToValidate.getLogType() &&
                (TextUtils.isEmpty(this.detail) || logToValidate.getDetails().toString().equalsIgnoreCase(this.detail)))
        {
            // Reached when name and type match and the detail is empty or equal. For example, an
            // event named "purchase" with no detail matches any log of that name and type. It can
            // still be cancelled by the campaign's IsInArea condition.
            return !isDisabledByLocationInAreaEvent(displayedMessageLocation, logToValidate);
        }
        else
        {
            return false;
        }
    }

    public boolean isLocationInAreaEvent()
    {
        // The constant is on the left, so a null name gives false instead of throwing.
        return EVENT_NAME_IS_IN_AREA.equals(this.name);
    }

    /**
     * Returns true only when a campaign is attached, it has an IsInArea event, and that event's
     * detail is not among the area ids the campaign matches for this location and log. For
     * example, IsInArea detail "a1" with matching areas ["b2"] gives true, so isTriggeredByLog
     * returns false.
     */
    private boolean isDisabledByLocationInAreaEvent(Location displayedMessageLocation, Log logToValidate)
    {
        boolean isDisabledByLocationInAreaEvent = false;
        if(this.campaign != null)
        {
            CampaignTriggerEvent locationInAreaEvent = this.campaign.getLocationInAreaEvent();
            if (locationInAreaEvent != null)
            {
                // The campaign must return a non-null list here, since contains is called on it
                // directly.
                List<String> logGeofencingAreas = this.campaign.getMatchingGeofencingAreas(displayedMessageLocation, logToValidate);
                // Disabled the following trigger if the location lies outside the IsInArea area
                isDisabledByLocationInAreaEvent = !logGeofencingAreas.contains(locationInAreaEvent.getDetail());
            }
        }
        return isDisabledByLocationInAreaEvent;
    }

    public long getDatabaseId()
    {
        return databaseId;
    }

    public void setDatabaseId(long databaseId)
    {
        this.databaseId = databaseId;
    }

    public Log.Type getType()
    {
        return type;
    }

    public void setType(Log.Type type)
    {
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDetail()
    {
        return detail;
    }

    public void setDetail(String detail)
    {
        this.detail = detail;
    }

    public String getHash()
    {
        return hash;
    }

    public void setHash(String hash)
    {
        this.hash = hash;
    }

    public boolean isUnlessEvent()
    {
        return isUnlessEvent;
    }

    public void setUnlessEvent(boolean unlessEvent)
    {
        this.isUnlessEvent = unlessEvent;
    }

    public boolean isUnlessEventTriggered()
    {
        return isUnlessEventTriggered;
    }

    public void setUnlessEventTriggered(boolean unlessEventTriggered)
    {
        this.isUnlessEventTriggered = unlessEventTriggered;
    }

    public Campaign getCampaign()
    {
        return campaign;
    }

    public void setCampaign(Campaign campaign)
    {
        this.campaign = campaign;
    }
}

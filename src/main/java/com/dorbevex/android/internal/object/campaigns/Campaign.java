/*
 * Defines the abstract campaign base type, built from a JSON record. It holds the shared fields
 * and evaluates trigger and cancel rules from an optional trigger configuration. parse reads type,
 * identifier and contents, and createCampaign hands the contents to the subclass whose
 * CampaignType aliases match the type string. parse then fills the common fields: name, dates,
 * content string, delay and trigger configuration. shouldTrigger and shouldCancel fold trigger
 * results through a BooleanLogic, and geofence matching feeds the trigger check. Two campaigns are
 * equal when their identifiers match. Only four fields survive parcelling.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.inbox.FollowPushAdapter;
import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.campaigns.trigger.BooleanLogic;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTrigger;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerUnlessEvent;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Campaign implements Parcelable, FollowPushAdapter
{
    private static final Ln logger = new Ln(Campaign.class);

    private static final String KEY_CAMPAIGN_IDENTIFIER = "identifier";
    private static final String KEY_CAMPAIGN_TYPE = "type";
    private static final String KEY_CAMPAIGN_NAME = "name";
    private static final String KEY_CAMPAIGN_START_DATE = "start_date";
    private static final String KEY_CAMPAIGN_END_DATE = "end_date";
    private static final String KEY_CAMPAIGN_START_INSTANT = "start_instant";
    private static final String KEY_CAMPAIGN_END_INSTANT = "end_instant";
    private static final String KEY_CAMPAIGN_CONTENTS = "contents";
    private static final String KEY_CAMPAIGN_DELAY = "delay";
    private static final String KEY_CAMPAIGN_TRIGGERS_CONF = "triggers_conf";

    private String identifier;
    private String name;
    private Date startDate;
    private Date endDate;
    private String content;
    private CampaignType type;
    /**
     * Not parsed from JSON; set from outside through setDatabaseId.
     */
    private long databaseId;
    private boolean isViewed;
    private int delay;
    private CampaignTriggerConf triggerConf;
    /**
     * Records whether triggers_conf was present in the record, independently of whether
     * triggerConf parsed to a value.
     */
    private boolean hasTrigger;
    private boolean isTriggered;
    private boolean isCanceled;
    /**
     * Assigned only by parse; stays null for campaigns rebuilt from a Parcel.
     */
    private JSONObject rawData;

    public static Campaign createCampaign(String id, String jType, JSONObject jContent, MessageHandler handler) throws JSONException
    {
        Campaign campaign;

        // Checks run in this order and match case-insensitively against every alias of a type, so
        // "Automated_Classic" selects CLASSIC. BANNER_VIEW and EMBEDDED_VIEW have no branch, so
        // their strings reach the unknown-type case and return null.
        if (CampaignType.CLASSIC.matchString(jType))
        {
            campaign = ClassicCampaign.parse(id, jContent, handler);
        }
        else if (CampaignType.EVALUATION.matchString(jType))
        {
            campaign = EvaluationCampaign.parse(id, jContent);
        }
        else if (CampaignType.IN_APP_URL.matchString(jType))
        {
            campaign = InAppUrlCampaign.parse(id, jContent);
        }
        else if (CampaignType.LOCAL_NOTIFICATION.matchString(jType))
        {
            campaign = LocalNotificationCampaign.parse(id, jContent);
        }
        else if (CampaignType.IN_APP_TEMPLATE.matchString(jType))
        {
            campaign = InAppTemplateCampaign.parse(id, jContent);
        }
        else
        {
            logger.e("Unknown type : " + jType);
            return null;
        }

        return campaign;
    }

    public static List<Campaign> parseList(JSONObject rawDataList, MessageHandler handler) throws JSONException
    {
        List<Campaign> campaignList = new ArrayList<>();

        // Each value under a key must be a JSON object, or getJSONObject throws and the whole list
        // fails. Records that parse to null are dropped. The list order follows the key iteration
        // of the JSONObject.
        Iterator<String> keyIterator = rawDataList.keys();
        while (keyIterator.hasNext())
        {
            String key = keyIterator.next();
            JSONObject rawData = rawDataList.getJSONObject(key);
            Campaign campaign = parse(rawData, handler);
            if (campaign != null)
            {
                campaignList.add(campaign);
            }
        }

        return campaignList;
    }

    public static Campaign parse(JSONObject rawData, MessageHandler handler) throws JSONException
    {
        // Type and identifier are required, and getString throws when either is missing. A missing
        // contents object makes the method return null before any subclass is built.
        String type = rawData.getString(KEY_CAMPAIGN_TYPE);
        String id = rawData.getString(KEY_CAMPAIGN_IDENTIFIER);
        JSONObject jContent = rawData.optJSONObject(KEY_CAMPAIGN_CONTENTS);

        if (jContent == null)
        {
            return null;
        }

        // The subclass parse runs first, then the shared fields below are set on whatever instance
        // it returns.
        Campaign campaign = createCampaign(id, type, jContent, handler);

        if (campaign == null)
        {
            return null;
        }

        campaign.rawData = rawData;
        // The name is required as well; its absence throws.
        campaign.setName(rawData.getString(KEY_CAMPAIGN_NAME));

        // The start_instant key takes precedence over start_date when both exist, and end dates
        // follow the same rule.
        Date startDate = rawData.has(KEY_CAMPAIGN_START_INSTANT) ? DateUtils.parseDateTimeWithoutTimezone(rawData.getString(KEY_CAMPAIGN_START_INSTANT)) : JsonUtils.dateForKey(rawData, KEY_CAMPAIGN_START_DATE);
        campaign.setStartDate(startDate);

        Date endDate = rawData.has(KEY_CAMPAIGN_END_INSTANT) ? DateUtils.parseDateTimeWithoutTimezone(rawData.getString(KEY_CAMPAIGN_END_INSTANT)) : JsonUtils.dateForKey(rawData, KEY_CAMPAIGN_END_DATE);
        campaign.setEndDate(endDate);

        campaign.setContent(rawData.getJSONObject(KEY_CAMPAIGN_CONTENTS).toString());
        // Delay defaults to 0 when absent.
        campaign.setDelay(rawData.optInt(KEY_CAMPAIGN_DELAY, 0));

        boolean hasTrigger = JsonUtils.isValuePresentForKey(rawData, KEY_CAMPAIGN_TRIGGERS_CONF);
        if (hasTrigger)
        {
            CampaignTriggerConf triggerConf = CampaignTriggerConf.parse(rawData.optJSONObject(KEY_CAMPAIGN_TRIGGERS_CONF));
            campaign.setTriggerConf(triggerConf);
        }
        campaign.setHasTrigger(hasTrigger);
        return campaign;
    }

    public List<CampaignTriggerEventConf> getAllTriggerEventConfs()
    {
        // Flattens the event configurations of all triggers into one new list, skipping triggers
        // whose list is null. Without a trigger configuration the list is empty.
        List<CampaignTriggerEventConf> eventConfList = new ArrayList<>();

        if (triggerConf == null)
        {
            return eventConfList;
        }

        List<CampaignTrigger> campaignTriggers = triggerConf.getCampaignTriggers();
        for (CampaignTrigger trigger : campaignTriggers)
        {
            List<CampaignTriggerEventConf> eventConfs = trigger.getEventConfs();
            if (eventConfs != null)
            {
                eventConfList.addAll(eventConfs);
            }
        }

        return eventConfList;
    }

    public List<CampaignTriggerEvent> getAllUnlessEvents()
    {
        if (triggerConf == null)
        {
            return new ArrayList<>();
        }

        // The list returned comes straight from the unless event, so callers share it rather than
        // receiving a copy.
        CampaignTriggerUnlessEvent unlessEvent = triggerConf.getUnlessEvent();
        if (unlessEvent == null)
        {
            return new ArrayList<>();
        }

        return unlessEvent.getEvents();
    }

    /**
     * Returns false without a configuration or trigger list. Otherwise it starts from the neutral
     * value of the configured logic, which defaults to OR, and combines each trigger result
     * through process. With an empty trigger list the result is that neutral value.
     */
    public boolean shouldTrigger(Location location, Log log, int appLaunchCount)
    {
        if (triggerConf == null)
        {
            return false;
        }

        List<CampaignTrigger> campaignTriggers = triggerConf.getCampaignTriggers();
        if (campaignTriggers == null)
        {
            return false;
        }

        BooleanLogic logic = triggerConf.getBooleanLogic();
        if (logic == null)
        {
            logic = BooleanLogic.OR;
        }

        boolean result = logic.getNeutral();
        // Computed once before the loop so every trigger checks the same set of matching area ids.
        List<String> matchingAreas = getMatchingGeofencingAreas(location, log);
        for (CampaignTrigger trigger : campaignTriggers)
        {
            boolean value = trigger.isTriggered(matchingAreas, appLaunchCount);
            result = logic.process(result, value);
        }

        return result;
    }

    /**
     * A null location yields an empty list before triggerConf is touched. For a non-null location
     * triggerConf must be non-null, which shouldTrigger ensures before calling.
     */
    public List<String> getMatchingGeofencingAreas(Location location, Log log)
    {
        List<String> areaIds = new ArrayList<>();

        if (location == null)
        {
            return areaIds;
        }

        List<CampaignGeofencingArea> areas = triggerConf.getGeofencingAreas();
        if (areas == null)
        {
            return areaIds;
        }

        for (CampaignGeofencingArea area : areas)
        {
            float distance = location.distanceTo(area.getLocation());
            // An area matches when the location lies strictly inside the radius. The distance is
            // in metres, as returned by Location.distanceTo.
            if (distance < area.getRadius())
            {
                areaIds.add(area.getAreaId());
            }
        }

        return areaIds;
    }

    /**
     * Folds the unless events the same way shouldTrigger folds triggers, defaulting to OR. A null
     * event list returns the neutral value unchanged, while a missing configuration or unless
     * event returns false.
     */
    public boolean shouldCancel()
    {
        if (triggerConf == null)
        {
            return false;
        }

        CampaignTriggerUnlessEvent unlessEvent = triggerConf.getUnlessEvent();
        if (unlessEvent == null)
        {
            return false;
        }

        BooleanLogic logic = unlessEvent.getBooleanLogic();
        if (logic == null)
        {
            logic = BooleanLogic.OR;
        }
        boolean result = logic.getNeutral();

        List<CampaignTriggerEvent> unlessEvents = unlessEvent.getEvents();
        if (unlessEvents == null)
        {
            return result;
        }

        for (CampaignTriggerEvent event : unlessEvents)
        {
            boolean value = event.isUnlessEventTriggered();
            result = logic.process(result, value);
        }

        return result;
    }

    public List<CampaignGeofencingArea> getAllGeofences()
    {
        if (triggerConf == null)
        {
            return new ArrayList<>();
        }

        return triggerConf.getAllGeofences();
    }

    public boolean isEveryTime()
    {
        // False whenever there is no trigger configuration.
        return triggerConf != null && triggerConf.isEveryTime();
    }

    public CampaignTriggerEvent getLocationInAreaEvent()
    {
        return triggerConf != null ? triggerConf.getLocationInAreaEvent() : null;
    }

    public long getDatabaseId()
    {
        return databaseId;
    }

    public void setDatabaseId(long databaseId)
    {
        this.databaseId = databaseId;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public CampaignType getCampaignType()
    {
        return type;
    }

    void setType(CampaignType type)
    {
        this.type = type;
    }

    public boolean hasTrigger()
    {
        return hasTrigger;
    }

    public void setHasTrigger(boolean hasTrigger)
    {
        this.hasTrigger = hasTrigger;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public void setStartDate(Date startDate)
    {
        this.startDate = startDate;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public void setEndDate(Date endDate)
    {
        this.endDate = endDate;
    }

    public String getContent()
    {
        return content;
    }

    void setContent(String content)
    {
        this.content = content;
    }

    public boolean isViewed()
    {
        return isViewed;
    }

    public void setViewed(boolean isViewed)
    {
        this.isViewed = isViewed;
    }

    public int getDelay()
    {
        return delay;
    }

    public void setDelay(int delay)
    {
        this.delay = delay;
    }

    public CampaignTriggerConf getTriggerConf()
    {
        return triggerConf;
    }

    public void setTriggerConf(CampaignTriggerConf triggerConf)
    {
        this.triggerConf = triggerConf;
    }

    public boolean isTriggered()
    {
        return isTriggered;
    }

    public void setTriggered(boolean isTriggered)
    {
        this.isTriggered = isTriggered;
    }

    public void setCanceled(boolean isCanceled)
    {
        this.isCanceled = isCanceled;
    }

    public boolean isCanceled()
    {
        return isCanceled;
    }

    @Override
    public String toString()
    {
        return "Campaign{" +
                "databaseId=" + databaseId +
                ", identifier='" + identifier + '\'' +
                ", name='" + name + '\'' +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", type=" + type +
                ", content='" + content + '\'' +
                ", isViewed=" + isViewed +
                "', isTriggered=" + isTriggered +
                "', isCanceled=" + isCanceled +
                "', delay=" + delay +
                "'}";
    }

    @Override
    public boolean equals(Object thatObject)
    {
        if (this == thatObject)
        {
            return true;
        }
        if (!(thatObject instanceof Campaign))
        {
            return false;
        }

        Campaign that = (Campaign) thatObject;
        // Equality and hashCode rely only on the identifier, which must be non-null. Two campaigns
        // with the same identifier but different content compare equal.
        return identifier.equals(that.identifier);
    }

    @Override
    public int hashCode()
    {
        return identifier.hashCode();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Only identifier, content, delay and type are written, and the Parcel constructor must
        // read them back in this same order. type must be non-null here.
        parcel.writeString(identifier);
        parcel.writeString(content);
        parcel.writeInt(delay);
        parcel.writeString(type.name());
    }

    public Campaign()
    {
    }

    Campaign(Parcel parcel)
    {
        identifier = parcel.readString();
        content = parcel.readString();
        delay = parcel.readInt();
        // valueOf throws IllegalArgumentException when the stored name is not a constant of
        // CampaignType.
        type = CampaignType.valueOf(parcel.readString());
    }

    /**
     * Delete this campaign from database
     *
     * @param database : the {@link Database} object
     * @return true if the campaign was deleted from the database, false otherwise
     */
    public boolean delete(Database database)
    {
        // Returns false for a null database. Template files are removed only after the database
        // row was deleted and only for IN_APP_TEMPLATE campaigns.
        boolean campaignDeleted = false;
        if (database != null)
        {
            campaignDeleted = database.deleteCampaign(this);
            if (campaignDeleted)
            {
                if (type.equals(CampaignType.IN_APP_TEMPLATE))
                {
                    InAppTemplateManager.deleteFiles(identifier);
                }
                logger.d("Campaign " + identifier + " deleted. No longer on going.");
            }
        }
        return campaignDeleted;
    }

    @Override
    public FollowMessage createFollowMessage()
    {
        // Only the campaign id and raw record are set; the raw data is null after a Parcel round
        // trip.
        FollowMessage followMessage = new FollowMessage();
        followMessage.setCampaignId(getIdentifier());
        followMessage.setRawData(rawData);

        return followMessage;
    }

    public enum CampaignType
    {
        IN_APP_TEMPLATE("faiatemplate", "automated_faiatemplate"),
        CLASSIC("classic", "automated_classic"),
        IN_APP_URL("rich", "automated_rich"),
        EVALUATION("evaluation", "automated_evaluation"),
        LOCAL_NOTIFICATION("local_notif"),
        BANNER_VIEW("banner_view"),
        EMBEDDED_VIEW("embedded_view");

        /**
         * The first string is the primary value returned by getValue; any further strings are
         * extra accepted aliases.
         */
        private final String[] values;

        CampaignType(String... values)
        {
            this.values = values;
        }

        boolean matchString(String type)
        {
            boolean match = false;

            // Every alias is compared, case-insensitively. A null type never matches, since
            // equalsIgnoreCase returns false for null.
            for (String aValue : values)
            {
                match = match || aValue.equalsIgnoreCase(type);
            }

            return match;
        }

        public String getValue()
        {
            return this.values[0];
        }
    }
}

/*
 * Turns the current row of an Android Cursor into one model object: a campaign, a trigger
 * configuration, a trigger, a geofencing area, an unless-event, an event configuration, an event,
 * or an inbox message. Each method looks up its columns by name and reads only the row the caller
 * has positioned the cursor on. No method moves or closes the cursor, so iteration and closing
 * stay with the caller. Integer flag columns become booleans by testing for a value above zero,
 * and long columns holding epoch milliseconds become Date objects. The class keeps no state
 * besides its logger.
 */
package com.dorbevex.android.internal.storage;

import android.database.Cursor;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.inbox.InboxManager;
import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.trigger.BooleanLogic;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTrigger;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerUnlessEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.Operator;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class StorageUtils {

    private final static Ln logger = new Ln(StorageUtils.class);

    /**
     * Builds the campaign first from the identifier, type and JSON content columns, because
     * Campaign.createCampaign decides whether a campaign comes back at all. Only then are the
     * row's stored id, flags, name, dates and delay copied onto it. Returns null when
     * createCampaign returns null, or when the content column is not valid JSON; only the JSON
     * failure is logged.
     */
    Campaign getCampaign(Cursor cursor, MessageHandler messageHandler) {
        String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        String content = cursor.getString(cursor.getColumnIndex("content"));
        try {
            Campaign campaign = Campaign.createCampaign(identifier, type, new JSONObject(content), messageHandler);
            if (campaign == null) return null;
            campaign.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
            // A stored flag of 2 counts as true just like 1; only 0 or a negative value gives
            // false.
            campaign.setHasTrigger(cursor.getInt(cursor.getColumnIndex("has_trigger")) > 0);
            campaign.setName(cursor.getString(cursor.getColumnIndex("name")));
            // start_date and end_date hold epoch milliseconds, so a stored 0 yields the epoch
            // instant rather than a null date.
            campaign.setStartDate(new Date(cursor.getLong(cursor.getColumnIndex("start_date"))));
            campaign.setEndDate(new Date(cursor.getLong(cursor.getColumnIndex("end_date"))));
            campaign.setViewed(cursor.getInt(cursor.getColumnIndex("viewed")) > 0);
            campaign.setTriggered(cursor.getInt(cursor.getColumnIndex("triggered")) > 0);
            campaign.setCanceled(cursor.getInt(cursor.getColumnIndex("canceled")) > 0);
            campaign.setDelay(cursor.getInt(cursor.getColumnIndex("in_app_delay")));
            return campaign;
        } catch (JSONException e) {
            logger.e("Unable to getCampaign");
        }
        return null;
    }

    CampaignTriggerConf getTriggerConf(Cursor cursor) {
        CampaignTriggerConf campaignTriggerConf = new CampaignTriggerConf();
        campaignTriggerConf.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
        // boolean_logic is parsed with BooleanLogic.fromString, and the same column and conversion
        // are used for triggers and unless-events below.
        campaignTriggerConf.setBooleanLogic(BooleanLogic.fromString(cursor.getString(cursor.getColumnIndex("boolean_logic"))));
        campaignTriggerConf.setEveryTime(cursor.getInt(cursor.getColumnIndex("every_time")) > 0);
        return campaignTriggerConf;
    }

    CampaignTrigger getTrigger(Cursor cursor) {
        CampaignTrigger campaignTrigger = new CampaignTrigger();
        campaignTrigger.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
        campaignTrigger.setBooleanLogic(BooleanLogic.fromString(cursor.getString(cursor.getColumnIndex("boolean_logic"))));
        return campaignTrigger;
    }

    CampaignGeofencingArea getGeofencingArea(Cursor cursor) {
        CampaignGeofencingArea geofencingArea = new CampaignGeofencingArea();
        geofencingArea.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
        geofencingArea.setAreaId(cursor.getString(cursor.getColumnIndex("area_id")));
        // Coordinates are read with getFloat, so any stored precision beyond a float is dropped.
        geofencingArea.setLongitude(cursor.getFloat(cursor.getColumnIndex("longitude")));
        geofencingArea.setLatitude(cursor.getFloat(cursor.getColumnIndex("latitude")));
        geofencingArea.setRadius(cursor.getInt(cursor.getColumnIndex("radius")));
        return geofencingArea;
    }

    CampaignTriggerUnlessEvent getUnlessEvent(Cursor cursor) {
        CampaignTriggerUnlessEvent unlessEvent = new CampaignTriggerUnlessEvent();
        unlessEvent.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
        unlessEvent.setBooleanLogic(BooleanLogic.fromString(cursor.getString(cursor.getColumnIndex("boolean_logic"))));
        return unlessEvent;
    }

    CampaignTriggerEventConf getEventConf(Cursor cursor) {
        CampaignTriggerEventConf eventConf = new CampaignTriggerEventConf();
        eventConf.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
        eventConf.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
        eventConf.setThreshold(cursor.getInt(cursor.getColumnIndex("threshold")));
        eventConf.setCount(cursor.getInt(cursor.getColumnIndex("count")));
        eventConf.setOperator(Operator.fromString(cursor.getString(cursor.getColumnIndex("operator"))));
        return eventConf;
    }

    CampaignTriggerEvent getEvent(Cursor cursor) {
        CampaignTriggerEvent event = new CampaignTriggerEvent();
        event.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
        event.setName(cursor.getString(cursor.getColumnIndex("name")));
        // is_unless_event and unless_event_triggered follow the same above-zero rule as the other
        // flag columns.
        event.setUnlessEvent(cursor.getInt(cursor.getColumnIndex("is_unless_event")) > 0);
        event.setType(Log.Type.fromOrdinal(cursor.getInt(cursor.getColumnIndex("type"))));
        event.setDetail(cursor.getString(cursor.getColumnIndex("detail_string")));
        event.setHash(cursor.getString(cursor.getColumnIndex("detail_hash")));
        event.setUnlessEventTriggered(cursor.getInt(cursor.getColumnIndex("unless_event_triggered")) > 0);

        return event;
    }

    /**
     * Parses the data column as JSON through JsonUtils.create, then sets the message's id,
     * received date and read state from the id, added_time and state columns, so the row's values
     * win over anything in the JSON. A message counts as read only when state equals
     * InboxManager.STATE_READ. Any exception while parsing or building is printed and yields null,
     * and a null from JsonUtils.create is returned as is.
     */
    FollowMessage getFollowPushMessage(Cursor cursor) {
        String pushMessageJson = cursor.getString(cursor.getColumnIndex("data"));
        String messageId = cursor.getString(cursor.getColumnIndex("id"));
        long dateReceivedMilli = cursor.getLong(cursor.getColumnIndex("added_time"));
        boolean isRead = cursor.getLong(cursor.getColumnIndex("state")) == InboxManager.STATE_READ;
        try {
            FollowMessage pushMessage = JsonUtils.create(new JSONObject(pushMessageJson));
            if (pushMessage != null) {
                pushMessage.setReceivedDate(new Date(dateReceivedMilli));
                pushMessage.setId(messageId);
                pushMessage.setIsRead(isRead);
            }
            return pushMessage;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}

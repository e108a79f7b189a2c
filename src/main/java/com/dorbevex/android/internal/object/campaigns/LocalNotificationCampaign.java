/*
 * Wraps a LOCAL_NOTIFICATION campaign by storing its whole JSON object as one string, which
 * travels through the Parcel after the Campaign fields. createFollowMessage parses that string
 * into PushData on each call and turns it into a native notification message.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.object.PushData;

import org.json.JSONObject;

public class LocalNotificationCampaign extends Campaign {
    public static final Parcelable.Creator<LocalNotificationCampaign> CREATOR = new Parcelable.Creator<LocalNotificationCampaign>() {
        public LocalNotificationCampaign createFromParcel(Parcel in) {
            return new LocalNotificationCampaign(in);
        }

        public LocalNotificationCampaign[] newArray(int size) {
            return new LocalNotificationCampaign[size];
        }
    };
    /**
     * Written to the parcel after the fields of {@link Campaign}.
     */
    private String pushJsonData;

    public LocalNotificationCampaign() {

    }

    public LocalNotificationCampaign(Parcel in) {
        super(in);
        pushJsonData = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(pushJsonData);
    }

    /**
     * Keeps the raw JSON text instead of picking out fields, so every key of the source survives
     * parceling. The declared return type is Campaign.
     */
    public static Campaign parse(String id, JSONObject campaignObject) {
        LocalNotificationCampaign campaign = new LocalNotificationCampaign();
        campaign.setType(CampaignType.LOCAL_NOTIFICATION);
        campaign.setIdentifier(id);
        campaign.setPushJsonData(campaignObject.toString());
        return campaign;
    }

    public String getPushJsonData() {
        return pushJsonData;
    }

    private void setPushJsonData(String pushJsonData) {
        this.pushJsonData = pushJsonData;
    }

    /**
     * Returns null when PushData.parse yields null, so callers must handle a missing message. The
     * type and layout are set after PushData builds the message, so they take precedence over any
     * values it set.
     */
    @Override
    public FollowMessage createFollowMessage() {
        PushData pushData = PushData.parse(pushJsonData);
        FollowMessage followMessage = null;
        if (pushData != null) {
            followMessage = pushData.createFollowMessage();
            followMessage.setMessageType(FollowMessage.TYPE_NATIVE);
            followMessage.setLayout(FollowMessage.LAYOUT_NOTIFICATION);
        }
        return followMessage;
    }
}

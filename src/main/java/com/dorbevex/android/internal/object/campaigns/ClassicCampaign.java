/*
 * Models a CLASSIC campaign that holds a title, body text, a dismiss-button label and a list of
 * CampaignButton objects. It is built either by parse from a JSON object or by the CREATOR from a
 * Parcel. writeToParcel and the Parcel constructor must use the same order: the Campaign fields
 * first, then title, text, dismiss label and the button list. On the Parcel path the message
 * handler comes from the Hub passed to the componentInit callback and is handed to each button.
 * parse instead receives the handler from its caller and passes it to CampaignButton.parseList.
 * createFollowMessage turns the campaign into a native popup message.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.os.Parcel;
import android.os.Parcelable;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassicCampaign extends Campaign {
    /**
     * Lets Android rebuild a ClassicCampaign from a Parcel by delegating to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ClassicCampaign> CREATOR = new Parcelable.Creator<ClassicCampaign>() {
        public ClassicCampaign createFromParcel(Parcel in) {
            return new ClassicCampaign(in);
        }

        public ClassicCampaign[] newArray(int size) {
            return new ClassicCampaign[size];
        }
    };

    private static final String KEY_MESSAGE_TITLE = "message_title";
    private static final String KEY_MESSAGE_CONTENTS = "message_contents";
    private static final String KEY_DISMISS_BTN = "dismiss_btn";
    private static final String KEY_BUTTONS = "buttons";
    /**
     * Set only on the Parcel path, from the Hub given to the init callback; parse never sets it
     * and hands its handler straight to the buttons instead.
     */
    private MessageHandler mMessageHandler;

    private String title;
    private String text;
    private String dismissButtonText;
    private List<CampaignButton> campaignButtons;

    public ClassicCampaign() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, with the Campaign fields consumed first by
     * super.
     */
    public ClassicCampaign(Parcel in) {
        super(in);
        title = in.readString();
        text = in.readString();
        dismissButtonText = in.readString();

        // readList appends into an existing list, so the list has to exist first; an empty
        // parceled list leaves it empty rather than null.
        campaignButtons = new ArrayList<>();
        in.readList(campaignButtons, CampaignButton.class.getClassLoader());

        NorleNorInternal.componentInit(new FaInternalComponent() {
            @Override
            public void init(Hub hub) {
                mMessageHandler = hub.getMessageHandler();
            }
        });

        // Each deserialized button gets the value of mMessageHandler as it stands once
        // componentInit has returned.
        for (CampaignButton campaignButton : campaignButtons) {
            campaignButton.setMessageHandler(mMessageHandler);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(title);
        out.writeString(text);
        out.writeString(dismissButtonText);
        out.writeList(campaignButtons);
    }

    @Override
    public FollowMessage createFollowMessage() {
        // Starts from the message built by Campaign and adds this campaign's text and title,
        // marked as a native popup.
        FollowMessage followMessage = super.createFollowMessage();
        followMessage.setBody(text);
        followMessage.setTitle(title);
        followMessage.setMessageType(FollowMessage.TYPE_NATIVE);
        followMessage.setLayout(FollowMessage.LAYOUT_POPUP);
        return followMessage;
    }

    /**
     * getString and getJSONArray throw JSONException when any of the four keys is missing, so
     * incomplete JSON is rejected rather than filled with blanks. EvaluationCampaign.parse instead
     * substitutes empty strings.
     */
    public static ClassicCampaign parse(String id, JSONObject campaignObject, MessageHandler messageHandler)
            throws JSONException {
        ClassicCampaign campaign = new ClassicCampaign();
        campaign.setType(CampaignType.CLASSIC);
        campaign.setIdentifier(id);
        campaign.setTitle(campaignObject.getString(KEY_MESSAGE_TITLE));
        campaign.setText(campaignObject.getString(KEY_MESSAGE_CONTENTS));
        campaign.setDismissButtonText(campaignObject.getString(KEY_DISMISS_BTN));

        List<CampaignButton> buttons = CampaignButton.parseList(campaignObject.getJSONArray(KEY_BUTTONS), messageHandler);
        campaign.setCampaignButtons(buttons);
        return campaign;
    }

    public String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    private void setText(String text) {
        this.text = text;
    }

    public String getDismissButtonText() {
        return dismissButtonText;
    }

    private void setDismissButtonText(String dismissButtonText) {
        this.dismissButtonText = dismissButtonText;
    }

    public List<CampaignButton> getCampaignButtons() {
        return campaignButtons;
    }

    private void setCampaignButtons(List<CampaignButton> campaignButtons) {
        this.campaignButtons = campaignButtons;
    }
}

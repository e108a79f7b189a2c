/*
 * Describes an IN_APP_TEMPLATE campaign: a template whose URL is kept in zipURL and whose
 * on-screen form is given by a DisplayOption. It is built by parse from JSON, by the four-argument
 * constructor, or from a Parcel. filter picks these campaigns out of a mixed Campaign list. The
 * is* methods classify the option type, and isFullScreen also treats zero sizes, or sizes that
 * cover the device, as full screen. createFollowMessage sends the zip URL and uses the option type
 * name as the layout.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.campaigns.option.DisplayOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InAppTemplateCampaign extends Campaign {
    private static final String KEY_URL = "url";
    public static final Parcelable.Creator<InAppTemplateCampaign> CREATOR = new Parcelable.Creator<InAppTemplateCampaign>() {
        @Override
        public InAppTemplateCampaign createFromParcel(Parcel in) {
            return new InAppTemplateCampaign(in);
        }

        @Override
        public InAppTemplateCampaign[] newArray(int size) {
            return new InAppTemplateCampaign[size];
        }
    };
    /**
     * Starts as a default DisplayOption so the is* methods have an option to read. parse and the
     * Parcel constructor replace it, while the four-argument constructor keeps this default.
     */
    private DisplayOption option = new DisplayOption();
    private String zipURL;

    private InAppTemplateCampaign() {

    }

    /**
     * Reads zipURL and then the option, matching the order in writeToParcel.
     */
    private InAppTemplateCampaign(Parcel in) {
        super(in);
        zipURL = in.readString();
        option = in.readParcelable(DisplayOption.class.getClassLoader());
    }

    public InAppTemplateCampaign(String id, CampaignType type, String content, String zipURL) {
        setIdentifier(id);
        setType(type);
        setContent(content);
        this.zipURL = zipURL;
    }

    /**
     * optString with a null fallback leaves zipURL null when the url key is absent, instead of
     * throwing.
     */
    public static InAppTemplateCampaign parse(String campaignId, JSONObject jsonObject) {
        InAppTemplateCampaign campaign = new InAppTemplateCampaign();
        campaign.setIdentifier(campaignId);
        campaign.setType(CampaignType.IN_APP_TEMPLATE);

        DisplayOption option = DisplayOption.parseOption(jsonObject);
        campaign.setOption(option);

        campaign.zipURL = jsonObject.optString(KEY_URL, null);

        return campaign;
    }

    /**
     * Returns a new list, which is empty for null input. Entries are selected by getCampaignType
     * rather than instanceof, so the cast relies on every IN_APP_TEMPLATE entry being an
     * InAppTemplateCampaign.
     */
    public static List<InAppTemplateCampaign> filter(List<Campaign> campaignList) {
        List<InAppTemplateCampaign> inAppTemplateCampaigns = new ArrayList<>();
        if (campaignList == null) {
            return inAppTemplateCampaigns;
        }

        for (Campaign campaign : campaignList) {
            if (campaign.getCampaignType() == CampaignType.IN_APP_TEMPLATE) {
                inAppTemplateCampaigns.add((InAppTemplateCampaign) campaign);
            }
        }
        return inAppTemplateCampaigns;
    }

    public String getZipURL() {
        return zipURL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public DisplayOption getOption() {
        return option;
    }

    private void setOption(DisplayOption option) {
        this.option = option;
    }

    @Override
    public String toString() {
        return "InAppTemplateCampaign{" +
                "option=" + option +
                '}';
    }

    /**
     * A FULLSCREEN type, or a zero height or width, counts as full screen. Otherwise the option
     * must cover the device both ways, with index 0 compared to width and index 1 to height. On a
     * 360x640 dp device, an option 640 high and 360 wide returns true, while one 600 high returns
     * false.
     */
    public boolean isFullScreen() {
        if (option.getType() == DisplayOption.Type.FULLSCREEN) {
            return true;
        }

        boolean isInvalidSize = option == null || (option.getHeightInDp() == 0 || option.getWidthInDp() == 0);

        if (isInvalidSize) {
            return true;
        }

        return option.getHeightInDp() >= Configuration.getDeviceDimensionInDp()[1]
                && option.getWidthInDp() >= Configuration.getDeviceDimensionInDp()[0];
    }

    public boolean isEmbedded() {
        return option.getType() == DisplayOption.Type.EMBEDDED;
    }

    public boolean isBanner() {
        return option.getType() == DisplayOption.Type.BANNER;
    }

    /**
     * True for both POPUP and FULLSCREEN, so a fullscreen template is both normal and full screen.
     */
    public boolean isNormal() {
        return option.getType() == DisplayOption.Type.POPUP || option.getType() == DisplayOption.Type.FULLSCREEN;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(zipURL);
        dest.writeParcelable(option, flags);
    }

    /**
     * Derived from the identifier through InAppTemplateManager, not from zipURL.
     */
    public String getContentURL() {
        return InAppTemplateManager.getIndexUrl(getIdentifier());
    }

    @Override
    public FollowMessage createFollowMessage() {
        FollowMessage followMessage = super.createFollowMessage();
        followMessage.setUrl(zipURL);
        followMessage.setMessageType(FollowMessage.TYPE_TEMPLATE);
        // The layout is the enum constant name of the option type, for example "BANNER".
        followMessage.setLayout(option.getType().name());
        return followMessage;
    }
}

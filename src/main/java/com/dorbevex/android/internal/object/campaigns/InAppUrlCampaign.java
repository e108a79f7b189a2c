/*
 * Models an IN_APP_URL campaign: a URL and title to display, an auto-display flag, a map of
 * free-form string parameters and a DisplayOption. parse reads these from JSON and falls back to a
 * default rich option, and to auto display, when the source omits them. A null or empty object
 * yields an instance with no identifier, URL or title. The Parcel constructor and writeToParcel
 * move url, title, flag, parameter map and option after the Campaign fields, in that order. Two
 * helpers build intent action strings from the app's package name, and createFollowMessage renders
 * the campaign as a full-screen URL message.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.campaigns.option.DisplayOption;
import com.dorbevex.android.internal.utils.Ln;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppUrlCampaign extends Campaign {
    public static final Parcelable.Creator<InAppUrlCampaign> CREATOR = new Parcelable.Creator<InAppUrlCampaign>() {
        public InAppUrlCampaign createFromParcel(Parcel in) {
            return new InAppUrlCampaign(in);
        }

        public InAppUrlCampaign[] newArray(int size) {
            return new InAppUrlCampaign[size];
        }
    };
    private static final String RICH_CAMPAIGN_DISPLAY_SUFFIX = ".RICH_CAMPAIGN_VIEW";
    private static final String BROADCAST_RICH_CAMPAIGNS_ACTION_SUFFIX = ".BROADCAST_RICH_CAMPAIGNS_ACTION";
    private static final Ln logger = new Ln(InAppUrlCampaign.class);
    private static final String KEY_INAPP_CONTENT_URL = "inapp_content_url";
    private static final String KEY_INAPP_CONTENT_TITLE = "inapp_content_title";
    private static final String KEY_INAPP_CONTENT_AUTO_DISPLAY = "inapp_content_auto_display";
    private static final String KEY_INAPP_PARAMS = "inapp_parameters";
    /**
     * Declared as HashMap because it goes through writeSerializable and is cast back to HashMap on
     * read.
     */
    private HashMap<String, String> customParameters = new HashMap<>();
    private String url;
    private String title;
    private boolean isAutoDisplay;
    private DisplayOption displayOption = new DisplayOption();

    /**
     * Even an instance parsed from an empty object gets the rich default option.
     */
    private InAppUrlCampaign() {
        displayOption = createRichDefaultOption();
    }

    private InAppUrlCampaign(Parcel in) {
        super(in);

        url = in.readString();
        title = in.readString();
        // The flag travels as an int, 1 for true and 0 for false, matching writeToParcel.
        isAutoDisplay = in.readInt() == 1;
        // Unchecked cast of the map that writeToParcel stored with writeSerializable.
        customParameters = (HashMap<String, String>) in.readSerializable();
        displayOption = in.readParcelable(DisplayOption.class.getClassLoader());
    }

    public static InAppUrlCampaign parse(String id, JSONObject jsonObject) throws JSONException {
        InAppUrlCampaign inAppUrlCampaign = new InAppUrlCampaign();
        // An object whose text is "{}" has no keys, so it is skipped and the returned campaign
        // keeps its constructor defaults: auto display false and an empty parameter map.
        if (jsonObject != null && !jsonObject.toString().equals("{}")) {
            inAppUrlCampaign.setIdentifier(id);
            inAppUrlCampaign.setType(CampaignType.IN_APP_URL);
            // getString throws JSONException when the URL or title key is missing, and the
            // exception propagates to the caller.
            inAppUrlCampaign.setUrl(jsonObject.getString(KEY_INAPP_CONTENT_URL));
            inAppUrlCampaign.setTitle(jsonObject.getString(KEY_INAPP_CONTENT_TITLE));

            // createOption may return null; in that case the rich default option is used instead.
            DisplayOption option = DisplayOption.createOption(jsonObject);
            if (option == null) {
                option = createRichDefaultOption();
            }
            inAppUrlCampaign.displayOption = option;

            // Auto display defaults to true when the key is absent. A present value that
            // getBoolean cannot read throws.
            if (JsonUtils.isValuePresentForKey(jsonObject, KEY_INAPP_CONTENT_AUTO_DISPLAY)) {
                inAppUrlCampaign.setAutoDisplay(jsonObject.getBoolean(KEY_INAPP_CONTENT_AUTO_DISPLAY));
            } else {
                inAppUrlCampaign.setAutoDisplay(true);
            }

            inAppUrlCampaign.customParameters = parseInAppParams(jsonObject);
        }
        return inAppUrlCampaign;
    }

    /**
     * Copies each entry of the inapp_parameters object as a string. An entry that getString cannot
     * read is logged and skipped, so one bad entry does not drop the others. Returns an empty map
     * when the key is absent.
     */
    private static HashMap<String, String> parseInAppParams(JSONObject jsonObject)
            throws JSONException {
        HashMap<String, String> inAppParams = new HashMap<>();
        if (JsonUtils.isValuePresentForKey(jsonObject, KEY_INAPP_PARAMS)) {
            JSONObject inappParams = jsonObject.getJSONObject(KEY_INAPP_PARAMS);
            if (inappParams != null) {
                @SuppressWarnings("unchecked")
                Iterator<String> iter = inappParams.keys();
                while (iter.hasNext()) {
                    try {
                        String key = iter.next();
                        String value = inappParams.getString(key);
                        inAppParams.put(key, value);
                    } catch (JSONException e) {
                        logger.e("Cannot parse campaign inapp parameters", e);
                    }
                }
            }
        }
        return inAppParams;
    }

    public String getUrl() {
        return url;
    }

    private void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public boolean isAutoDisplay() {
        return isAutoDisplay;
    }

    private void setAutoDisplay(boolean autoDisplay) {
        isAutoDisplay = autoDisplay;
    }

    /**
     * For the package com.example.app this gives com.example.app.RICH_CAMPAIGN_VIEW.
     */
    public String getIntentTargetHandlerForDisplay(Context context) {
        return context.getPackageName() + RICH_CAMPAIGN_DISPLAY_SUFFIX;
    }

    public String getIntentTargetHandlerForBroadcast(Context context) {
        return context.getPackageName() + BROADCAST_RICH_CAMPAIGNS_ACTION_SUFFIX;
    }

    public HashMap<String, String> getCustomParameters() {
        return customParameters;
    }

    @Override
    public FollowMessage createFollowMessage() {
        FollowMessage followMessage = super.createFollowMessage();
        followMessage.setUrl(url);
        followMessage.setTitle(title);
        followMessage.setMessageType(FollowMessage.TYPE_URL);
        followMessage.setLayout(FollowMessage.LAYOUT_FULL_SCREEN);
        return followMessage;
    }

    /**
     * Calls the no-argument DisplayOption setters for both sizes, the close-button delay and the
     * close-button presence; the values they apply are decided inside DisplayOption.
     */
    private static DisplayOption createRichDefaultOption() {
        DisplayOption option = new DisplayOption();
        option.setSizeHorizontal();
        option.setSizeVertical();
        option.setCloseButtonAppearTime();
        option.setHasCloseButton();
        return option;
    }

    public DisplayOption getDisplayOption() {
        return displayOption;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(url);
        dest.writeString(title);
        dest.writeInt(isAutoDisplay ? 1 : 0);
        dest.writeSerializable(customParameters);
        dest.writeParcelable(displayOption, flags);
    }
}

/*
 * Parses a push payload string into a value object and turns it into a FollowMessage for the
 * inbox. parse accepts the payload only when it holds an aps object containing other, which
 * contains an FA object. The private constructor then reads title, alert text, sound and category
 * from aps. It reads attachment, custom parameters, deep link, identifier and badge delta from FA.
 * The custom parameters also feed the attachment fallback and the silent flag, and
 * createFollowMessage copies every parsed field across.
 */
package com.dorbevex.android.internal.object;

import android.text.TextUtils;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.inbox.FollowPushAdapter;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushData implements FollowPushAdapter
{
    private static final Ln logger = new Ln(PushData.class);
    public static final String SOUND_DEFAULT_VALUE = "default";

    private static final String ROOT_KEY = "aps";
    private static final String BADGE_KEY = "badge_delta";
    private static final String SOUND_KEY = "sound";
    private static final String ALERT_KEY = "alert";
    private static final String TITLE_KEY = "title";
    private static final String CATEGORY_KEY = "category";
    private static final String CUSTOM_PARAMS_KEY = "c";
    private static final String FA_KEY = "FA";
    private static final String IDENTIFIER_KEY = "i";
    private static final String KEY_SILENCE = "fa_silence";
    private static final String OTHER_KEY = "other";
    private static final String CUSTOM_PARAMS_KEY_KEY = "k";
    private static final String CUSTOM_PARAMS_VALUE_KEY = "v";
    private static final String KEY_ATTACHMENT = "attachment";
    private static final String KEY_ATTACHMENT_PARAM = "fa_attachment";
    private static final String DEEP_LINK_URL_PARAMS_KEY = "dlu";

    private String identifier;
    private String title;
    private String message;
    private String category;
    private String sound;
    /**
     * Stays 0 unless the payload carries badge_delta, and hasBadgeDelta treats 0 as no badge.
     */
    private int badgeDelta = 0;
    private boolean shouldForceDisplayWhenForeground;
    /**
     * Starts empty and is replaced wholesale only when FA holds a parameter array.
     */
    private Map<String, String> customParams = new HashMap<>();
    private String attachment;
    private String deepLinkUrl;
    private JSONObject rawData;

    private PushData()
    {
        // Title and category start as empty strings so hasATitle and getCategory never see null,
        // even when the payload has no aps object.
        this.title = "";
        this.category = "";
    }

    private PushData(JSONObject json)
    {
        this.title = "";
        this.category = "";
        // Kept as is so createFollowMessage can hand the full payload to the FollowMessage.
        this.rawData = json;

        JSONObject aps = json.optJSONObject(ROOT_KEY);
        if (aps != null)
        {
            this.setTitle(aps.optString(TITLE_KEY));
            this.setMessage(aps.optString(ALERT_KEY));
            this.setSound(aps.optString(SOUND_KEY));
            this.setCategory(aps.optString(CATEGORY_KEY));
            JSONObject other = aps.optJSONObject(OTHER_KEY);

            if (other != null)
            {
                JSONObject fa = other.optJSONObject(FA_KEY);
                if (fa != null)
                {
                    this.setAttachment(fa.optString(KEY_ATTACHMENT));

                    JSONArray parameters = fa.optJSONArray(CUSTOM_PARAMS_KEY);
                    if (parameters != null)
                    {
                        // Entries lacking either k or v are skipped. A repeated key keeps the last
                        // value: [{"k":"a","v":"1"},{"k":"a","v":"2"}] yields a=2.
                        Map<String, String> customParams = new HashMap<>();
                        for (int i = 0; i < parameters.length(); i++)
                        {
                            JSONObject parameter = parameters.optJSONObject(i);
                            if (parameter != null && JsonUtils.isValuePresentForKey(parameter, CUSTOM_PARAMS_KEY_KEY) && JsonUtils.isValuePresentForKey(parameter, CUSTOM_PARAMS_VALUE_KEY))
                            {
                                customParams.put(parameter.optString(CUSTOM_PARAMS_KEY_KEY), parameter.optString(CUSTOM_PARAMS_VALUE_KEY));
                            }
                        }
                        this.setCustomParams(customParams);
                    }

                    // The key presence is checked first so that a missing dlu leaves the deep link
                    // null instead of the empty string optString would return.
                    String deepLinkUrl = null;
                    if(fa.has(DEEP_LINK_URL_PARAMS_KEY))
                    {
                        deepLinkUrl = fa.optString(DEEP_LINK_URL_PARAMS_KEY);
                    }
                    this.setDeepLinkUrl(deepLinkUrl);

                    this.setIdentifier(fa.optString(IDENTIFIER_KEY));

                    // Without badge_delta the field keeps its default of 0.
                    if(fa.has(BADGE_KEY))
                    {
                        this.setBadgeDelta(fa.optInt(BADGE_KEY));
                    }
                }
            }

            // Set whenever aps exists, whatever it contains; a payload without aps leaves the flag
            // false.
            this.setShouldForceDisplayWhenForeground();
        }
    }

    /**
     * Walks aps, then other, then FA. It returns true only when that whole chain of objects exists
     * and the identifier check on FA passes.
     */
    private static boolean isNorleNorPushMessage(JSONObject raw)
    {
        boolean flag = false;

        JSONObject aps = raw.optJSONObject(ROOT_KEY);
        if (aps != null)
        {
            JSONObject other = aps.optJSONObject(OTHER_KEY);
            if (other != null)
            {
                JSONObject fa = other.optJSONObject(FA_KEY);
                if (fa != null && fa.optString(IDENTIFIER_KEY) != null)
                {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * Returns null for a null message, for text that is not valid JSON (after logging it), and for
     * JSON without the aps, other and FA chain.
     */
    public static PushData parse(String message)
    {
        PushData pushData = null;

        if (message != null)
        {
            try
            {
                JSONObject json = new JSONObject(message);
                if (isNorleNorPushMessage(json))
                {
                    pushData = new PushData(json);
                }
            }
            catch (JSONException e)
            {
                logger.e("Problem found syntactically with the following payload : " + message);
            }
        }

        return pushData;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    private void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public String getMessage()
    {
        return message;
    }

    private void setMessage(String message)
    {
        this.message = message;
    }

    public String getSound()
    {
        return this.sound;
    }

    private void setSound(String sound)
    {
        this.sound = sound;
    }

    public int getBadgeDelta()
    {
        return badgeDelta;
    }

    private void setBadgeDelta(int badgeDelta)
    {
        this.badgeDelta = badgeDelta;
    }

    @Override
    public int hashCode()
    {
        int hashCode;
        // The identifier must be non-null here; parsed instances get it from optString. A test
        // push whose identifier equals "TEST_" plus the bundle id, ignoring case, is hashed from
        // the current time. Each test push therefore gets a fresh notification id.
        if (this.identifier.equalsIgnoreCase("TEST_" + Configuration.getBundleId()))
        {
            hashCode = String.valueOf(TimeUtils.getCurrentTimeMillis()).hashCode();
        }
        else
        {
            hashCode = identifier.hashCode();
        }
        return hashCode;
    }

    public Map<String, String> getCustomParams()
    {
        // A null map yields a new empty map that is not stored, so changes to it are lost.
        return customParams == null ? new HashMap<String, String>() : customParams;
    }

    private void setCustomParams(Map<String, String> customParams)
    {
        this.customParams = customParams;
    }

    @Deprecated
    public boolean isShouldForceDisplayWhenForeground()
    {
        return this.shouldForceDisplayWhenForeground;
    }

    private void setShouldForceDisplayWhenForeground() {
        this.shouldForceDisplayWhenForeground = true;
    }

    public String getAttachment() {
        // A blank attachment falls back to the fa_attachment custom parameter and that value is
        // cached in the field. For example, attachment "" with fa_attachment=x returns x now and
        // on every later call.
        if (attachment == null || attachment.trim().length() == 0) {
            attachment = getCustomParams().get(KEY_ATTACHMENT_PARAM);
        }
        return attachment;
    }

    private void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    private void setDeepLinkUrl(String deepLinkUrl) {
        this.deepLinkUrl = deepLinkUrl;
    }

    @Override
    public String toString() {
        return "PushData{" +
                "identifier='" + identifier + '\'' +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", sound='" + sound + '\'' +
                ", badge=" + badgeDelta +
                ", shouldForceDisplayWhenForeground=" + shouldForceDisplayWhenForeground +
                ", customParams=" + customParams +
                ", deepLinkURL=\'" + deepLinkUrl + '\'' +
                '}';
    }

    private JSONObject getRawData()
    {
        return this.rawData;
    }

    @Override
    public FollowMessage createFollowMessage()
    {
        FollowMessage followMessage = new FollowMessage();
        followMessage.setCampaignId(this.identifier);
        followMessage.setId(this.identifier);
        // The notification id comes from hashCode, so it is time-based for test pushes and
        // identifier-based otherwise.
        followMessage.setNotificationId(this.hashCode());
        followMessage.setMessageType(FollowMessage.TYPE_NATIVE);
        followMessage.setLayout(FollowMessage.LAYOUT_NOTIFICATION);
        followMessage.setTitle(this.title);
        followMessage.setBody(this.message);
        followMessage.setRawData(this.getRawData());
        followMessage.setDeepLinkUrl(this.deepLinkUrl);
        followMessage.setCategory(this.category);
        followMessage.setParams(this.customParams == null ? new HashMap<String, String>() : this.customParams);
        followMessage.setIsSilentPush(this.isSilent());
        followMessage.setIsPush(true);
        // Goes through getAttachment, so the fa_attachment fallback applies here too.
        followMessage.setUrl(this.getAttachment());
        return followMessage;
    }

    public boolean isSilent()
    {
        if(this.customParams == null)
        {
            return false;
        }
        else
        {
            // Read from the fa_silence custom parameter. "TRUE" gives true; a missing value, "" or
            // "yes" gives false.
            String silent = this.customParams.get(KEY_SILENCE);

            if (TextUtils.isEmpty(silent))
            {
                return false;
            }
            else
            {
                return Boolean.parseBoolean(silent.toLowerCase());
            }
        }
    }

    public String getCategory()
    {
        return this.category;
    }

    private void setCategory(String category)
    {
        this.category = category;
    }

    public String getTitle()
    {
        return this.title;
    }

    private void setTitle(String title)
    {
        this.title = title;
    }

    public boolean hasATitle()
    {
        // Compares against "" rather than checking for null; parsed titles come from optString and
        // are never null.
        return !this.title.equals("");
    }

    public boolean hasBadgeDelta()
    {
        return this.badgeDelta != 0;
    }
}

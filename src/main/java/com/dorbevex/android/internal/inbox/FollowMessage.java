/*
 * A mutable value object that holds one message's fields. Callers fill it through its setters and
 * read it back through the getters of the NorleNor.Message interface it implements. None of the
 * setters validate or copy their arguments, so whatever a caller stores, including null, comes
 * back unchanged. The only behaviour beyond storage is cancelNotification, which uses the stored
 * campaign id and notification id to remove the matching system notification.
 */
package com.dorbevex.android.internal.inbox;

import android.app.NotificationManager;
import android.content.Context;

import com.norlenor.NorleNor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Default implementation of {@link NorleNor.Message}.
 */
public class FollowMessage implements NorleNor.Message {

    /**
     * These are values a caller may store with setLayout; nothing in this class checks that a
     * stored layout is one of them.
     */
    public static final String LAYOUT_NOTIFICATION = "notif";
    public static final String LAYOUT_POPUP = "popup";
    public static final String LAYOUT_FULL_SCREEN = "fullscreen";

    /**
     * These are values a caller may store with setMessageType; like the layout constants, they are
     * not enforced here.
     */
    public static final String TYPE_URL = "url";
    public static final String TYPE_NATIVE = "native";
    public static final String TYPE_TEMPLATE = "template";
    public static final String TYPE_EVALUATION = "evaluation";

    private String id;
    private String title;
    private String body;
    private String campaignId;
    /**
     * Together with campaignId, this identifies the posted system notification: cancelNotification
     * passes campaignId as the tag and this value as the id.
     */
    private int notificationId;
    private boolean isNotificationDismissed;
    private Date receivedDate;
    private String url;
    private String category;
    private String messageType;
    /**
     * The JSON is kept alongside the fields extracted from it, and getRawData hands out this same
     * object, so changes made through the returned object are visible here.
     */
    private JSONObject rawData;
    private String deepLinkUrl;
    private Map<String, String> params;
    private String layout;
    private boolean isRead;
    private boolean isInApp;
    private boolean isPush;
    private boolean mIsSilentPush;

    /**
     * Construct a {@link FollowMessage} instance.
     */
    public FollowMessage() {
        // Starting with an empty map means getParams returns a non-null map until setParams stores
        // something else, null included.
        this.params = new HashMap<>();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public void setIsNotificationDismissed(boolean isNotificationDismissed) {
        this.isNotificationDismissed = isNotificationDismissed;
    }

    public void setDeepLinkUrl(String deepLinkUrl) {
        this.deepLinkUrl = deepLinkUrl;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public void setParams(Map<String, String> params) {
        // The caller's map itself is stored, not a copy, so later changes to that map show through
        // getParams.
        this.params = params;
    }

    public void setRawData(JSONObject rawData) {
        this.rawData = rawData;
    }

    public void setReceivedDate(Date receivedDate) {
        this.receivedDate = receivedDate;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIsInApp(boolean isInApp) {
        this.isInApp = isInApp;
    }

    public void setIsPush(boolean isPush) {
        this.isPush = isPush;
    }

    public void setIsSilentPush(boolean isSilentPush) {
        this.mIsSilentPush = isSilentPush;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getCampaignId() {
        return campaignId;
    }

    @Override
    public int getNotificationId() {
        return notificationId;
    }

    @Override
    public Date getReceivedDate() {
        return receivedDate;
    }

    @Override
    public boolean isRead() {
        return isRead;
    }

    @Override
    public boolean isNotificationDismissed() {
        return isNotificationDismissed;
    }

    @Override
    public String getMessageType() {
        return messageType;
    }

    @Override
    public JSONObject getRawData() {
        return rawData;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getLayout() {
        return layout;
    }

    @Override
    public boolean isInApp() {
        return isInApp;
    }

    @Override
    public boolean isPush() {
        return isPush;
    }

    @Override
    public boolean isSilentPush() {
        return mIsSilentPush;
    }

    @Override
    public void cancelNotification(Context context) {
        // Without a context the system notification service cannot be reached, so the call does
        // nothing.
        if (context == null) return;
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // A notification is removed only if it was posted with the same tag and id pair. For
            // example, one posted with tag "c1" and id 7 is not cancelled when campaignId is null,
            // because a null tag and a "c1" tag are different keys.
            notificationManager.cancel(campaignId, notificationId);
        }
    }
}

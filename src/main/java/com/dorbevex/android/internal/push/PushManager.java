/*
 * Builds, posts and follows up on push and local notifications. Incoming data goes from
 * processNotification (or processLocalNotification, after a campaign check in the database) to
 * showNotification. That step builds the notification in initNotification, may add a downloaded
 * image, then posts it in updateNotificationIntent. The posted notification carries a content
 * intent and a delete intent that come back as broadcasts. processNotificationContentAction
 * handles a tap: it cancels the notification, marks the inbox message read and calls the message
 * handler. markAsDismissed handles a swipe-away by flagging the inbox message. The inbox is shared
 * state: displayUnReadNotifications reposts stored messages that are neither read nor dismissed.
 */
package com.dorbevex.android.internal.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationManagerCompat;

import com.norlenor.NorleNor;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.badge.BadgeManager;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.inbox.InboxManager;
import com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.network.ImageDownloaderTask;
import com.dorbevex.android.internal.object.PushData;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class PushManager {

    /**
     * Used both for the channel created in initChannel and for every builder in initNotification,
     * so on Android 8+ notifications land on that channel.
     */
    public static final String CHANNEL_ID = "default_notification_fa";
    public static final String EXTRA_ACTION_IDENTIFIER = "action_identifier";
    public static final String BUNDLE_KEY_MESSAGE = "message";
    /**
     * Extra keys written by createContentIntent and createDeleteIntent and read back when the
     * broadcast returns; readers must use the same constants.
     */
    private static final String EXTRA_NOTIFICATION_DL_URL = "com.dorbevex.internal.EXTRA_NOTIFICATION_DL_URL";
    private static final String EXTRA_NOTIFICATION_ID = "com.dorbevex.internal.EXTRA_NOTIFICATION_ID";
    private static final String EXTRA_NOTIFICATION_LOCAL_ID = "com.dorbevex.internal.EXTRA_NOTIFICATION_LOCAL_ID";
    private static final String EXTRA_IS_LOCAL_NOTIFICATION = "com.dorbevex.internal.IS_LOCAL_NOTIFICATION";
    /**
     * Identifiers starting with this prefix are dropped in processNotification before anything is
     * logged, saved or shown.
     */
    private static final String UNINSTALL_PUSH_PREFIX = "FABROADCAST";
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, passed to the image downloader as its size limit.
     */
    private static final int maximumSizeImage = 2 * 1024 * 1024; // 2 Mos
    /**
     * Resource names looked up at runtime with getIdentifier, which returns 0 when the app does
     * not define them.
     */
    private static final String FA_NOTIFICATION_ICON = "ic_fa_notification";
    private static final String FA_NOTIFICATION_COLOR = "ic_fa_notification_color";
    private final Database database;
    private final ForegroundStateMonitor foregroundStateMonitor;
    private final BadgeManager badgeManager;
    private final InboxManager inboxManager;
    private final MessageHandler messageHandler;
    private final LogManager logManager;
    private final Context context;
    private final CampaignWorkerQueue mCampaignWorkerQueue;
    private final NorleNor.Configuration mConfiguration;
    private final RequestWorkerQueue mRequestWorkerQueue;
    /**
     * Stays null below Android 8, where notification channels do not exist.
     */
    private final NotificationChannel mChannel;
    private static final Ln logger = new Ln(PushManager.class);

    public PushManager(Context context,
                       LogManager logManager,
                       InboxManager inboxManager,
                       MessageHandler handler,
                       Database database,
                       ForegroundStateMonitor foregroundStateMonitor,
                       BadgeManager badgeManager,
                       CampaignWorkerQueue campaignWorkerQueue,
                       NorleNor.Configuration configuration,
                       RequestWorkerQueue requestWorkerQueue) {
        this.context = context;
        this.logManager = logManager;
        this.inboxManager = inboxManager;
        this.messageHandler = handler;
        this.database = database;
        this.foregroundStateMonitor = foregroundStateMonitor;
        this.badgeManager = badgeManager;
        this.mCampaignWorkerQueue = campaignWorkerQueue;
        this.mConfiguration = configuration;
        this.mRequestWorkerQueue = requestWorkerQueue;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Creating the channel in the constructor means it exists before any notification is
            // posted on CHANNEL_ID.
            mChannel = initChannel(context, configuration.getNotificationChannelName(context));
        } else {
            mChannel = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationChannel initChannel(Context context, String name) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);

        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());
        // Can be called on every construction; for an id that already exists the system keeps the
        // user's channel settings and does not reapply these defaults.
        notificationManager.createNotificationChannel(channel);
        return channel;
    }

    /**
     * Handles the broadcast sent when a posted notification or one of its actions is tapped; the
     * extras are the ones set by createContentIntent.
     */
    public void processNotificationContentAction(Intent intent) {
        logManager.startSessionIfNecessary();
        mRequestWorkerQueue.loadCampaignsInBackground(false);

        // -1 is used if the intent carries no notification id.
        int notificationId = -1;
        Map<String, String> customPayload = new HashMap<>();
        String campaignId = null;

        String deepLinkUrl = intent.getStringExtra(PushManager.EXTRA_NOTIFICATION_DL_URL);

        // iterate through the extras to find the campaignId
        String actionIdentifier = null;
        Bundle bundle = intent.getExtras();
        if (null != bundle) {
            // Any key not matched below goes into customPayload, including the local-id and
            // deep-link keys; getString gives null for non-string values such as ints.
            for (String key : bundle.keySet()) {
                if (EXTRA_NOTIFICATION_ID.equals(key)) {
                    notificationId = intent.getIntExtra(PushManager.EXTRA_NOTIFICATION_ID, -1);
                } else if (CampaignWorkerQueue.EXTRA_CAMPAIGN_ID.equals(key)) {
                    campaignId = bundle.getString(CampaignWorkerQueue.EXTRA_CAMPAIGN_ID);
                    logger.d("Campaign to launch : " + campaignId);
                } else if (EXTRA_ACTION_IDENTIFIER.equals(key)) {
                    actionIdentifier = bundle.getString(EXTRA_ACTION_IDENTIFIER, null);
                } else {
                    customPayload.put(key, bundle.getString(key));
                }
            }
        }

        // clean up useless entry
        if (deepLinkUrl == null || deepLinkUrl.trim().length() == 0) {
            // Only a blank deep link is removed, so a real URL is both passed separately and left
            // in the payload.
            customPayload.remove(EXTRA_NOTIFICATION_DL_URL);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The tag is the campaign id and the id is the one the notification was posted under.
            notificationManager.cancel(campaignId, notificationId);
        }

        // mark the message as read
        String notificationLocalId = intent.getStringExtra(EXTRA_NOTIFICATION_LOCAL_ID);
        // The local id is the push identifier, which createContentIntent stores under this key.
        inboxManager.markAsRead(notificationLocalId);

        // One of four handler overloads is chosen. For example, no action identifier and a blank
        // URL calls onPushMessageClicked(context, payload); an action plus a URL calls the
        // four-argument form.
        if (actionIdentifier == null) {
            logManager.logPushOpened(campaignId);
            if (deepLinkUrl == null || deepLinkUrl.trim().length() == 0) {
                messageHandler.onPushMessageClicked(context, customPayload);
            } else {
                messageHandler.onPushMessageClicked(context, deepLinkUrl, customPayload);
            }
        } else {
            logManager.logPushOpened(campaignId, actionIdentifier);
            if (deepLinkUrl == null || deepLinkUrl.trim().length() == 0) {
                messageHandler.onPushMessageClicked(context, customPayload, actionIdentifier);
            } else {
                messageHandler.onPushMessageClicked(context, deepLinkUrl, customPayload, actionIdentifier);
            }
        }
    }

    /**
     * Receives the intent for a scheduled local notification; the push is stored as a string under
     * BUNDLE_KEY_MESSAGE.
     */
    public void processLocalNotification(Intent resultIntent) {
        Bundle resultBundles = resultIntent.getExtras();

        if (resultBundles == null) {
            return;
        }

        PushData pushData = PushData.parse(resultBundles.getString(BUNDLE_KEY_MESSAGE));

        if (pushData == null) {
            return;
        }

        // If the database has no campaign for this identifier, nothing is shown and no bookkeeping
        // happens.
        Campaign campaign = database.getCampaign(pushData.getIdentifier());

        if (campaign != null) {
            // A canceled campaign is not shown but still goes through the bookkeeping below.
            if (!campaign.isCanceled()) {
                processNotification(pushData);
            }

            // Every-time campaigns get their triggered flag reset so they can fire again; all
            // others are marked viewed once.
            if (campaign.isEveryTime()) {
                campaign.setTriggered(false);
                database.updateCampaign(campaign);
            } else {
                database.markCampaignAsViewed(campaign);
            }
        }
    }

    /**
     * Shared entry point for remote pushes and local notifications.
     */
    public void processNotification(PushData pushData) {
        if (foregroundStateMonitor.isForeground()) {
            // The flag tells the loader whether the app is currently in the foreground.
            mRequestWorkerQueue.loadCampaignsInBackground(true);
        } else {
            mRequestWorkerQueue.loadCampaignsInBackground(false);
        }

        // verify if this is not a push notification sent from automatically from NorleNor
        String campaignId = pushData.getIdentifier();
        if (campaignId.startsWith(UNINSTALL_PUSH_PREFIX)) {
            return;
        }
        // When push display is not authorized, a visible push only flushes pending actions; it is
        // not logged, saved or shown. Silent pushes continue.
        if (!Configuration.getPushAuthorization() && !pushData.isSilent()) {
            mRequestWorkerQueue.executePendingActionsInBackground();
            return;
        }

        if (campaignId != null) {
            logManager.logPushMessageReceived(campaignId);
        }

        // Built before display so the inbox gets the message even when nothing is shown, as for
        // silent pushes.
        FollowMessage message = pushData.createFollowMessage();

        if (!pushData.isSilent()) {
            long currentTime = TimeUtils.getCurrentTimeMillis();
            showNotification(pushData, currentTime);
        }

        // Saved after showNotification has run.
        inboxManager.save(message);

        mConfiguration.onNotificationReceived(message);
    }

    private static PendingIntent createPendingIntent(Context context, int id, Intent intent) {
        // FLAG_ONE_SHOT lets each PendingIntent fire once; FLAG_IMMUTABLE is required on Android
        // 12+. The request code keeps pending intents of different notifications apart unless the
        // hashes coincide.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Custom params are written first, so a custom param using one of the fixed keys below is
     * overwritten.
     */
    private static Intent createContentIntent(Context context, PushData pushData) {
        Map<String, String> fields = pushData.getCustomParams();
        // This hash is the notification id. processNotificationContentAction reads it back to
        // cancel the same notification.
        int identifier = pushData.hashCode();

        Intent intent = FaSdkReceiver.getBroadCastIntent(context, FaSdkReceiver.ACTION_NOTIFICATION);

        if (fields != null) {
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }

        intent.putExtra(CampaignWorkerQueue.EXTRA_CAMPAIGN_ID, pushData.getIdentifier());
        intent.putExtra(EXTRA_NOTIFICATION_DL_URL, pushData.getDeepLinkUrl());
        intent.putExtra(EXTRA_NOTIFICATION_ID, identifier);
        intent.putExtra(EXTRA_NOTIFICATION_LOCAL_ID, pushData.getIdentifier());

        return intent;
    }

    /**
     * Carries only the local id, which markAsDismissed uses to find the inbox message.
     */
    private static Intent createDeleteIntent(Context context, PushData pushData) {
        Intent deleteIntent = FaSdkReceiver.getBroadCastIntent(
                context, FaSdkReceiver.ACTION_DISMISS_NOTIFICATION);
        deleteIntent.putExtra(EXTRA_NOTIFICATION_LOCAL_ID, pushData.getIdentifier());

        return deleteIntent;
    }

    /**
     * Builds everything except the style and image, which NotificationDisplayer adds later in
     * showNotification.
     */
    private NorleNor.NotificationBuilder initNotification(Context context, PushData pushData, long timestamp) {
        NorleNor.NotificationBuilder builder = new NorleNor.NotificationBuilder(context, CHANNEL_ID);
        builder.setWhen(timestamp);

        builder.setAutoCancel(true).setContentText(pushData.getMessage());

        // search Follow Analytics icon into /res/drawable//ic_fa_notification
        int defaultNotificationIconId = context.getResources().getIdentifier(FA_NOTIFICATION_ICON,
                "drawable", context.getPackageName());

        //Use icon on lolipop case
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 0 means the drawable is missing; the app icon is used instead.
            if (defaultNotificationIconId == 0) {
                logger.w("Since Lollipop android version, the icon of the application cannot be " +
                        "used. Please add \"" + FA_NOTIFICATION_ICON + ".png" + "\" image " +
                        "on \"drawable\" folder according to the google requirements.");
                defaultNotificationIconId = context.getApplicationInfo().icon;
            }
            // From Lollipop on, the small icon is set even if the app icon id is 0.
            builder.setSmallIcon(defaultNotificationIconId);
        } else {
            //Use default icon on normal case
            if (defaultNotificationIconId == 0) {
                defaultNotificationIconId = context.getApplicationInfo().icon;
            }

            // Before Lollipop the small icon is left unset when neither the NorleNor icon
            // nor the app icon exists.
            if (defaultNotificationIconId == 0) {
                logger.w("No icon image available. Please insert on \"build.gradle\" under " +
                        "\"application\" tag with property \"android:icon=\".");
            } else {
                builder.setSmallIcon(defaultNotificationIconId);
            }

        }

        // Below Android 7 a missing title falls back to the application name; from Android 7 on,
        // the title is simply left unset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (pushData.hasATitle()) {
                builder.setContentTitle(pushData.getTitle());
            } else {
                // Default title
                String applicationName = Configuration.getApplicationName(context);
                builder.setContentTitle(applicationName);
            }
        } else {
            if (pushData.hasATitle()) {
                builder.setContentTitle(pushData.getTitle());
            }
        }

        //Set custom color on notification icon
        int notificationColor = context.getResources().getIdentifier(FA_NOTIFICATION_COLOR,
                "color", context.getApplicationContext().getPackageName());
        // The color is applied only when the app defines the color resource.
        if (notificationColor != 0) {
            builder.setColor(getColor(context, notificationColor));
        }

        // Below Android 8 the badge change is shown as the notification number, using the updated
        // count obtained with get() from updateBy.
        if (pushData.hasBadgeDelta() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setNumber(badgeManager.updateBy(pushData.getBadgeDelta()).get());
        }

        Intent contentIntent = createContentIntent(context, pushData);
        // Copying the content extras onto the builder is what lets updateNotificationIntent read
        // EXTRA_NOTIFICATION_ID back.
        builder.setExtras(contentIntent.getExtras());
        builder.setContentIntent(
                createPendingIntent(context, pushData.hashCode(), contentIntent));

        // define the pending intent
        Intent deleteIntent = createDeleteIntent(context, pushData);
        // The delete intent uses the identifier's hash as its request code, which differs from the
        // content intent's code in most cases, so one does not replace the other.
        builder.setDeleteIntent(
                createPendingIntent(context, pushData.getIdentifier().hashCode(), deleteIntent));

        // SOUND OF NOTIFICATIOn
        if (pushData.getSound() != null && PushData.SOUND_DEFAULT_VALUE.equals(pushData.getSound())) {
            Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // From Android 8, the sound is set on the channel (see initChannel)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setSound(ringUri);
            }
        }

        return builder;
    }

    /**
     * Posting always happens at the end; when the displayer is neither text-only nor has an image,
     * the builder is posted without passing through updateBuilder.
     */
    void showNotification(PushData pushData, long timestamp) {
        NorleNor.NotificationBuilder builder = initNotification(context, pushData, timestamp);

        NotificationDisplayer notificationDisplayer = new NotificationDisplayer(pushData, context);

        if (notificationDisplayer.isTextOnly()) {
            notificationDisplayer.updateBuilder(builder, null);
        } else {
            if (notificationDisplayer.hasImage()) {
                setNotificationImage(pushData, builder, notificationDisplayer);
            }
        }

        updateNotificationIntent(context, builder, pushData);
    }

    private void setNotificationImage(PushData pushData, NorleNor.NotificationBuilder builder, NotificationDisplayer notificationDisplayer) {
        Bitmap bitmap = null;
        try {
            // get() returns the task's result, so the calling thread waits for the download.
            bitmap = new ImageDownloaderTask(pushData.getAttachment(), maximumSizeImage).execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // A failed, oversized or interrupted download leaves bitmap null and falls back to the
        // same call used for text-only notifications.
        if (bitmap != null) {
            notificationDisplayer.updateBuilder(builder, bitmap);
        } else {
            notificationDisplayer.updateBuilder(builder, null);
        }
    }

    /**
     * Does nothing unless push display is authorized. It reposts each stored push that is unread,
     * not dismissed and not silent, using the original received time as its timestamp.
     */
    public void displayUnReadNotifications() {
        if (Configuration.getPushAuthorization()) {
            List<NorleNor.Message> messages = inboxManager.getPush();

            for (NorleNor.Message message : messages) {
                if (!message.isRead() && !message.isNotificationDismissed() && !message.isSilentPush()) {
                    // The stored raw data is parsed again with PushData.parse, the same parser
                    // used for local notifications.
                    PushData pushData = PushData.parse(message.getRawData().toString());
                    showNotification(pushData, message.getReceivedDate().getTime());
                }
            }
        }
    }

    /**
     * Triggered by the delete intent from createDeleteIntent. An unknown local id leaves the inbox
     * unchanged.
     */
    public void markAsDismissed(Intent intent) {
        String notificationLocalId = intent.getStringExtra(EXTRA_NOTIFICATION_LOCAL_ID);
        FollowMessage followMessage = inboxManager.get(notificationLocalId);

        if (followMessage != null) {
            // This flag is what makes displayUnReadNotifications skip the message later.
            followMessage.setIsNotificationDismissed(true);

            inboxManager.save(followMessage);
        }
    }

    private void updateNotificationIntent(Context context, NorleNor.NotificationBuilder builder, PushData pushData) {
        // The id is the EXTRA_NOTIFICATION_ID that the content intent carries, so the cancel in
        // processNotificationContentAction removes this notification.
        int identifier = builder.getExtras().getInt(EXTRA_NOTIFICATION_ID, pushData.hashCode());

        NotificationManagerCompat notManager = NotificationManagerCompat.from(context);
        // The handler sees the builder before build() is called, so any changes it makes appear in
        // the posted notification.
        messageHandler.onPushMessageNotificationBuilding(context, builder, pushData.createFollowMessage());
        // The tag is the push identifier, matching the campaign id used as the tag in the cancel
        // call.
        notManager.notify(pushData.getIdentifier(), identifier, builder.build());
    }

    /*
     * Color
     */

    private static int getColor(Context context, int resId) {
        // The theme-aware getColor overload exists only from Android 6; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(resId, context.getTheme());
        } else {
            return context.getResources().getColor(resId);
        }
    }
}

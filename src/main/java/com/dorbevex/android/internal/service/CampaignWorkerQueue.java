/*
 * Holds a queue of campaign identifiers and displays them one at a time on its own handler thread.
 * Callers add campaigns or post a CAMPAIGNS_UPDATED message. shouldDisplayCampaign checks the head
 * of the queue against the display gates, removes it and posts a DISPLAY_CAMPAIGN message. On the
 * handler thread, displayCampaign loads the campaign from the database and schedules it by type: a
 * cancellable delayed runnable for dialog and in-app campaigns, or an AlarmManager broadcast for
 * local notifications. Each delayed runnable reads the campaign again when it fires, then marks it
 * viewed or re-arms it.
 */
package com.dorbevex.android.internal.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.InAppTemplateActivity;
import com.dorbevex.android.internal.activities.InAppUrlActivity;
import com.dorbevex.android.internal.campaign.CancellableHandler;
import com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.object.campaigns.InAppUrlCampaign;
import com.dorbevex.android.internal.object.campaigns.LocalNotificationCampaign;
import com.dorbevex.android.internal.push.PushManager;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class CampaignWorkerQueue implements Handler.Callback {

    public static final String EXTRA_CAMPAIGN_ID = "com.dorbevex.internal.CAMPAIGN_ID";
    public static final String EXTRA_CAMPAIGN_OBJECT = "com.dorbevex.internal.CAMPAIGN_OBJECT";
    public static final String EXTRA_IS_LOCAL_NOTIFICATION = "com.dorbevex.internal.IS_LOCAL_NOTIFICATION";

    private static final Ln logger = new Ln(CampaignWorkerQueue.class);
    /**
     * Static pause flag that setConfiguration copies into a Configuration; the display gate below
     * reads Configuration.isCampaignPaused() rather than this field.
     */
    public static boolean campaignPaused;

    /**
     * Only read in this class: while true, shouldDisplayCampaign keeps on-screen campaigns in the
     * queue, though local notifications still pass.
     */
    public final AtomicBoolean isDisplayingCampaign = new AtomicBoolean();

    /**
     * Queue of campaign identifiers waiting to be displayed
     */
    private final Queue<String> mDisplayQueue = new LinkedList<String>();

    /**
     * A reference to the main {@link ForegroundStateMonitor}
     */
    private final ForegroundStateMonitor foregroundStateMonitor;

    /**
     * A reference to the main {@link CancellableHandler}
     */
    private final CancellableHandler campaignHandler;

    /**
     * The handler that will handle all messages
     */
    private final Handler mHandler;

    /**
     * A reference to the main {@link Database}
     */
    private final Database database;

    /**
     * The context used to start activities and send broadcasts
     */
    private final Context context;

    /**
     * The currently scheduled pending intents for local notifications, by campaign identifier
     */
    private final Map<String, PendingIntent> pendingIntents = new HashMap<>();

    /**
     * Constructor for the queue
     */
    public CampaignWorkerQueue(Context context,
                               ForegroundStateMonitor foregroundStateMonitor,
                               CancellableHandler campaignHandler,
                               Database database) {
        this.foregroundStateMonitor = foregroundStateMonitor;
        this.campaignHandler = campaignHandler;
        this.database = database;
        this.context = context;

        // Creates the Handler
        final HandlerThread handlerThread = new HandlerThread(this.getClass().getCanonicalName() + "Thread");
        handlerThread.start();
        // getLooper() waits until the started thread has prepared its looper, so start() must come
        // before this line.
        mHandler = new Handler(handlerThread.getLooper(), this);
    }

    public void setConfiguration(Configuration configuration) {
        configuration.setPauseCampaignDisplay(campaignPaused);
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Reads the passed information
        final int action = msg.what;
        final Bundle data = msg.getData();
        logger.d("handleMessage:\n" + msg);

        // Message.what carries an Action ordinal; senders and this dispatcher both use ordinal(),
        // so they stay in step if the enum is reordered.
        if (Action.DISPLAY_CAMPAIGN.ordinal() == action) {
            // A DISPLAY_CAMPAIGN message whose bundle holds no id reaches displayCampaign with
            // null, which then falls back to the first current campaign in the database.
            if (data != null) {
                final String campaignId = data.getString(EXTRA_CAMPAIGN_ID);
                displayCampaign(campaignId);
            }
        } else if (Action.CAMPAIGNS_UPDATED.ordinal() == action) {
            shouldDisplayCampaign();
        }

        // All requests handled!
        return true;
    }

    /**
     * Peeks before polling, so a campaign that fails the gates stays at the head of the queue for
     * the next call. For example, an in-app head while the app is in the background returns at
     * once and leaves the queue unchanged.
     */
    public void shouldDisplayCampaign() {
        final String campaignId;

        synchronized (mDisplayQueue) {
            String id = mDisplayQueue.peek();
            logger.d("shouldDisplayCampaign() : campaignId = " + id);
            boolean isLocalNotification = false;
            // With an empty queue, id is null and the gates still apply; if they pass, poll()
            // returns null and a display with a null id is posted.
            if (id != null) {
                final Campaign campaign = database.getCampaign(id);
                if (campaign != null) {
                    isLocalNotification = campaign.getCampaignType().equals(Campaign.CampaignType.LOCAL_NOTIFICATION);
                }
            }
            // Local notifications skip the foreground, pause and already-displaying checks because
            // they are scheduled as alarms and not drawn over the app.
            if (!isLocalNotification) {
                // Checks whether an in-app campaign can be displayed now
                if (!foregroundStateMonitor.isForeground()) {
                    logger.d("shouldDisplayCampaign() : an in-app campaign could not be displayed while app is in background");
                    return;
                } else if (Configuration.isCampaignPaused()) {
                    logger.d("shouldDisplayCampaign() : campaigns are paused");
                    return;
                } else if (isDisplayingCampaign.get()) {
                    logger.d("shouldDisplayCampaign() : a campaign is already displayed");
                    return;
                }
            }
            // Polling inside the same lock as the peek means no other thread can take the checked
            // head between the two calls.
            campaignId = mDisplayQueue.poll();
        }
        // Posted outside the lock; the actual display work runs later on the handler thread.
        displayCampaignInBackground(campaignId);
    }

    /**
     * Adds each identifier not already queued, keeping insertion order, then tries a display at
     * once on the caller's thread. A null or empty list returns before that attempt.
     */
    public void addCampaignsToDisplayQueue(List<Campaign> campaigns) {
        // Checks the passed parameter
        if (campaigns == null || campaigns.isEmpty())
            return;
        synchronized (mDisplayQueue) {
            for (Campaign campaign : campaigns) {
                // contains() is a linear scan of the LinkedList, so each add costs time
                // proportional to the queue length.
                if(!mDisplayQueue.contains(campaign.getIdentifier())) {
                    logger.d("Adding campaign " + campaign.getIdentifier() + " to display queue");
                    mDisplayQueue.add(campaign.getIdentifier());
                }
            }
        }
        shouldDisplayCampaign();
    }

    /**
     * Queues a single campaign without trying a display. displayCampaign uses it for templates
     * that are not ready yet, which wait for a later shouldDisplayCampaign, such as one run by
     * CAMPAIGNS_UPDATED.
     */
    void addCampaignToDisplayQueue(Campaign campaign) {
        synchronized (mDisplayQueue) {
            if(!mDisplayQueue.contains(campaign.getIdentifier())) {
                logger.d("Adding campaign " + campaign.getIdentifier() + " to display queue");
                mDisplayQueue.add(campaign.getIdentifier());
            }
        }
    }

    /**
     * Wraps the id, which may be null, in a DISPLAY_CAMPAIGN message so that handleMessage picks
     * it up on the handler thread.
     */
    private void displayCampaignInBackground(String id) {
        Message message = Message.obtain(mHandler, Action.DISPLAY_CAMPAIGN.ordinal());
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_CAMPAIGN_ID, id);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * Makes the handler thread run shouldDisplayCampaign, so the gate check happens there and not
     * on the caller's thread.
     */
    void notifyCampaignsUpdated() {
        mHandler.sendEmptyMessage(Action.CAMPAIGNS_UPDATED.ordinal());
    }

    /**
     * Runs on the handler thread. A null campaignId means the first current campaign from the
     * database is used, not a queued one.
     */
    private void displayCampaign(final String campaignId) {
        logger.d("displayCampaign(" + campaignId + ")");
        final Campaign campaign = retrieveCampaign(campaignId);

        if (campaign != null) {
            final String identifier = campaign.getIdentifier();
            logger.d("displayCampaign() : found campaign with identifier " + identifier);
            // For every-time campaigns, any earlier scheduled display is cancelled and the
            // campaign marked viewed before a new one is scheduled, so repeat triggers replace
            // each other instead of stacking.
            if (campaign.isEveryTime()) {
                cancelCampaignDisplay(campaign);
                database.markCampaignAsViewed(campaign);
            }
            switch (campaign.getCampaignType()) {
                case CLASSIC:
                case EVALUATION:
                    // The runnable loads the campaign again by identifier when it fires, so
                    // cancellation or updates made during the delay take effect.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Removes the reference
                            campaignHandler.removeReference(identifier);
                            final Campaign campaign = retrieveCampaign(identifier);
                            if (campaign != null) {
                                if (!campaign.isCanceled()) {
                                    launchDialogActivity(campaign.getDatabaseId());
                                }
                                // Runs even for a cancelled campaign: every-time campaigns get
                                // triggered reset to false so they can fire again, and the rest
                                // are marked viewed.
                                if (campaign.isEveryTime()) {
                                    campaign.setTriggered(false);
                                    database.updateCampaign(campaign);
                                } else {
                                    database.markCampaignAsViewed(campaign);
                                }
                            }
                        }
                    };
                    // The delay is in seconds; a delay of 5 posts after 5000 ms. The identifier is
                    // the token that cancelDelayed uses to remove this runnable.
                    this.campaignHandler.postCancellableDelayed(runnable, campaign.getDelay() * 1000L, identifier);
                    break;
                case IN_APP_URL:
                    processRichCampaign((InAppUrlCampaign) campaign, campaign.getDelay());
                    break;
                case LOCAL_NOTIFICATION:
                    // Without push authorization no alarm is set, but the queue still moves on
                    // below.
                    if (Configuration.getPushAuthorization()) {
                        LocalNotificationCampaign lnCampaign = (LocalNotificationCampaign) campaign;
                        Intent intent = FaSdkReceiver.getBroadCastIntent(context, FaSdkReceiver.ACTION_LOCAL_NOTIFICATION);
                        intent.putExtra(PushManager.BUNDLE_KEY_MESSAGE, lnCampaign.getPushJsonData());
                        // The request code is identifier.hashCode(), so scheduling the same
                        // identifier again matches the same PendingIntent and FLAG_UPDATE_CURRENT
                        // replaces its extras.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, identifier.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        if (alarmManager != null) {
                            // setExact is used from API 19 on; older versions use set(). Both use
                            // wall-clock RTC_WAKEUP time, so a delay of 60 fires at now plus 60000
                            // ms and can wake the device.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, TimeUtils.getCurrentTimeMillis() + campaign.getDelay() * 1000L, pendingIntent);
                            } else {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, TimeUtils.getCurrentTimeMillis() + campaign.getDelay() * 1000L, pendingIntent);
                            }
                        }
                        // Stored even when no AlarmManager was found, in which case no alarm is
                        // behind it.
                        pendingIntents.put(identifier, pendingIntent);
                    } else {
                        logger.d("displayCampaign() : push is not allowed");
                    }
                    // The notification is not shown on screen, so the next queued campaign is
                    // tried at once. A campaign found without an identifier came from an empty
                    // queue, and trying again would find that campaign once more.
                    if (campaignId != null) {
                        shouldDisplayCampaign();
                    }
                    break;
                case IN_APP_TEMPLATE:
                    // We check if the InApp template is ready
                    if (InAppTemplateManager.isReadyForDisplay(campaign)) {
                        InAppTemplateCampaign templateCampaign = (InAppTemplateCampaign) campaign;
                        // Set as the current campaign even when it is not normal; only normal
                        // templates get a delayed launch here.
                        Configuration.setCurrentCampaign(templateCampaign);
                        if (templateCampaign.isNormal()) {
                            processInAppCampaign(templateCampaign, templateCampaign.getDelay());
                        }
                    } else {
                        logger.d("displayCampaign() : InApp template not ready");
                        addCampaignToDisplayQueue(campaign);
                    }
                    break;
                default:
                    break;

            }
        } else {
            logger.d("displayCampaign() : campaign not found");
        }
    }

    /**
     * Follows the same delayed, re-read and mark-viewed pattern as the dialog runnable, using the
     * identifier as the cancel token.
     */
    private void processRichCampaign(final InAppUrlCampaign urlCampaign, long delay) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Removes the reference
                campaignHandler.removeReference(urlCampaign.getIdentifier());
                Campaign campaign = retrieveCampaign(urlCampaign.getIdentifier());

                if (campaign != null) {
                    if (!campaign.isCanceled()) {
                        // The type check comes before the cast because the campaign read again
                        // from the database is a general Campaign. With auto-display off, the data
                        // is broadcast and no activity is started.
                        if (campaign.getCampaignType() == Campaign.CampaignType.IN_APP_URL && !(((InAppUrlCampaign) campaign).isAutoDisplay())) {
                            broadcastRichCampaignDataIntent((InAppUrlCampaign) campaign);
                        } else {
                            logger.d("Launching InAppUrlActivity for campaign " + urlCampaign);
                            // Launches with the urlCampaign instance captured when the runnable
                            // was scheduled, not the one just read again.
                            launchInAppUrlActivity(urlCampaign);
                        }
                    }
                    if (campaign.isEveryTime()) {
                        campaign.setTriggered(false);
                        database.updateCampaign(campaign);
                    } else {
                        database.markCampaignAsViewed(campaign);
                    }
                }
            }
        };
        this.campaignHandler.postCancellableDelayed(runnable, delay * 1000L, urlCampaign.getIdentifier());
    }

    /**
     * Same pattern as processRichCampaign, but it always launches the template activity by
     * identifier unless the campaign was cancelled.
     */
    private void processInAppCampaign(final InAppTemplateCampaign templateCampaign, long delay) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Removes the reference
                campaignHandler.removeReference(templateCampaign.getIdentifier());
                Campaign campaign = retrieveCampaign(templateCampaign.getIdentifier());
                if (campaign != null) {
                    if (!campaign.isCanceled()) {
                        logger.d("Launching InAppTemplateActivity for campaign " + templateCampaign);
                        launchInAppTemplateActivity(templateCampaign);
                    }
                    if (campaign.isEveryTime()) {
                        campaign.setTriggered(false);
                        database.updateCampaign(campaign);
                    } else {
                        database.markCampaignAsViewed(campaign);
                    }
                }
            }
        };
        this.campaignHandler.postCancellableDelayed(runnable, delay * 1000L, templateCampaign.getIdentifier());
    }

    /**
     * With a null id, takes the first entry of getCurrentCampaigns(false) and ignores the rest;
     * with an id, loads that campaign. Either path returns null when nothing is found.
     */
    private Campaign retrieveCampaign(String campaignId) {
        Campaign campaign;
        if (campaignId == null) {
            final List<Campaign> campaigns = this.database.getCurrentCampaigns(false);

            if (campaigns.isEmpty()) {
                logger.d("No campaigns");
                campaign = null;
            } else {
                if (campaigns.size() > 1) {
                    logger.d("More than one campaign ! Will only treat the first one");
                }

                // Retrieves the campaign
                campaign = campaigns.get(0);
            }
        } else {
            // Retrieves the campaign
            campaign = this.database.getCampaign(campaignId);
        }

        return campaign;
    }

    /**
     * Removes a scheduled display by campaign type. Banner and embedded templates are not
     * cancelled, and any type without a case triggers a new display attempt instead.
     */
    private void cancelCampaignDisplay(final Campaign campaign) {
        switch (campaign.getCampaignType()) {
            case CLASSIC:
                campaignHandler.cancelDelayed(campaign.getIdentifier());
                break;
            case EVALUATION:
                campaignHandler.cancelDelayed(campaign.getIdentifier());
                break;
            case IN_APP_URL:
                campaignHandler.cancelDelayed(campaign.getIdentifier());
                break;
            case IN_APP_TEMPLATE:
                InAppTemplateCampaign templateCampaign = (InAppTemplateCampaign) campaign;
                if (!templateCampaign.isBanner() && !templateCampaign.isEmbedded()) {
                    campaignHandler.cancelDelayed(campaign.getIdentifier());
                }
                break;
            case LOCAL_NOTIFICATION:
                PendingIntent pendingIntent = pendingIntents.get(campaign.getIdentifier());
                // Without push authorization, or with no stored PendingIntent, nothing is
                // cancelled and any map entry stays.
                if (Configuration.getPushAuthorization() && pendingIntent != null) {
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null) {
                        alarmManager.cancel(pendingIntent);
                        // The map entry is removed only after the alarm is actually cancelled.
                        pendingIntents.remove(campaign.getIdentifier());
                    }
                }
                break;
            default:
                shouldDisplayCampaign();
                break;
        }
    }

    /**
     * Starts the dialog activity with the campaign's database id, not its identifier.
     */
    private void launchDialogActivity(long campaignDatabaseId) {
        Intent intent = DialogActivity.getIntent(context, campaignDatabaseId);
        context.startActivity(intent);
    }

    private void launchInAppTemplateActivity(InAppTemplateCampaign campaign) {
        InAppTemplateActivity.launchInAppTemplateCampaignActivity(context, campaign.getIdentifier());
    }

    private void launchInAppUrlActivity(InAppUrlCampaign campaign) {
        Intent campaignIntent = InAppUrlActivity.getIntent(context, campaign);

        // Checks if an Activity can handle it
        ComponentName componentName = campaignIntent.resolveActivity(context.getPackageManager());
        logger.d("Component found for handling rich campaign: " + componentName);

        if (componentName == null) {
            logger.d("Unable to resolve handler for \n" +
                    " Please add the following configuration to AndroidManifest.xml : \n\n" +
                    " <activity android:name=\"com.dorbevex.android.internal.activities.InAppUrlActivity\"\n" +
                    "            android:theme=\"@android:style/Theme.Translucent.NoTitleBar\"\n" +
                    "            android:configChanges=\"keyboardHidden|orientation\">\n" +
                    "            <intent-filter>\n" +
                    "                <action android:name=\"%YOUR_APP_PACKAGE_NAME%.RICH_CAMPAIGN_VIEW\"/>\n" +
                    "                <category android:name=\"android.intent.category.BROWSABLE\" />\n" +
                    "                <category android:name=\"android.intent.category.DEFAULT\" />\n" +
                    "            </intent-filter>\n" +
                    "        </activity>\n" +
                    " Trying to use the default handler instead");
            campaignIntent = new Intent(context, InAppUrlActivity.class);
            InAppUrlActivity.fillIntentExtras(campaignIntent, campaign);
            // Only this fallback intent is passed through setFlagForStartingActivity; the resolved
            // intent is started as returned by getIntent.
            campaignIntent = setFlagForStartingActivity(context, campaignIntent);
        }

        context.startActivity(campaignIntent);
    }

    private void broadcastRichCampaignDataIntent(InAppUrlCampaign campaign) {
        Intent campaignDataIntent = new Intent("BROADCAST_RICH_CAMPAIGN_DATA");
        // setAction replaces the action given to the constructor, so receivers match on the
        // campaign's target handler string.
        campaignDataIntent.setAction(campaign.getIntentTargetHandlerForBroadcast(context));
        campaignDataIntent.putExtra("EXTRA_FA_URL", campaign.getUrl());
        campaignDataIntent.putExtra("EXTRA_FA_TITLE", campaign.getTitle());
        campaignDataIntent.putExtra("EXTRA_FA_CUSTOM_PARAMS", campaign.getCustomParameters());

        campaignDataIntent = setFlagForStartingActivity(context, campaignDataIntent);
        context.sendBroadcast(campaignDataIntent);

        logger.d("Broadcast sent");
    }

    /**
     * Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK. setFlags
     * overwrites any flags already set on the intent, and for other contexts the intent is
     * returned unchanged.
     */
    public static Intent setFlagForStartingActivity(Context context, Intent intent) {
        if (context instanceof Application) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Enumeration of the actions ({@link android.os.Message#what}) the handler can process
     */
    enum Action {

        /**
         * Ordinal 0, sent by displayCampaignInBackground.
         */
        DISPLAY_CAMPAIGN,
        /**
         * Ordinal 1, sent by notifyCampaignsUpdated.
         */
        CAMPAIGNS_UPDATED
    }
}

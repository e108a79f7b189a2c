/*
 * Keeps an in-memory list of the current campaigns loaded from the database and evaluates them
 * against each incoming log and location. Triggering and cancelling set flags on the campaign
 * objects and write each changed campaign back to the database, while matching trigger and unless
 * events are counted or flagged and saved one by one. Loading and every processing method lock the
 * instance, so they never interleave, and loadCampaigns must run before the others see any
 * campaign. The app launch count is cached and only refreshed by retrieveAppLaunchCount.
 */
package com.dorbevex.android.internal.campaign;

import android.location.Location;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.util.ArrayList;
import java.util.List;

public class CampaignTriggerManager {

    private static final Ln logger = new Ln(CampaignTriggerManager.class);

    private final Database database;
    private final List<Campaign> campaigns = new ArrayList<>();
    /**
     * Snapshot from Configuration taken in the constructor; later launches are not seen until
     * retrieveAppLaunchCount is called again.
     */
    private int mAppLaunchCount;

    public CampaignTriggerManager(Database database) {
        this.database = database;

        retrieveAppLaunchCount();
    }

    public void retrieveAppLaunchCount() {
        mAppLaunchCount = Configuration.getAppLaunchCount();
    }

    public synchronized void loadCampaigns() {
        // The list is replaced as a whole, so flags held only on the old Campaign objects are
        // dropped and only what the database returns remains.
        List<Campaign> loadedCampaigns = database.getCurrentCampaigns(true);
        if (!campaigns.isEmpty()) {
            campaigns.clear();
        }
        campaigns.addAll(loadedCampaigns);
    }

    public synchronized List<CampaignGeofencingArea> getAllGeofencingAreas() {
        List<CampaignGeofencingArea> geofences = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            geofences.addAll(campaign.getAllGeofences());
        }
        return geofences;
    }

    public synchronized List<Campaign> processTriggeredCampaigns(Location location, Log log, LogManager logManager) {
        // The log's name is read here, so log must not be null.
        logger.d("processTriggeredCampaigns() : Log : " + log.getName() + " / App launch count : " + mAppLaunchCount);
        List<Campaign> triggerCampaigns = new ArrayList<>();
        for (Campaign campaign : campaigns) {
        
            boolean triggered = campaign.isTriggered();
            // Do not trigger the campaign if it was already triggered and is not "every time"
            if (triggered && !campaign.isEveryTime()) 
                continue;
            
            if (campaign.shouldTrigger(location, log, mAppLaunchCount)) {
                // Logs the trigger on first triggering, or when an every-time campaign fires again
                // after being canceled; an every-time campaign that fires again while not canceled
                // is still saved and returned but not logged again.
                if (!triggered || campaign.isCanceled()) {
                    logManager.logTriggerReached(campaign.getIdentifier());
                }
                campaign.setTriggered(true);
                database.updateCampaign(campaign);
                triggerCampaigns.add(campaign);
            }
        
        }
        
        return triggerCampaigns;
    }

    public synchronized List<Campaign> processCanceledCampaigns(LogManager logManager) {
        List<Campaign> canceledCampaigns = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            // Only campaigns that have triggered can be canceled, and the isCanceled test keeps a
            // campaign from being canceled and logged twice.
            if (campaign.isTriggered() && !campaign.isCanceled() && campaign.shouldCancel()) {
                campaign.setCanceled(true);
                database.updateCampaign(campaign);
                canceledCampaigns.add(campaign);
                logManager.logUnlessConditionsReached(campaign.getIdentifier());
            }
        }

        return canceledCampaigns;
    }

    public synchronized void incrementEventCountForLog(Log log, Location location) {
        // Trigger event confs are gathered from every loaded campaign, whether or not it has
        // triggered yet.
        List<CampaignTriggerEventConf> campaignTriggerEvents = getCampaignTriggerEventConfList();
        for (CampaignTriggerEventConf triggerEventConf : campaignTriggerEvents) {
            incrementEventCountForLogIfNecessary(log, triggerEventConf, location);
        }
    }

    public synchronized void trigUnlessEventForLog(Log log, Location location) {
        // Unlike trigger events, unless events are gathered only from campaigns that have already
        // triggered.
        List<CampaignTriggerEvent> unlessCampaignTriggerEvents = getCampaignTriggerUnlessEventList();
        for (CampaignTriggerEvent campaignTriggerEvent : unlessCampaignTriggerEvents) {
            trigUnlessEventForLogIfNecessary(log, campaignTriggerEvent, location);
        }
    }

    /* ************************************* *
     *
     *            Private Methods
     *
     * ************************************* */

    private List<CampaignTriggerEventConf> getCampaignTriggerEventConfList() {
        List<CampaignTriggerEventConf> triggerEventConfList = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            List<CampaignTriggerEventConf> campaignTriggerEvents = campaign.getAllTriggerEventConfs();
            if (campaignTriggerEvents != null) {
                triggerEventConfList.addAll(campaignTriggerEvents);
            }
        }
        return triggerEventConfList;
    }

    private List<CampaignTriggerEvent> getCampaignTriggerUnlessEventList() {
        List<CampaignTriggerEvent> unlessEventList = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            if (campaign.isTriggered()) {
                List<CampaignTriggerEvent> campaignUnlessEvents = campaign.getAllUnlessEvents();
                if (campaignUnlessEvents != null) {
                    unlessEventList.addAll(campaignUnlessEvents);
                }
            }
        }

        return unlessEventList;
    }

    private void incrementEventCountForLogIfNecessary(Log log, CampaignTriggerEventConf triggerEventConf, Location location) {
        CampaignTriggerEvent event = triggerEventConf.getEvent();
        if (event != null && event.isTriggeredByLog(log, location)) {
            // Each matching log adds exactly one to the count and the conf is saved at once;
            // example: count 2 becomes 3.
            triggerEventConf.setCount(triggerEventConf.getCount() + 1);
            database.updateCampaignEventConf(triggerEventConf);
        }
    }

    private void trigUnlessEventForLogIfNecessary(Log log, CampaignTriggerEvent campaignTriggerEvent, Location location) {
        if (campaignTriggerEvent != null && campaignTriggerEvent.isTriggeredByLog(log, location)) {
            // Only flags and saves the event; cancelling the campaign itself happens in
            // processCanceledCampaigns.
            campaignTriggerEvent.setUnlessEventTriggered(true);
            database.updateCampaignEvent(campaignTriggerEvent);
        }
    }

}

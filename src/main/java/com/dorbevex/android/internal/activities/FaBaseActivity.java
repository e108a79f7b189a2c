/*
 * Connects campaign activities to the SDK hub: onCreate runs componentInit, and the queue,
 * database and log manager that init stores are touched here only when it succeeded.
 */
package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.FAWebView;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.storage.Database;

/**
 * Base Activity class {@link android.app.Activity} for Activities that display campaigns.
 * <p>
 * Marks a campaign as being displayed while alive and lets the campaign queue proceed once destroyed.
 */
class FaBaseActivity extends Activity implements FaInternalComponent {

    /**
     * Result of componentInit; subclasses check it before using database or logManager.
     */
    protected boolean hubInitialized;
    private CampaignWorkerQueue mCampaignWorkerQueue;
    protected boolean mIsCreatedFromDatabase;
    protected Database database;
    protected LogManager logManager;

    @Override
    public void init(Hub hub) {
        this.mCampaignWorkerQueue = hub.getCampaignWorkerQueue();
        this.database = hub.getDatabase();
        this.logManager = hub.getLogManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so a subclass's onCreate already sees hubInitialized and the
        // fields set by init.
        hubInitialized = NorleNorInternal.componentInit(this);
        if (!hubInitialized) {
            Log.d(getClass().getName(), "NorleNor SDK not initialized...");
        } else {
            mCampaignWorkerQueue.isDisplayingCampaign.set(true);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because the queue reference is set only through init.
        if (hubInitialized) {
            // Cleared before shouldDisplayCampaign so the queue no longer counts this screen as
            // showing.
            mCampaignWorkerQueue.isDisplayingCampaign.set(false);
            mCampaignWorkerQueue.shouldDisplayCampaign();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the FAWebView request closes the campaign screen in every subclass.
        if (requestCode == FAWebView.REQUEST_CODE_RETURN) {
            finish();
        }
    }
}

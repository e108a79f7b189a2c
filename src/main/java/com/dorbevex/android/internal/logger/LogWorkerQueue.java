package com.dorbevex.android.internal.logger;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.norlenor.internal.OptInAnalyticsState;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.location.FaLocationManager;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.util.ArrayList;
import java.util.List;

/**
 * Worker HandlerThread for method called outside of main thread.
 */
public class LogWorkerQueue implements Handler.Callback
{

	/**
     * Bundle key for log.
     */
    static final String EXTRA_LOG = "Log";

    /**
     * Bundle key for session.
     */
    static final String EXTRA_SESSION = "Session";

    /**
     * Worker queue matching Action values.
     */
    final Handler mHandler;

    /**
     * Queue of campaigns to display.
     */
    private CampaignWorkerQueue mCampaignWorkerQueue;

    /**
     * Log manager used to create logs.
     */
    final LogManager mLogManager;

    /**
     * The database storage object to insert / update data.
     */
    final Database mDatabase;

    /**
     * Manager looking for campaigns triggered by logs.
     */
    private CampaignTriggerManager mCampaignTriggerManager;

    /**
     * OptIn Analytics state helper.
     */
    private OptInAnalyticsState mOptInAnalyticsState;


    /**
     * Actions.
     */
    enum Action
    {
        /**
         * Process Log.
         */
        PROCESS_LOG,
        /**
         * Add Session.
         */
        ADD_SESSION,
        /**
         * Close Sessions...
         */
        CLOSE_SESSIONS
    }

    private FaLocationManager mLocationManager;

    private GeofencingLocationRegister mGeofencingLocationRegister;

    private RequestWorkerQueue mRequestWorkerQueue;

    protected static final Ln logger = new Ln(LogWorkerQueue.class);

	{
        // The handler thread is started in an instance initializer, so each LogWorkerQueue owns
        // one thread that is never quit here; all messages and posted runnables run on it in
        // order.
        HandlerThread handlerThread = new HandlerThread(this.getClass().getCanonicalName() + "Thread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper(), this);
    }

    //region Constructor

    public LogWorkerQueue(FaLocationManager locationManager, Database database,
                          CampaignTriggerManager campaignTriggerManager,
                          CampaignWorkerQueue campaignWorkerQueue,
                          OptInAnalyticsState optInAnalyticsState, GeofencingLocationRegister geofencingLocationRegister,
                          LogManager logManager, RequestWorkerQueue requestWorkerQueue)
	{
        mLocationManager = locationManager;
        mDatabase = database;
        mCampaignTriggerManager = campaignTriggerManager;
        mCampaignWorkerQueue = campaignWorkerQueue;
        mOptInAnalyticsState = optInAnalyticsState;
        mGeofencingLocationRegister = geofencingLocationRegister;
        mLogManager = logManager;
        mRequestWorkerQueue = requestWorkerQueue;
    }
    //endregion

    //region Public methods

    /**
     * Process a log in background.
     *
     * @param log : the log to process
     */
    public void processLogInBackground(Log log)
    {
        // The action is sent as its ordinal, so reordering the Action enum changes the message
        // codes.
        Message message = Message.obtain(mHandler, Action.PROCESS_LOG.ordinal());
        Bundle bundle = new Bundle();
        // The log is passed as a Parcelable in a Bundle.
        bundle.putParcelable(LogWorkerQueue.EXTRA_LOG, log);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * Add a session in background.
     *
     * @param session : the session to add
     */
    public void addSessionInBackground(Session session)
    {
        Message message = Message.obtain(mHandler, Action.ADD_SESSION.ordinal());
        Bundle bundle = new Bundle();
        bundle.putParcelable(LogWorkerQueue.EXTRA_SESSION, session);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * Close all running sessions in background.
     * Check for already closed sessions...
     */
    public void closeSessionsInBackground() {
		Message message = Message.obtain(mHandler, Action.CLOSE_SESSIONS.ordinal());
		mHandler.sendMessage(message);
    }

    /**
     * Execute any Runnable with the instance queue handler thread.
     */
    public void postRunnableOnQueue(Runnable runnable) {
        mHandler.post(runnable);
    }
    //endregion

    //region Protected methods / Logs processing

    /**
     * Process a log when it is added.
     *
     * @param log : the log.
     */
    protected void processLog(Log log)
    {
        // A start-session log refreshes the app launch count before triggers are evaluated against
        // it.
        if (log.isStartSession()) {
            mCampaignTriggerManager.retrieveAppLaunchCount();
        }
        // Automatic logs only search for triggered campaigns when entering or exiting an area,
        // starting a session or receiving a campaign
        if (!log.isAutomatic() || log.isUserEnteredArea() || log.isUserExitedArea() ||
                log.isStartSession() || log.isDidReceiveTheCampaign()) {
            triggerOnLog(log);
        }

        // Logs without a session are not synchronized.
        if (log.getSessionLocalId() == -1L) {
            logger.w("No session, discarding log \"" + log.getName() + '\"');
            return;
        }

        mRequestWorkerQueue.notifyPendingActionAdded(false);
    }

    /**
     * Look for campaigns triggered by this log, and add them in the queue if found.
     *
     * @param log : log to check
     */
    protected void triggerOnLog(Log log)
    {
        logger.d("Looking for campaigns triggered by log " + log.getName() + "...");
        // The location is read synchronously, so this blocks the worker thread until it is
        // available.
        Location lastLocationFix = mLocationManager.getLastKnownLocationSynchronously();
        // Look for campaigns triggered by this log, and displays it if found.
        mCampaignTriggerManager.loadCampaigns();
        mCampaignTriggerManager.incrementEventCountForLog(log, lastLocationFix);
        List<Campaign> campaignsMatched = mCampaignTriggerManager.processTriggeredCampaigns(lastLocationFix, log, mLogManager);
        mCampaignTriggerManager.trigUnlessEventForLog(log, lastLocationFix);
        List<Campaign> campaignsCanceled = mCampaignTriggerManager.processCanceledCampaigns(mLogManager);
        // Campaigns both matched and cancelled by this log are not displayed; they are marked
        // viewed instead.
        List<Campaign> campaignsToViewedAndCanceled = new ArrayList<>(campaignsMatched);
        campaignsToViewedAndCanceled.retainAll(campaignsCanceled);
        campaignsMatched.removeAll(campaignsCanceled);

        logger.d("Log " + log.getName() + " triggered the following campaigns:\n" + campaignsMatched);
        mCampaignWorkerQueue.addCampaignsToDisplayQueue(campaignsMatched);

        for (Campaign campaign : campaignsToViewedAndCanceled) {
            // Every-time campaigns have their triggered flag reset so they can trigger again
            // later.
            if (campaign.isEveryTime()) {
                campaign.setTriggered(false);
            }
            // Geofences are removed only when marking as viewed succeeded.
            if (mDatabase.markCampaignAsViewed(campaign)) {
                mGeofencingLocationRegister.unregisterGeofences(campaign);
            }
        }
    }
    //endregion

    //region Callback methods

    /**
     * Handle the message according to its action type.
     *
     * @param message : the message to handle.
     * @return true.
     */
    @Override
    public boolean handleMessage(Message message)
    {
        int what = message.what;
        Bundle extras = message.getData();

        // Retrieve the log to process.
        if ( (Action.PROCESS_LOG.ordinal() == what) && (extras != null))
        {
            Log mainLog = extras.getParcelable(EXTRA_LOG);
            if (mainLog != null)
            {
                processLog(mainLog);
            }
            else
            {
                logger.e("Unable to retrieve the Log to process.");
            }
        }
        else if ((Action.ADD_SESSION.ordinal() == what) && (extras != null))
        {
            // Retrieve the session to add.
            Session session = extras.getParcelable(EXTRA_SESSION);
            if (session != null)
            {
                addSession(session);
            }
            else
            {
                logger.e("Unable to retrieve the Session to add.");
            }
        }
        else if (Action.CLOSE_SESSIONS.ordinal() == what)
        {
            closeSessions();
        }
        // Every message is reported handled, including unknown codes.
        return true;
    }
    //endregion

    //region Private methods / Sessions management

    /**
     * Add a session to the database when analytics are opted in.
     *
     * @param session the session to register.
     */
    private void addSession(Session session)
    {
		if (mOptInAnalyticsState.getOptInAnalytics())
		{
			mDatabase.insertSession(session);
		}
	}

    private void closeSessions()
    {
        logger.d("Closing all previous sessions");
        // Every session that is not yet closed is closed, not only the current one.
        for (Session session :  mDatabase.getSessions())
        {
            if (session != null)
            {
                if (!session.isClosed())
                {
                    logger.d("closing session : " + session);
                    closeSession(session.getLocalId());
                }
                else
                {
                    logger.d("session already closed, do nothing :" + session);
                }
            }
            else
            {
                logger.e("Null session");
            }
        }
    }

    /**
     * Close the session with the given id after updating its end date and logs.
     *
     * @param localSessionId the session local id to close
     */
    void closeSession(long localSessionId)
    {
        // Update session end date and generate end session log.
        updateEndDateAndUpdateLogs(localSessionId);

        // The end date and end log are written before the session is marked closed; a zero row
        // count is only logged.
        int updatedRows = mDatabase.markSessionClosed(localSessionId);
        if (updatedRows > 0)
        {
            return;
        }
        // failed to close session
        logger.e("Failed to close session " + localSessionId + " : " + updatedRows);
    }

    /**
     * Update the session end date and, if the session has no end session log yet, create, save and process one.
     *
     * @param localSessionId the session local id to close
     */
    private void updateEndDateAndUpdateLogs(long localSessionId) {
        Session session = mDatabase.getSession(localSessionId);
        if (session == null) {
            // NO session with sessionLocalId
            logger.e("update duration/end_date: no session with local id '" + localSessionId + '\'');
            return;
        }

        session.setLogs(mDatabase.getLogsForSession(localSessionId));

        // End session log
        if (!session.hasEndSessionLog()) {
            Log endSessionLog = mLogManager.createEndSessionLog(session, session.updateEndDate());
            mDatabase.save(endSessionLog);
            // The end log is processed directly because this already runs on the worker thread.
            processLog(endSessionLog);
        }
    }
    //endregion
}

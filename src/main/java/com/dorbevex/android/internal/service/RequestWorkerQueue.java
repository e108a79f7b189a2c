/*
 * Runs the SDK's network work on one background thread: public methods post Messages tagged with
 * an Action ordinal, and handleMessage handles them one at a time on that thread. Before any
 * action it re-authenticates once the stored authentication is four hours old. It also checks
 * Configuration.shouldRequest. A failed action queues a delayed EXECUTE_PENDING_ACTIONS run,
 * spaced ten seconds after the last pending run. That run retries campaign loading, session ids,
 * log batches, attributes, GDPR requests and the push token in turn. The retry flag, auth
 * timestamp and SharedPreferences keys are shared state, read and written mostly from the handler
 * thread.
 */
package com.dorbevex.android.internal.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.norlenor.internal.OptInHeapDumpState;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.GDPR;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.attribute.AttributeManager;
import com.dorbevex.android.internal.attribute.FAAttribute;
import com.dorbevex.android.internal.crash.HeapDumpManager;
import com.dorbevex.android.internal.fcm.TokenManager;
import com.dorbevex.android.internal.inbox.InboxManager;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.logger.Session;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.network.NetworkUtils;
import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.PrefsUtils;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements Handler.Callback, so every posted message reaches handleMessage on the worker thread
 * and no two actions overlap.
 */
public class RequestWorkerQueue implements Handler.Callback {

    /**
     * Execute pending requests every ten seconds
     */
    private static final int EXECUTE_PENDING_INTERVAL = 10000; // 10 sec
    /**
     * 4 × 60 × 60 × 1000 ms; a stored timestamp at least this old forces authenticateApp before
     * the next message is handled.
     */
    private static final int TIMEOUT_AUTH_REQUEST = 14400000; // 4 hours

    private static final Ln logger = new Ln(RequestWorkerQueue.class);

    /**
     * Preferences file holding the last pending-run time, the last authentication time and the
     * campaigns-requested flag.
     */
    private static final String PREFS_NAME = "dorbevex_pending";
    /**
     * Stamped at the start of each executePendingActions; enablePendingAlarm measures the next
     * retry delay from it.
     */
    private static final String PREFS_LAST_PENDING_EXECUTION_TIME = "com.dorbevex.prefs.PREFS_LAST_PENDING_EXECUTION_TIME";

    private static final String PREFS_TIMESTAMP_AUTH_REQUEST = "com.dorbevex.prefs.auth.timestamp";

    /**
     * Set true before campaigns are fetched and false after; a true value still present makes
     * loadPendingCampaigns fetch again on the next pending run.
     */
    private static final String PREFS_LOAD_CAMPAIGNS_REQUESTED = "com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUESTED";
    /**
     * Broadcast action sent at the end of each loadCampaigns run.
     */
    public static final String CAMPAIGN_REQUEST_FINISHED_ACTION = "com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUEST_FINISHED";
    private static final String EXTRA_PUSH_TOKEN = "com.dorbevex.internal.request.TOKEN_FCM";
    private static final String EXTRA_GDPR_DATA = "com.norlenor.gdpr.data.request";

    // Maximum number of log events that will be send on each request
    private static final int MAX_NB_OF_LOGS_TO_SEND_ON_EACH_REQUEST = 100;

    /**
     * Cap on the byte-size estimates that RequestManager returns; prepareForSending stops adding
     * logs once it would be exceeded, after the first log.
     */
    private static final int MAX_NB_OF_BYTES_TO_SEND_ON_EACH_REQUEST = 65000;

    private final Context mContext;
    private final Database mDatabase;
    private final CampaignWorkerQueue mCampaignWorkerQueue;
    private final UrlManager mUrlManager;

    private final SharedPreferences prefs;
    private final AttributeManager mAttributeManager;

    /**
     * Each constant's ordinal is the Message.what code; posting and dispatch both call ordinal(),
     * so they stay in step.
     */
    enum Action {
        PENDING_ADDED,
        EXECUTE_PENDING_ACTIONS,
        LOAD_CAMPAIGNS,
        REGISTER_PUSH_TOKEN,
        HEAP_DUMP,
        INIT_SDK,
        RETRIEVE_DATAWALLET_POLICY,
        REQUEST_GDPR_DATA,
        INIT_INAPP_TEMPLATE_MANAGER
    }

    private final Handler mHandler;
    private final RequestManager mRequestManager;
    private final InboxManager mInboxManager;
    private final TokenManager mTokenManager;

    private final OptInHeapDumpState mOptInHeapDumpState;
    private final HeapDumpManager mHeapDumpManager;
    private final GeofencingLocationRegister mGeofencingLocationRegister;

    /**
     * True while enablePendingAlarm has a retry queued, so repeated failures do not stack several
     * retries. Cleared when an EXECUTE_PENDING_ACTIONS message is handled or executePendingActions
     * runs.
     */
    private boolean alarmSet;

    /**
     * Milliseconds of the last successful authentication, restored from preferences; 0 when none
     * was stored, which makes the first message authenticate.
     */
    private Long timeStampAuthentication;
    /**
     * Optional and set after construction; while null, received-campaign events are not logged.
     */
    private LogManager mLogManager;

    public RequestWorkerQueue(Context context,
                              Database database,
                              CampaignWorkerQueue campaignWorkerQueue,
                              UrlManager urlManager,
                              TokenManager tokenManager,
                              RequestManager requestManager,
                              InboxManager inboxManager,
                              AttributeManager attributeManager,
                              OptInHeapDumpState optInHeapDumpState,
                              HeapDumpManager heapDumpManager,
                              GeofencingLocationRegister geofencingLocationRegister) {

        // The thread is started here and the handler bound to its looper, so all queued actions
        // run serially off the caller's thread.
        HandlerThread thread = new HandlerThread(getClass().getCanonicalName() + "Thread");
        thread.start();
        mHandler = new Handler(thread.getLooper(), this);

        mContext = context;
        mDatabase = database;
        mCampaignWorkerQueue = campaignWorkerQueue;
        mUrlManager = urlManager;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        mTokenManager = tokenManager;
        mRequestManager = requestManager;
        mInboxManager = inboxManager;
        this.mAttributeManager = attributeManager;
        this.mOptInHeapDumpState = optInHeapDumpState;
        this.mHeapDumpManager = heapDumpManager;
        this.mGeofencingLocationRegister = geofencingLocationRegister;

        timeStampAuthentication = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(PREFS_TIMESTAMP_AUTH_REQUEST, 0L);

        // Hands this queue to the attribute manager.
        this.mAttributeManager.setRequestWorkerQueue(this);

    }

    public void setLogManager(LogManager logManager) {
        this.mLogManager = logManager;
    }

    public void init() {
        // INIT_SDK reaches the final else of the dispatch chain with result true and then runs
        // executePendingActions; the 3000 ms delay postpones that first run.
        mHandler.sendEmptyMessageDelayed(Action.INIT_SDK.ordinal(), 3000);
    }

    /**
     * startNow true runs the pending work at once; false only schedules a retry run. The flag
     * travels boxed in message.obj.
     */
    public void notifyPendingActionAdded(boolean startNow) {
        Message message = Message.obtain(mHandler, Action.PENDING_ADDED.ordinal());
        message.obj = startNow;
        mHandler.sendMessage(message);
    }

    public void executePendingActionsInBackground() {
        // Removing first collapses any queued or delayed run into one immediate run.
        mHandler.removeMessages(Action.EXECUTE_PENDING_ACTIONS.ordinal());
        mHandler.sendEmptyMessage(Action.EXECUTE_PENDING_ACTIONS.ordinal());
    }

    /**
     * canUpdateUI is handed to loadCampaigns, which notifies the campaign queue only when it is
     * true.
     */
    public void loadCampaignsInBackground(boolean canUpdateUI) {
        Message message = Message.obtain(mHandler, Action.LOAD_CAMPAIGNS.ordinal());
        message.obj = canUpdateUI;
        mHandler.sendMessage(message);
    }

    public void retrieveDataWalletPolicyInBackground() {
        mHandler.sendEmptyMessage(Action.RETRIEVE_DATAWALLET_POLICY.ordinal());
    }

    /**
     * The GDPR object travels as a Parcelable in the message bundle.
     */
    public void requestGDPRDataInBackground(GDPR data) {
        Message message = Message.obtain(mHandler, Action.REQUEST_GDPR_DATA.ordinal());
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_GDPR_DATA, data);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    public void registerPushTokenInBackground(String value) {
        Message message = Message.obtain(mHandler, Action.REGISTER_PUSH_TOKEN.ordinal());
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PUSH_TOKEN, value);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    public void uploadHeapDumpIfNeededInBackground() {
        mHandler.sendEmptyMessage(Action.HEAP_DUMP.ordinal());
    }

    public void initInAppTemplateManager() {
        mHandler.sendEmptyMessage(Action.INIT_INAPP_TEMPLATE_MANAGER.ordinal());
    }

    /**
     * Always returns true, so the handler treats every message as consumed.
     */
    @Override
    public boolean handleMessage(Message msg) {

        // Messages are consumed, not retried, when auth fails or requests are disabled. A consumed
        // pending run clears its flag as the run would, so a later failure can schedule another.
        if (Action.EXECUTE_PENDING_ACTIONS.ordinal() == msg.what) {
            alarmSet = false;
        }
        // Authentication is checked before every action, INIT_SDK included; if it fails, the
        // message is dropped and no retry is scheduled.
        if(!isAuthorizationRefreshed()) {
            return true;
        }

        if(!Configuration.shouldRequest()) {
            return true;
        }

        final int action = msg.what;
        Bundle bundle = msg.getData();
        boolean result = false;
        // Counts as success even when heap-dump upload is not opted in, so it never triggers a
        // retry.
        if (Action.HEAP_DUMP.ordinal() == action) {
            if(mOptInHeapDumpState.getOptInHeapDump()) {
                mHeapDumpManager.uploadHeapDumpIfNeeded();
            }
            result = true;
        } else if (Action.PENDING_ADDED.ordinal() == action) {
            pendingAdded((Boolean) msg.obj);
            result = true;
        } else if (Action.EXECUTE_PENDING_ACTIONS.ordinal() == action) {
            executePendingActions();
            result = true;
        } else if (Action.LOAD_CAMPAIGNS.ordinal() == action) {
            result = loadCampaigns((Boolean) msg.obj);
        } else if (Action.INIT_INAPP_TEMPLATE_MANAGER.ordinal() == action) {
            InAppTemplateManager.init(mContext);
            result = true;
        } else if (Action.RETRIEVE_DATAWALLET_POLICY.ordinal() == action) {
            mRequestManager.retrieveDataWalletPolicy(mDatabase);
            result = true;
        } else if (Action.REQUEST_GDPR_DATA.ordinal() == action) {

            GDPR gdpr;
            // The parcelable is assigned inside the condition; a missing bundle or missing request
            // counts as success.
            if(bundle != null &&
                    (gdpr= bundle.getParcelable(EXTRA_GDPR_DATA)) != null) {
                // Stored before sending; sendGDPRRequest deletes it only on success, so a failed
                // request stays in the database for pendingGDPRrequest to resend.
                mDatabase.insertGDPRrequest(gdpr);
                result = sendGDPRRequest(gdpr);
            } else {
                result = true;
            }
        }
        else if (Action.REGISTER_PUSH_TOKEN.ordinal() == action) {
            if(bundle != null) {
                result = sendTokenToServer(bundle.getString(EXTRA_PUSH_TOKEN));
            } else {
                result = true;
            }
        } else {
            result = true;
        }

        // Any false result schedules one retry of the whole pending set instead of re-posting this
        // message.
        if (!result) {
            enablePendingAlarm();
        }

        if (Action.INIT_SDK.ordinal() == action) {
            executePendingActions();
        }

        if (result) {
            // Only successful actions record the current time through
            // Configuration.saveLastTimeDelay.
            Configuration.saveLastTimeDelay(TimeUtils.getCurrentTimeMillis());
        }

        return true;
    }


    /**
     * Without connectivity nothing is run or scheduled; the stored work waits for the next
     * trigger.
     */
    private void pendingAdded(boolean startNow) {
        if (!isConnectivityAvailable()) {
            return;
        }

        if (startNow) {
            // Queued retries are dropped because the work runs now.
            cancelExecutePendingActionsAlarm();
            executePendingActions();
        } else {
            enablePendingAlarm();
        }
    }

    /**
     * Runs every stored retry step. It first clears alarmSet and stamps the run time, so a failure
     * here schedules the next run about ten seconds later. Example: stamp T, failure at T+2000,
     * delay = T+10000−(T+2000) = 8000 ms.
     */
    private void executePendingActions() {

        logger.d("executePendingActions()");

        alarmSet = false;
        PrefsUtils.commitOrApply(prefs.edit().putLong(PREFS_LAST_PENDING_EXECUTION_TIME, TimeUtils.getCurrentTimeMillis()));

        if (!isConnectivityAvailable()) {
            // Returns without scheduling a retry; the stamp above was still written.
            logger.d("Cannot execute pending actions, no connectivity");
            return;
        }

        boolean result = true;
        // The non-short-circuit &= calls each step even after an earlier step failed; any single
        // false schedules the retry.
        result &= loadPendingCampaigns();
        result &= loadSessionIds();
        result &= sendSomePendingLogs();
        result &= uploadAttribute();
        result &= pendingGDPRrequest();
        result &= sendTokenToServerEventually();

        if (!result) {
            enablePendingAlarm();
        }
    }

    /**
     * With FCM registration disabled it reports success, so no retry is scheduled.
     */
    private boolean sendTokenToServer(String newToken) {

        if (!Configuration.isFcmRegistrationEnabled()) {
            return true;
        }
        return mTokenManager.sendTokenRequest(newToken);
    }

    /**
     * Sends only when TokenManager reports a request is needed. The null argument leaves the token
     * choice to TokenManager.
     */
    private boolean sendTokenToServerEventually() {

        if (!Configuration.isFcmRegistrationEnabled()) {
            return true;
        }

        boolean shouldSendToken = mTokenManager.isTokenRequestNeeded();
        if (shouldSendToken) {
            return mTokenManager.sendTokenRequest(null);
        }

        return true;
    }

    /**
     * The stored copy is deleted only after the server call succeeds.
     */
    private boolean sendGDPRRequest(GDPR request) {
        boolean ret = mRequestManager.GDPRData(request);
        if(ret) {
            mDatabase.deleteGDPRrequest(request);
        }
        return ret;
    }

    /**
     * Tries every stored request even after one fails, and returns false if any failed.
     */
    private boolean pendingGDPRrequest() {
        List<GDPR> requests = mDatabase.getGDPRrequest();
        boolean ret = true;
        if(requests.size() > 0) {
            for (GDPR request : requests) {
               if(!sendGDPRRequest(request)) {
                   ret = false;
               }
            }
        }
        return ret;
    }

    /**
     * The SDK protocol is refreshed before the auth call. The timestamp is saved only on success,
     * so a failed auth is retried on the next message.
     */
    private boolean authenticateApp() {
        mUrlManager.refreshSdkProtocol();

        boolean ret = mRequestManager.callAuth();
        if(ret) {
            setTimeStampAuthentication(TimeUtils.getCurrentTimeMillis());
        }
        return ret;
    }

    private void savePreferences() {
        // apply() writes asynchronously; the field holds the value in the meantime.
        mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(PREFS_TIMESTAMP_AUTH_REQUEST, timeStampAuthentication).apply();
    }

    private void setTimeStampAuthentication(Long ts) {
        timeStampAuthentication = ts;
        savePreferences();
    }

    /**
     * Example: timestamp 0 gives now − 0 ≥ 14400000, so the first call authenticates; after
     * success, calls within four hours return true without a request.
     */
    private boolean isAuthorizationRefreshed() {

        Long now = TimeUtils.getCurrentTimeMillis();
        final boolean needsToAuthenticate =
                (now - timeStampAuthentication) >= TIMEOUT_AUTH_REQUEST;
        if (needsToAuthenticate) {
            return authenticateApp();
        }

        return true;
    }

    /**
     * Asks for an id per session that lacks one. Each success is stored at once; a failure marks
     * the result false but the loop goes on.
     */
    private boolean loadSessionIds() {

        boolean result = true;
        for (Session session : mDatabase.getSessionsWithoutSessionId()) {
            if (getNewSessionId(session)) {
                mDatabase.setSessionId(session);
            }   else {
                result = false;
            }
        }
        return result;
    }

    private boolean getNewSessionId(Session session) {
        return mRequestManager.getSessionId(session);
    }

    /**
     * Uses canUpdateUI false because this path runs from pending work, not from a caller wanting a
     * UI refresh.
     */
    private boolean loadPendingCampaigns() {

        if (prefs.getBoolean(PREFS_LOAD_CAMPAIGNS_REQUESTED, false)) {
            return loadCampaigns(false);
        } else {
            return true;
        }
    }

    /**
     * Returns true in every path, so campaign loading never schedules the retry alarm itself. The
     * server list replaces the stored set: with an empty server result, nothing is removed from
     * oldCampaigns and every stored campaign is deleted.
     */
    private boolean loadCampaigns(boolean canUpdateUI) {

        if(!Configuration.isCampaignEnabled()) {
            return true;
        }

        PrefsUtils.commitOrApply(prefs.edit().putBoolean(PREFS_LOAD_CAMPAIGNS_REQUESTED, true));

        List<Campaign> campaignResults = getCampaigns();
        PrefsUtils.commitOrApply(prefs.edit().putBoolean(PREFS_LOAD_CAMPAIGNS_REQUESTED, false));

        if(campaignResults.isEmpty()) {
            logger.d("No remote campaigns ongoing.");
        }

        // Removing the identifiers returned by the server leaves only campaigns that are no longer
        // served, and those are deleted.
        Map<String, Campaign> oldCampaigns = mDatabase.getAllCampaigns();

        if (!oldCampaigns.isEmpty()) {
            for (Campaign campaign : campaignResults) {
                oldCampaigns.remove(campaign.getIdentifier());
            }
        }

        for (Campaign campaign : oldCampaigns.values()) {
            campaign.delete(mDatabase);
        }

        for(Campaign campaign : campaignResults) {
            try {
                // A negative id and a constraint violation are both treated as an existing
                // campaign and only logged.
                long campaignId = mDatabase.insertCampaign(campaign, mInboxManager);
                if (campaignId >= 0) {
                    // A campaign is reported as received only once its in-app template is ready;
                    // downloadInAppTemplateFile reports the rest after downloading.
                    if(mLogManager != null &&
                            InAppTemplateManager.isReadyForDisplay(campaign)) {
                        mLogManager.logDidReceiveTheCampaign(campaign);
                    }
                }
                else {
                    logger.d("Campaign already exists in db : " + campaign.getIdentifier());
                }
            }
            catch (SQLiteConstraintException e) {
               logger.d("Campaign already exists in db : " + campaign.getIdentifier());
            }
        }

        downloadInAppTemplateFile();

        if (canUpdateUI) {
            logger.d("notify campaigns updated");
            mCampaignWorkerQueue.notifyCampaignsUpdated();
        }

        // Geofence registration and the finished broadcast run after each load, whether or not
        // anything changed.
        mGeofencingLocationRegister.register();

        notifyInAppRequestFinished();
        return true;
    }

    /**
     * Gathers stored template campaigns whose template is not ready and requests them in one call.
     * It then checks each again and logs the ones that became ready.
     */
    private void downloadInAppTemplateFile() {
        List<InAppTemplateCampaign> templateInApp = mDatabase.loadInAppTemplateCampaigns();

        logger.d("Loaded " + templateInApp.size() + " InApp template campaigns");

        List<InAppTemplateCampaign> templateCampaignsToDownload = new ArrayList<>();
        for(InAppTemplateCampaign campaign : templateInApp) {
            if(!InAppTemplateManager.isReadyForDisplay(campaign)) {
                templateCampaignsToDownload.add(campaign);
            }
        }

        if(!templateCampaignsToDownload.isEmpty()) {
            mRequestManager.getInAppTemplate(templateCampaignsToDownload);
            if(mLogManager != null) {
                for (InAppTemplateCampaign campaign : templateCampaignsToDownload) {
                    if (InAppTemplateManager.isReadyForDisplay(campaign)) {
                        mLogManager.logDidReceiveTheCampaign(campaign);
                    }
                }
            }
        }
    }

    private List<Campaign> getCampaigns() {
        return mRequestManager.getCampaigns();
    }

    /**
     * Sends one batch built by prepareForSending. On success the included logs are marked sent and
     * finished sessions purged. A false return means logs were left over or the send failed;
     * either way it schedules another run for the next batch.
     */
    private boolean sendSomePendingLogs() {
        List<Session> sessions = mDatabase.getSessions();
        List<Session> sessionsToSend = new ArrayList<>();

        boolean needAnotherSendLog = prepareForSending(sessions, sessionsToSend);

        boolean result = mRequestManager.sendLogsToServer(sessionsToSend);
        if(!result) {
            return false;
        }

        for (Session session : sessionsToSend) {
            for (Log log : session.getNotSentLogs()) {
                mDatabase.markLogSent(log);
            }
        }

        deleteAllSentAndClosedSessions();

        return needAnotherSendLog;
    }

    /**
     * Below 449 stored attributes, one upload is made and the whole table is cleared on success.
     * From 449 up, it uploads, deletes the uploaded list and re-reads until none remain; any
     * failed upload returns false. Example: 448 takes the single path, 449 the loop.
     */
    private boolean uploadAttribute() {

        List<FAAttribute> attributes = mDatabase.getAttributes();

        if( attributes != null &&
            attributes.size()!= 0) {

            if(attributes.size() < 449) {
                boolean ret = mRequestManager.upload(attributes, mAttributeManager.getSor());
                if (ret) {
                    mDatabase.clearAttributes();
                }
                return ret;
            }
            else {

                // Upload and delete until no attributes remain
                while(!attributes.isEmpty()) {
                    if(!mRequestManager.upload(attributes, mAttributeManager.getSor())) {
                        return false;
                    }
                    mDatabase.deleteAttributes(attributes);
                    attributes = mDatabase.getAttributes();
                }

                return mDatabase.getAttributes().isEmpty();
            }

        } else {
            logger.d("No attributes to upload, skipping");
            return true;
        }
    }

    /**
     * Fills sessionsToSend within 100 logs and the byte cap in total across sessions. Returns
     * false when any log had to be left out.
     */
    private boolean prepareForSending(List<Session> fetchedSessions,
                                      List<Session> sessionsToSend) {
        boolean result = true;
        int nbOfLogsToSend = MAX_NB_OF_LOGS_TO_SEND_ON_EACH_REQUEST;

        boolean addedOne = false;

        for (Session session : fetchedSessions) {

            // Estimated once per session from the sessions already chosen; the current session's
            // size is re-measured for each log below.
            int approximateByteSize = mRequestManager.getSessionsByteSize(sessionsToSend);

            // One extra log is fetched to detect leftovers. Example: with 100 allowed, 101
            // returned means the last is dropped and more remain. Once the count reaches 0, later
            // sessions fetch one log only to mark the result false.
            List<Log> notSentLogs = mDatabase.getNotSentLogsForSession(session.getLocalId(), nbOfLogsToSend + 1);
            if (notSentLogs.size() > nbOfLogsToSend) {
                notSentLogs.remove(notSentLogs.size() - 1);
                result = false;
            }
            List<Log> logsToSend = new ArrayList<>();
            session.setLogs(logsToSend);
            boolean reachEndOfRequestSize = false;

            for (Log log : notSentLogs) {

                int sessionByteSize = mRequestManager.getSessionByteSize(session);

                // At least one log is always added, even if it exceeds the limits
                if ((nbOfLogsToSend <= 0 || approximateByteSize + sessionByteSize > MAX_NB_OF_BYTES_TO_SEND_ON_EACH_REQUEST)
                        && addedOne) {
                    result = false;
                    reachEndOfRequestSize = true;
                    break;
                }
                logsToSend.add(log);
                nbOfLogsToSend--;
                addedOne = true;
            }
            if (!logsToSend.isEmpty()) {
                sessionsToSend.add(session);
            }

            // After a limit is hit, no further sessions are examined.
            if(reachEndOfRequestSize) {
                break;
            }
        }

        logger.d("Found sessions to send : " + sessionsToSend);
        return result;
    }

    /**
     * Deletes closed sessions that have at least one log and no unsent ones; closed sessions with
     * no logs are kept.
     */
    private void deleteAllSentAndClosedSessions() {
        List<Session> closedSessions = mDatabase.getSessions();
        for (Session session : closedSessions) {
            if (session.isClosed()) {
                List<Log> logs = mDatabase.getLogsForSession(session.getLocalId());
                session.setLogs(logs);
                if (session.getNotSentLogs().size() == 0 && session.getLogs().size() > 0) {
                    mDatabase.deleteSessionAndLogs(session);
                    logger.d("Deleted session and logs : " + session);
                }
            }
        }
    }

    private boolean isConnectivityAvailable() {
       return NetworkUtils.isActiveNetworkAvailable(mContext);
    }

    /**
     * Does nothing while a retry is already queued. With no stored run time the delay is 0.
     * Otherwise the run is placed ten seconds after the last one; setExecutePendingActionsAlarm
     * raises negative delays to 0.
     */
    private void enablePendingAlarm() {

        if (alarmSet) {
            return;
        }
        alarmSet = true;
        int delay;
        long lastExecutionTime = prefs.getLong(PREFS_LAST_PENDING_EXECUTION_TIME, 0);
        if (lastExecutionTime == 0) {
            delay = 0;
        } else {
            delay = (int) (lastExecutionTime + EXECUTE_PENDING_INTERVAL - TimeUtils.getCurrentTimeMillis());
        }

        setExecutePendingActionsAlarm(delay);
    }

    private void setExecutePendingActionsAlarm(int delay) {
        if (delay < 0){
            delay = 0;
        }

        logger.d("Set an 'execute pending actions' alarm with a delay of " + delay + "ms");

        mHandler.sendEmptyMessageDelayed(Action.EXECUTE_PENDING_ACTIONS.ordinal(), delay);
    }

    /**
     * Removes every queued EXECUTE_PENDING_ACTIONS message, delayed ones included; alarmSet is
     * left unchanged.
     */
    public void cancelExecutePendingActionsAlarm() {
        logger.d("Cancel any 'execute pending actions' alarm");

        mHandler.removeMessages(Action.EXECUTE_PENDING_ACTIONS.ordinal());
    }

    /**
     * The broadcast carries only the action and no extras.
     */
    private void notifyInAppRequestFinished() {
        Intent intent = new Intent(CAMPAIGN_REQUEST_FINISHED_ACTION);
        mContext.sendBroadcast(intent);
        logger.d("notifyInAppRequestFinished");
    }

}

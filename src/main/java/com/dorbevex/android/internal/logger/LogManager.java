package com.dorbevex.android.internal.logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.norlenor.internal.OptInAnalyticsState;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.location.FaLocationManager;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Logging operations.
 */
public class LogManager
{
	//region Private/Protected Members

	/**
     * Map key for the campaign identifier.
     */
    private final static String KEY_CAMPAIGN_IDENTIFIER = "campaign_identifier";

    /**
     * Map key for the alert identifier.
     */
    private static final String KEY_ALERT_IDENTIFIER = "alertIdentifier";

    /**
     * Map key for the campaign id.
     */
    private static final String KEY_CAMPAIGN_ID = "campaignId";

    /**
     * Map key for the error type.
     */
    private static final String KEY_TYPE = "type";

    private static final String PREFERENCES = "com.norlenor.internal.logger.LogManager.preferences";

    private Long passedInBackgroundAtMillis = null;
    private Long passedInBackgroundLocalSessionId = null;
    final FaLocationManager mFaLocationManager;

    /**
     * The application context.
     */
    private final Context context;

    /**
     * The database storage object to insert / update data.
     */
    private final Database database;

    private final OptInAnalyticsState optInAnalyticsState;


    /**
     * Current session.
     */
    Session session = null;

    /**
     * On foreground property.
     */
    private boolean foreground;

    /**
     * Maximum time in background, in seconds, before the session is closed.
     */
    protected final int maxBackgroundTimeWithinSession;

    private PendingIntent closeSessionPendingIntent;

    /**
     * Logger worker queue for background tasks.
     */
    protected LogWorkerQueue mLogWorkerQueue;

    /**
     * Worker queue for trigged calls.
     */
    protected RequestWorkerQueue mRequestWorkerQueue;

    /**
     * User id (can be null, set or updated to change the current log's user id).
     */
    private String mUserId;

    private final Ln logger = new Ln(getClass());

    //endregion

    //region Constructor

    /**
     * Constructor. Create a LogManager.
     *
     * @param context    the application context.
     * @param database   the database storage system.
     * @param sessionDuration session duration
     */
    public LogManager(Context context, Database database,
                      OptInAnalyticsState optInAnalyticsState,
                      int sessionDuration, FaLocationManager faLocationManager,
                      CampaignTriggerManager campaignTriggerManager,
                      CampaignWorkerQueue campaignWorkerQueue,
                      GeofencingLocationRegister geofencingLocationRegister,
                      RequestWorkerQueue requestWorkerQueue)
	{
        this.context = context;
        this.database = database;
        this.optInAnalyticsState = optInAnalyticsState;

        mUserId = Configuration.getUserId();

        maxBackgroundTimeWithinSession = sessionDuration;
        mFaLocationManager = faLocationManager;

        mLogWorkerQueue = new LogWorkerQueue(faLocationManager, database, campaignTriggerManager,
                campaignWorkerQueue, optInAnalyticsState, geofencingLocationRegister, this,
                requestWorkerQueue);
        mRequestWorkerQueue = requestWorkerQueue;
        mRequestWorkerQueue.setLogManager(this);
    }

    public void restorePreviousSession()
    {
        loadState();
        // Both values must be present to resume: a background timestamp without a session id (or
        // the reverse) means there is nothing to match, so the current session is left as is.
        if ((passedInBackgroundLocalSessionId != null) && (passedInBackgroundAtMillis != null)) {
            // Look for a possible session matching passedInBackgroundLocalSessionId
            session = database.getSession(passedInBackgroundLocalSessionId);

            // Check if the previous background is less than maxBackgroundTimeWithinSession
            long elapsedTimeSeconds = (TimeUtils.getCurrentTimeMillis() - passedInBackgroundAtMillis) / 1000;
            // The comparison is in whole seconds because the elapsed time is divided by 1000 with
            // integer division; e.g. 1799999 ms past a 1800 s limit gives 1799 and keeps the
            // session.
            if (elapsedTimeSeconds > maxBackgroundTimeWithinSession) {
                // closeSession clears the session looked up just above, so the next getSession
                // call starts a fresh one.
                closeSession();
            }
        }

        // reset values
        passedInBackgroundLocalSessionId = null;
        // The stored background state is consumed on every restore, matched or not, so a later
        // launch cannot resume the same session twice.
        passedInBackgroundAtMillis = null;
        saveState();
        logger.d("Session loaded " + (session != null ? session.toString() : null));
    }

    private void loadState()
    {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        passedInBackgroundAtMillis = preferences.getLong("passedInBackgroundAtMillis", 0);
        // A stored 0 is read back as "not set", which matches saveState removing the key for null;
        // a real value of 0 is therefore indistinguishable from absence.
        if (passedInBackgroundAtMillis == 0) passedInBackgroundAtMillis = null;
        passedInBackgroundLocalSessionId = preferences.getLong("passedInBackgroundLocalSessionId", 0);
        if (passedInBackgroundLocalSessionId == 0) passedInBackgroundLocalSessionId = null;
    }

    private void saveState()
    {
        // apply() writes asynchronously; the in-memory fields are the ones read during this run,
        // the preferences only matter after a restart.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        if (passedInBackgroundAtMillis == null) editor.remove("passedInBackgroundAtMillis");
        else editor.putLong("passedInBackgroundAtMillis", passedInBackgroundAtMillis);
        if (passedInBackgroundLocalSessionId == null) editor.remove("passedInBackgroundLocalSessionId");
        else editor.putLong("passedInBackgroundLocalSessionId", passedInBackgroundLocalSessionId);
        editor.apply();
    }

    /**
     * Get the current session.
     *
     * @return the current session.
     */
    public synchronized Session getSession()
    {
        // Sessions are created lazily: any log call made without a current session starts one,
        // including its start-session log and campaign reload.
        if (session == null) {
            startNewSession();
        }
        return session;
    }

    /**
     * Accessor to the foreground property.
     *
     * @return true if we are in foreground
     */
    public synchronized boolean isForeground()
    {
        return foreground;
    }
    //endregion

    //region Package protected methods

    /**
     * Validate the given log and store it for later sending.
     *
     * @param log the log to validate and store.
     * @return false if the log is invalid or could not be stored, true otherwise.
     */
    boolean validateAndSave(Log log)
	{
		boolean isLogValid = log.isValid();
		if (isLogValid)
		{
            // Don't save any log as the user has chosen to disable NorleNor Framework for all contexts
            if (!optInAnalyticsState.getOptInAnalytics() && !log.isUserOptedOut()) {
                logger.d("User is opt-out analytics, the following log will not be sent to server :\n" + log.toString());
            } else {
                isLogValid = database.save(log);
            }
			if (isLogValid)
			{
				// Background processing only runs for logs that passed validation and, when saving
				// was attempted, were stored.
				mLogWorkerQueue.processLogInBackground(log);
			}
		}
		return isLogValid;
	}

	private boolean log(Date date, Log.Type type, String name)
	{
		return validateAndSave(Log.create(getSession(), type, date, name, getUserId()));
	}

	private boolean log(Log.Type type, String name, JSONObject data)
	{
		return validateAndSave(Log.create(getSession(), type, new Date(), name, data, getUserId()));
	}

	private boolean log(Log.Type type, String name, Map<String, String> items)
	{
		return validateAndSave(Log.create(getSession(), type, new Date(), name, items, getUserId()));
	}

	private boolean log(Log.Type type, String name, String campaignIdentifier)
	{
		return validateAndSave(Log.create(getSession(), type, new Date(), name, campaignIdentifier, getUserId()));
	}

	private boolean log(Log.Type type, String name)
	{
		return log(new Date(), type, name);
	}
    //endregion

    //region Package protected methods / Location
    public boolean logLocation(Location location)
	{
		// A null location is reported as not saved rather than raising.
		return location != null && logLocation(location.getLatitude(), location.getLongitude());
	}

	public boolean logLocation(double latitude, double longitude)
	{
		String name = String.valueOf(latitude) + "," + String.valueOf(longitude);

		Location newLocation = mFaLocationManager.createLocation(latitude, longitude);
		boolean locationSaved = false;

        // The location is logged and saved only if the location manager accepts it; otherwise
        // nothing is written and false is returned.
        if (mFaLocationManager.isLocationValidFromNorleNorConditions(newLocation))
        {
			if (log(Log.Type.AUTOMATIC, Log.Name.LOCATION, name))
			{
				// The location is only saved once its log has been stored
				locationSaved = mFaLocationManager.saveLocation(newLocation);
			}
        }
		return locationSaved;
	}
	//endregion

	//region Package protected methods / Sessions management

	/**
	 * Force a new session to start.
	 */
	public void forceNewSession()
	{
		closeSession();

        logger.d("Starting a new session");
		startNewSession();
	}

    /**
     * Start a new session.
     */
    public void startNewSessionWithOptIn() {
        startNewSession();
	}

    /**
	 * Start a new session : new session object, add it to the worker queue, log the start session event.
	 */
	private void startNewSession()
	{
        // The new session is built with the same background limit used for the end-session alarm.
        final Session newSession = new Session(maxBackgroundTimeWithinSession);
        // Without analytics opt-in the session is never queued for insertion, yet it still becomes
        // current and its start log is still created.
        if (optInAnalyticsState.getOptInAnalytics()) {
            logger.d("New current session : " + newSession);
            mLogWorkerQueue.addSessionInBackground(newSession);
        }
        mRequestWorkerQueue.notifyPendingActionAdded(true);
        mRequestWorkerQueue.loadCampaignsInBackground(true);
        // The session must be current before the start log is written, because log() calls
        // getSession(), which would otherwise start another session recursively.
        session = newSession;

        log(newSession.getStartDate(), Log.Type.SYSTEM, Log.Name.START_SESSION);

        // The location callback runs later, so its location log may land after other logs of this
        // session.
        mFaLocationManager.getLastKnownLocationAsynchronously(new OnSuccessListener<Location>()
        {
            @Override
            public void onSuccess(Location lastLocation)
            {
                // Got last known location. In some rare situations this can be null.
                if (lastLocation != null) {
                    logLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
        });
	}

    /**
     * Close sessions when user opts out
     */
    public void closeSessionsWithOptOut() {
        // The opt-out log is written before closing so it still belongs to the session being
        // closed.
        log(new Date(), Log.Type.SYSTEM, Log.Name.USER_OPTED_OUT);
        closeSession();
    }

	/**
	 * Close the current session if any.
	 */
	public synchronized void closeSession()
	{
        logger.d("closing session");
        // Cancelling the alarm first keeps a pending alarm from closing a session that starts
        // after this one.
        cancelEndSessionAlarm();
		// Closing is queued on the worker thread; the field is cleared right away, so the next
		// getSession starts a new session even while the old one is still being closed.
		mLogWorkerQueue.closeSessionsInBackground();
        session = null;
    }

    public void setSessionForeground(boolean isForeground)
	{
		// If foreground has not changed, return
		if (foreground == isForeground)
		{
			return;
		}

        foreground = isForeground;
        if (isForeground) {
            Configuration.updateNotificationSettingsAuthorization();
            // Forget the background state and cancel the end session alarm,
            // a new session is started if necessary (via getSession)
            passedInBackgroundLocalSessionId = null;
            passedInBackgroundAtMillis = null;
            saveState();
            cancelEndSessionAlarm();

            // A session surviving the background period only reloads campaigns; a missing one
            // counts as a new app launch and is created lazily by the foreground log below.
            if (session != null) {
                mRequestWorkerQueue.loadCampaignsInBackground(true);
            } else {
                Configuration.incrementAppLaunchCount();
            }
            log(Log.Type.AUTOMATIC, Log.Name.ENTER_FOREGROUND);
        }
        // When pass in background
        else {
            // When passing in background, set an alarm after maxBackgroundTimeWithinSession
            // which closes the current session
            log(Log.Type.AUTOMATIC, Log.Name.ENTER_BACKGROUND);
            passedInBackgroundAtMillis = TimeUtils.getCurrentTimeMillis();
            // With no session only the timestamp is stored, and restorePreviousSession then skips
            // resuming.
            passedInBackgroundLocalSessionId = (session != null) ? session.getLocalId() : null;
            saveState();
            setEndSessionAlarm(maxBackgroundTimeWithinSession);
        }
    }

    /**
     * Start a new session if no session was started
     */
    public void startSessionIfNecessary() {
        // Only acts while in the background; in the foreground sessions are handled by
        // setSessionForeground and getSession.
        if (foreground) {
            return;
        }

        if (session == null) {
            forceNewSession();
            // The alarm closes this background-started session after the usual limit unless the
            // app comes to the foreground first.
            setEndSessionAlarm(maxBackgroundTimeWithinSession);
        }
	}
	//endregion

	//region Package protected methods / User ID management

	/**
	 * Get the user id.
	 */
	public synchronized String getUserId()
	{
		return mUserId;
	}

	public synchronized void changeUserId(final String newUserId)
	{
		String oldUserId = mUserId;
        // An empty id is treated as no id.
        final String nonEmptyNewUserId = TextUtils.isEmpty(newUserId) ?
                null :
                newUserId;
		// A session restart only happens when a known user id is replaced by a different non-empty
		// one; setting an id for the first time or clearing it only updates the field.
		if (oldUserId != null && nonEmptyNewUserId != null && !nonEmptyNewUserId.equals(oldUserId) && session != null)
		{
            closeSession();
            // The restart is queued behind the close-sessions message on the same worker thread,
            // so the old session is closed in the database before the new user's session starts.
            mLogWorkerQueue.postRunnableOnQueue(new Runnable() {
                public void run() {
                    // Session closed; the lock keeps a log on another thread from starting a
                    // session in between.
                    synchronized (LogManager.this) {
                        setUserId(nonEmptyNewUserId);
                        startNewSession();
                    }
                }
            });
		}
		else
		{
			mUserId = nonEmptyNewUserId;
		}
	}

	public synchronized void unsetUserId()
	{
		// Nothing to do when no user id is set, so no session is restarted.
		if (mUserId == null)
		{
			return;
		}
		closeSession();
		mLogWorkerQueue.postRunnableOnQueue(new Runnable() {
			public void run()
			{
				setUserId(null);
                startNewSession();
			}
		});
	}

	private synchronized void setUserId(String userId)
	{
		mUserId = userId;
	}
	//endregion

	//region Private methods / Utility

	/**
	 * Set/reset an alarm for ending the current session, based on the received delay.
	 */
	private void setEndSessionAlarm(int delay)
	{
        logger.d("Set an end session alarm with a delay of " + delay + "s");
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = getCloseSessionPendingIntent();

		// delay is in seconds; delay * 1000 is int arithmetic, so delays above about 2147483 s
		// overflow before being added to the millisecond time.
		long triggerTime = TimeUtils.getCurrentTimeMillis() + (delay * 1000);
		if (alarmManager == null)
			return;
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
	}

    /**
     * Cancel an previously set end session alarm.
     */
    private void cancelEndSessionAlarm()
	{
        logger.d("Cancel any end session alarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = getCloseSessionPendingIntent();
		if (alarmManager == null)
			return;
		alarmManager.cancel(pendingIntent);
	}

	private PendingIntent getCloseSessionPendingIntent()
	{
		// The same PendingIntent is reused so cancel() matches the one passed to set().
		if (closeSessionPendingIntent == null)
		{
			Intent intent = FaSdkReceiver.getBroadCastIntent(context, FaSdkReceiver.ACTION_SESSION);
			// FLAG_CANCEL_CURRENT is applied only on first creation in this instance; afterwards
			// the cached intent is returned unchanged.
			closeSessionPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		return closeSessionPendingIntent;
	}
	//endregion

	//region Public methods / Performed operations logging

	/**
	 * Store and process a DID_RECEIVE_THE_CAMPAIGN.
	 *
	 * @param campaign the received campaign or null if no campaign was received.
	 */
	public void logDidReceiveTheCampaign(Campaign campaign)
	{
		if (campaign == null)
		{
			return;
		}
		log(Log.Type.AUTOMATIC, Log.Name.DID_RECEIVE_THE_CAMPAIGN, campaign.getIdentifier());
	}

	/**
	 * Store and process a INAPP_DISPLAYED.
	 *
	 * @param campaignIdentifier the campaign identifier
	 */
	public void logInAppDisplayed(String campaignIdentifier)
	{
		log(Log.Type.AUTOMATIC, Log.Name.IN_APP_DISPLAYED, campaignIdentifier);
	}

	public void logZipSlipVulnerability(Map<String, String> map)
    {
        if (map == null) { return; }
        log(Log.Type.AUTOMATIC, Log.Name.ZIP_SLIP_VULNERABILITY, new JSONObject(map));
    }

	public void logCampaignAction(Map<String, String> data)
	{
		log(Log.Type.AUTOMATIC, Log.Name.CAMPAIGN_ACTION, data);
	}

    /**
	 * Store and process an INAPP_DISMISSED.
	 *
	 * @param campaignIdentifier the campaign identifier
	 */
	public void logInAppDismissed(String campaignIdentifier)
	{
		log(Log.Type.AUTOMATIC, Log.Name.IN_APP_DISMISSED, campaignIdentifier);
	}

    public void logInAppDismissed(String fieldIdentifier, String campaignIdentifier)
    {
        // The field identifier is used as the map key and the campaign identifier as its value.
        Map<String, String> extras = new HashMap<>(1);
        extras.put(fieldIdentifier, campaignIdentifier);
        log(Log.Type.AUTOMATIC, Log.Name.IN_APP_DISMISSED, extras);
    }
    /**
     * Store and process an INAPP_EVALUATION_BOOSTER_POS_PRESSED.
     *
     * @param campaignIdentifier the campaign identifier
     */
    public void logEvaluationBoosterPosPressed(String campaignIdentifier)
    {
        log(Log.Type.AUTOMATIC, Log.Name.EVALUATION_BOOSTER_POS_PRESSED, campaignIdentifier);
    }

    /**
     * Store and process an INAPP_EVALUATION_BOOSTER_NEG_PRESSED.
     *
     * @param campaignIdentifier the campaign identifier
     */
    public void logEvaluationBoosterNegPressed(String campaignIdentifier)
    {
        log(Log.Type.AUTOMATIC, Log.Name.EVALUATION_BOOSTER_NEG_PRESSED, campaignIdentifier);
    }

	/**
	 * Store and process an APPLICATION_OPENED_FROM_PUSH_MESSAGE.
	 *
	 * @param campaignIdentifier the campaign identifier
	 */
	public void logPushOpened(String campaignIdentifier)
	{
		log(Log.Type.AUTOMATIC, Log.Name.PUSH_OPENED, campaignIdentifier);
    }

    public void logPushOpened(String campaignIdentifier, String alertIdentifier)
    {
        Map<String, String> extras = new HashMap<>(2);
        extras.put(KEY_CAMPAIGN_IDENTIFIER, campaignIdentifier);
        extras.put(KEY_ALERT_IDENTIFIER, alertIdentifier);
        log(Log.Type.AUTOMATIC, Log.Name.PUSH_OPENED, extras);
    }

    /**
     * Store and process an INAPP_EVALUATION_RATE_PRESSED.
     *
     * @param campaignIdentifier the campaign identifier
     */
    public void logEvaluationRatePressed(String campaignIdentifier)
    {
        log(Log.Type.AUTOMATIC, Log.Name.EVALUATION_BOOSTER_RATE_PRESSED, campaignIdentifier);
    }

    /**
	 * Store and process a crash.
	 */
	public void logCrash(JSONObject crash)
	{
		log(Log.Type.SYSTEM, Log.Name.CRASH, crash);
	}

    /**
     * Store and process a TRIGGERS_REACHED.
     *
     * @param campaignIdentifier the campaign identifier
     */
    public void logTriggerReached(String campaignIdentifier) {
        log(Log.Type.AUTOMATIC, Log.Name.TRIGGERS_REACHED, campaignIdentifier);
    }

    /**
     * Store and process a UNLESS_CONDITIONS_REACHED.
     *
     * @param campaignIdentifier the campaign identifier
     */
    public void logUnlessConditionsReached(String campaignIdentifier) {
        log(Log.Type.AUTOMATIC, Log.Name.UNLESS_CONDITIONS_REACHED, campaignIdentifier);
    }

    /**
     * Store and process a USER_EXITED_AREA.
     *
     * @param geofenceIdentifier the geofence Identifier
     */
    public void logUserExitedArea(String geofenceIdentifier) {
        log(Log.Type.AUTOMATIC, Log.Name.USER_EXITED_AREA, geofenceIdentifier);
    }

    /**
     * Store and process a USER_ENTERED_AREA.
     *
     * @param geofenceIdentifier the geofence Identifier
     */
    public void logUserEnteredArea(String geofenceIdentifier) {
        log(Log.Type.AUTOMATIC, Log.Name.USER_ENTERED_AREA, geofenceIdentifier);
    }
	//endregion

	//region Public methods / Create new logs
    public boolean logEvent(String name)
	{
		return log(Log.Type.CUSTOM, name);
	}

	public boolean logEvent(String name, String value)
	{
		return log(Log.Type.CUSTOM, name, value);
	}

	public boolean logEvent(String name, Map<String, String> items)
	{
		return log(Log.Type.CUSTOM, name, items);
	}

    public void logPushMessageReceived(String name) { log(Log.Type.AUTOMATIC, Log.Name.PUSH_MESSAGE_RECEIVED, name); }
	//endregion

	//region Public methods / Log errors
	/**
	 * Log an error.
	 */
	public boolean logError(String name)
	{
		return log(Log.Type.ERROR, name);
	}

	public boolean logSdkError(String campaignId, String type)
	{
		Map<String, String> items = new HashMap<>(2);
		items.put(KEY_CAMPAIGN_ID, campaignId);
		items.put(KEY_TYPE, type);

		return logError(Log.Name.SDK_ERROR, items);
	}

	/**
	 * Log an error with a campaign identifier.
	 *
	 * @param campaignIdentifier the campaign identifier
	 */
	public boolean logError(String name, String campaignIdentifier)
	{
		return log(Log.Type.ERROR, name, campaignIdentifier);
	}

	public boolean logError(String name, Map<String, String> items)
	{
		return log(Log.Type.ERROR, name, items);
    }
    //endregion

    public Log createEndSessionLog(Session session, Date endDate) {
        // Dated with the given end date, not the current time, so the log matches the session's
        // recorded end.
        return Log.create(session, Log.Type.SYSTEM, endDate, Log.Name.END_SESSION, getUserId());
    }

}

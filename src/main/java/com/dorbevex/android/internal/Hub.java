/*
 * Creates every SDK component from one context and one configuration, wires them into each other,
 * and exposes the shared instances through getters. The constructor first initialises the static
 * Configuration. It then builds components in dependency order: URLs, database and inbox,
 * foreground monitor and campaign queue, managers, the request worker queue, the log manager, the
 * crash handler and the push manager. It finishes by having the request worker queue set up its
 * in-app template manager. startSDK must be called afterwards to begin runtime work, such as
 * session restore, foreground monitoring, policy fetch, connectivity listening and token
 * retrieval. Package-private setters let code in the same package swap some components after
 * construction.
 */
package com.dorbevex.android.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.norlenor.NorleNor;
import com.norlenor.configuration.ManifestConfiguration;
import com.norlenor.internal.OptInAnalyticsState;
import com.norlenor.internal.OptInHeapDumpState;
import com.norlenor.internal.OptInNotificationsState;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.attribute.AttributeManager;
import com.dorbevex.android.internal.badge.BadgeManager;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.campaign.CancellableHandler;
import com.dorbevex.android.internal.crash.CrashHandler;
import com.dorbevex.android.internal.crash.HeapDumpManager;
import com.dorbevex.android.internal.fcm.TokenManager;
import com.dorbevex.android.internal.inbox.InboxManager;
import com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor;
import com.dorbevex.android.internal.location.FaLocationManager;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.push.PushManager;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.service.NetworkStateMonitor;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

public class Hub {

    private static final Ln logger = new Ln(Hub.class);

    /**
     * Not final because setContext can fill it in later when the constructor received null.
     */
    private Context context;
    private final NorleNor.Configuration norleNorConfiguration;
    private final OptInAnalyticsState optInAnalyticsState;
    private final OptInHeapDumpState mOptInHeapDumpState;
    private final UrlManager urlManager;
    private final Database database;
    private final PushManager pushManager;
    private InboxManager inboxManager;
    private final RequestManager requestManager;
    private final TokenManager tokenManager;
    private final FaLocationManager mFaLocationManager;
    private final HeapDumpManager mHeapDumpManager;
    private AttributeManager mAttributeManager;
    private final GeofencingLocationRegister geofencingLocationRegister;
    private final Configuration configuration;
    private final DataWallet dataWallet;

    private NetworkStateMonitor mNetworkStateMonitor;
    private final CancellableHandler campaignHandler;
    private final ForegroundStateMonitor foregroundStateMonitor;
    private final BadgeManager badgeManager;
    private final CampaignTriggerManager campaignTriggerManager;
    private final CampaignWorkerQueue mCampaignWorkerQueue;
    private RequestWorkerQueue mRequestWorkerQueue;

    private LogManager mLogManager;
    private  final CrashHandler crashHandler;

    private MessageHandler messageHandler;

    public Hub(Context context, NorleNor.Configuration configuration) {
        this.context = context;
        this.norleNorConfiguration = configuration;
        this.optInAnalyticsState = new OptInAnalyticsState(context, configuration);
        this.mOptInHeapDumpState = new OptInHeapDumpState(context, configuration);
        // Static Configuration is initialised before the static setters and the INSTANCE read
        // below, all of which rely on it.
        Configuration.init(context, Configuration.getSettings(context));

        Configuration.setDorbeVexId(configuration.getApiKey());
        Configuration.setOptInNotificationsState(new OptInNotificationsState(context, configuration));
        this.configuration = Configuration.INSTANCE;

        this.urlManager = new UrlManager(
                context,
                configuration.getEnvironmentProtocol(),
                configuration.getEnvironment(),
                configuration.getEnvironmentDomain(),
                configuration.hasEnvironmentSubdomain()
        );

        // The handler read from the manifest is passed to the database and the push manager here.
        // setMessageHandler later only reassigns this field, and the references those objects
        // already hold stay as they were.
        this.messageHandler = ManifestConfiguration.getMessageHandlerFromManifest(context);
        this.database = new Database(context, messageHandler);
        this.inboxManager = new InboxManager(
                this.database,
                configuration.getArchivePushMessages(),
                configuration.getArchiveInAppMessages()
        );

        // This is checked before any campaign component is built, so they are created with
        // campaigns already disabled on wearables.
        if (Configuration.isWearable()) {
            Configuration.disableCampaigns(); // Campaigns are disabled on wearables.
        }

        // The callback reads mLogManager and geofencingLocationRegister when it runs, and both are
        // assigned further down in this constructor. The monitor is started only in startSDK.
        this.foregroundStateMonitor = ForegroundStateMonitor.choose(context, new ForegroundStateMonitor.ForegroundStateListener() {
            @Override
            public void foregroundStateChanged(boolean isForeground) {
                mLogManager.setSessionForeground(isForeground);
                geofencingLocationRegister.register();
            }
        });
        this.campaignHandler = new CancellableHandler();
        this.mCampaignWorkerQueue = new CampaignWorkerQueue(context,
                foregroundStateMonitor,
                campaignHandler,
                this.database);
        // The campaign queue gets the shared Configuration instance assigned above, which
        // setPauseCampaignDisplay later mutates.
        mCampaignWorkerQueue.setConfiguration(this.configuration);

        this.dataWallet = new DataWallet(context, this.database, configuration);

        // The request manager receives this Hub before construction finishes, so fields assigned
        // after this line are still null if it reads them during its own setup.
        this.requestManager = new RequestManager(this);
        this.tokenManager = new TokenManager(context,requestManager);
        this.mFaLocationManager = new FaLocationManager(context, configuration.isLastKnownLocationEnabled());
        this.mHeapDumpManager = new HeapDumpManager(context, requestManager);
        this.mAttributeManager = new AttributeManager(context, this.database, optInAnalyticsState);
        this.campaignTriggerManager = new CampaignTriggerManager(this.database);
        this.geofencingLocationRegister = new GeofencingLocationRegister(
                context,
                this.campaignTriggerManager,
                this.database);

        // Built only after every component it takes, because each argument must already be
        // non-null here.
        this.mRequestWorkerQueue = new RequestWorkerQueue(
                context,
                this.database,
                this.mCampaignWorkerQueue,
                this.urlManager,
                this.tokenManager,
                this.requestManager,
                this.inboxManager,
                this.mAttributeManager,
                this.mOptInHeapDumpState,
                this.mHeapDumpManager,
                this.geofencingLocationRegister);

        // Takes the request worker queue, so it has to come after it. The foreground listener
        // above depends on this field being set.
        this.mLogManager = new LogManager(
                context,
                this.database,
                this.optInAnalyticsState,
                configuration.getMaxBackgroundTimeWithinSession(),
                this.mFaLocationManager,
                this.campaignTriggerManager,
                this.mCampaignWorkerQueue,
                this.geofencingLocationRegister,
                this.mRequestWorkerQueue
        );

        this.crashHandler = new CrashHandler(context, this.mLogManager, this.optInAnalyticsState, this.mHeapDumpManager);
        // Installs the crash handler as the process-wide default for uncaught exceptions,
        // replacing whatever default was set before.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        this.badgeManager = new BadgeManager(context);
        this.pushManager = new PushManager(context,
                this.mLogManager,
                this.inboxManager,
                this.messageHandler,
                this.database,
                this.foregroundStateMonitor,
                this.badgeManager,
                this.mCampaignWorkerQueue,
                this.norleNorConfiguration,
                this.mRequestWorkerQueue );

        // Runs last, once the queue and every collaborator it was given exist.
        this.mRequestWorkerQueue.initInAppTemplateManager();
    }

    /**
     * Synchronized so that concurrent pause and resume calls apply their configuration change and
     * follow-up in one piece.
     */
    public synchronized void setPauseCampaignDisplay(boolean pauseCampaignDisplay) {
        this.configuration.setPauseCampaignDisplay(pauseCampaignDisplay);

        if (pauseCampaignDisplay) {
            logger.d("Campaigns are paused");
        } else {
            logger.d("Campaigns are resumed");
        }

        // Resuming asks the campaign queue to check at once whether a campaign should now be
        // shown. Pausing triggers no follow-up.
        if (!pauseCampaignDisplay) {
            this.getCampaignWorkerQueue().shouldDisplayCampaign();
        }
    }

    // To set a user's country code manually
    public void setCountryCode(String countryCodeISO) {
        // Stored sessions are updated only when the configuration reports that the country code
        // was accepted.
        if(this.configuration.setCountryCode(this.getContext(), countryCodeISO)) {
            this.database.updateCountryCodeSessions(countryCodeISO);
        }
    }

    public Database getDatabase() {
        return database;
    }

    public FaLocationManager getFaLocationManager() {
        return mFaLocationManager;
    }

    public ForegroundStateMonitor getForegroundStateMonitor() {
        return this.foregroundStateMonitor;
    }

    public LogManager getLogManager() {
        return mLogManager;
    }

    public GeofencingLocationRegister getGeofencingLocationRegister() {
        return geofencingLocationRegister;
    }

    public MessageHandler getMessageHandler() {
        return this.messageHandler;
    }

    public BadgeManager getBadgeManager() {
        return this.badgeManager;
    }

    public void setMessageHandler( MessageHandler messageHandler ) {
        this.messageHandler = messageHandler;
    }

    public CancellableHandler getCampaignHandler() {
        return campaignHandler;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Only the first non-null context is taken, and it is stored as its application context. Once
     * a context is set, later calls do nothing.
     */
    public void setContext( Context context ) {
        if( this.context == null && context != null ) {
            this.context = context.getApplicationContext();
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void startListenerConnectivity(){
        // registerDefaultNetworkCallback exists only from API 24 (N). On older versions no monitor
        // is created and the field stays null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mNetworkStateMonitor = new NetworkStateMonitor(context);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The monitor receives default-network callbacks from the system.
            cm.registerDefaultNetworkCallback(mNetworkStateMonitor);
        } else {
            mNetworkStateMonitor = null;
        }
    }

    public AttributeManager getAttributeManager(){
        return this.mAttributeManager;
    }

    public UrlManager getUrlManager() {
        return this.urlManager;
    }

    public InboxManager getInboxManager() {
        return this.inboxManager;
    }

    public PushManager getPushManager() {
        return this.pushManager;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public DataWallet getDataWallet() {
        return dataWallet;
    }

    public CampaignTriggerManager getCampaignTriggerManager() {
        return this.campaignTriggerManager;
    }

    public CampaignWorkerQueue getCampaignWorkerQueue() {
        return this.mCampaignWorkerQueue;
    }

    public RequestWorkerQueue getRequestWorkerQueue() {
        return this.mRequestWorkerQueue;
    }

    public RequestManager getRequestManager() {
        return requestManager;
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public NorleNor.Configuration getNorleNorConfiguration() {
        return norleNorConfiguration;
    }

    public OptInAnalyticsState getOptInAnalyticsState() {
        return optInAnalyticsState;
    }

    public OptInNotificationsState getOptInNotificationsState() {
        // Notification opt-in state is kept on the static Configuration, not in a field of this
        // object.
        return Configuration.getOptInNotificationsState();
    }

    public OptInHeapDumpState getOptInHeapDumpState() {
        return mOptInHeapDumpState;
    }

    public CrashHandler getCrashHandler() {
        return crashHandler;
    }

    public HeapDumpManager getHeapDumpManager() {
        return mHeapDumpManager;
    }

    /**
     * The package-private setters replace components after construction. Objects built in the
     * constructor keep the instances they were given.
     */
    void setLogManager(LogManager logManager) {
        this.mLogManager = logManager;
    }

    void setAttributeManager(AttributeManager attributeManager) {
        this.mAttributeManager = attributeManager;
    }

    void setInboxManager(InboxManager inboxManager) {
        this.inboxManager = inboxManager;
    }

    void setRequestWorkerQueue(RequestWorkerQueue requestWorkerQueue) {
        this.mRequestWorkerQueue = requestWorkerQueue;
    }

    public void startSDK() {
        // The previous session is restored before the foreground monitor starts, which comes two
        // steps later.
        mLogManager.restorePreviousSession();
        mRequestWorkerQueue.uploadHeapDumpIfNeededInBackground();
        foregroundStateMonitor.start();
        mRequestWorkerQueue.init();

        // The remote data-wallet policy is fetched through the request worker queue after that
        // queue's init call.
        dataWallet.retrieveRemotePolicy(mRequestWorkerQueue);

        // The connectivity listener is registered here, not in the constructor, so it exists only
        // after startSDK.
        startListenerConnectivity();
        // Token retrieval is the final startup step and also goes through the request worker
        // queue.
        tokenManager.retrieveCurrentToken(mRequestWorkerQueue);
    }
}

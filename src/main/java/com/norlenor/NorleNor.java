/*
 * Exposes the SDK's public static API. init builds a Configuration, either from a subclass or from
 * the manifest, validates it and stores a single static Hub. Most other calls check that hub
 * through isInitialized and then forward to one of its managers: log, attributes, inbox, badge,
 * push, the opt-in states or the request queue. Before a successful init, getters return null or
 * false and actions only log a warning naming the calling method; pausing and resuming in-app
 * campaigns instead set a static flag. Nested classes group these calls by topic, and
 * NotificationBuilder wraps the compat builder so action taps are delivered to the SDK's broadcast
 * receiver.
 */
package com.norlenor;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.norlenor.configuration.ManifestConfiguration;
import com.norlenor.datawallet.Policy;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.lifecycle.foreground.DefaultForegroundStateMonitor;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.object.PushData;
import com.dorbevex.android.internal.push.PushManager;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.utils.InstallationChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.NotificationsUtils;
import com.google.firebase.messaging.RemoteMessage;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public final class NorleNor {

    private static final Ln logger = new Ln(NorleNor.class);

    /**
     * Shared state behind the whole API. It is null until init succeeds and is never replaced
     * here, since both init overloads refuse to run once it is set. It is package-visible and is
     * also handed to NorleNorInternal.
     */
    static Hub hub;

    private NorleNor() {

    }

    /**
     * Passed to Configuration.onConsoleLog to grade each log line.
     */
    public enum Severity {
        Debug,
        Info,
        Warning,
        Error,
        Bug
    }

    /**
     * Each constant carries a fixed numeric code, read through getNumber: MALE 1, FEMALE 2, OTHER
     * 3. The deprecated UserAttributes.setGender overload takes a raw Integer instead of the enum.
     */
    public enum Gender {
        MALE(1),
        FEMALE(2),
        OTHER(3);

        private final int number;

        Gender(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }
    }

    /**
     * Each mode carries a lowercase string, "prod" or "dev", returned by getName; PROD is the
     * Configuration default.
     */
    public enum ApiMode {
        PROD("prod"),
        DEV("dev");

        private final String name;

        ApiMode(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    /**
     * Settings for init, kept in protected fields so a subclass can set them in its constructor
     * and override the callback hooks. The values here are only starting points:
     * loadAttributesFromManifest may overwrite several of them and isValid clamps the background
     * time. The values the Hub receives can therefore differ from what the subclass set.
     */
    public static class Configuration {

        /**
         * Per-instance logger built from the runtime class, so messages from a subclass carry the
         * subclass name.
         */
        private final Ln logger = new Ln(this.getClass());

        /**
         * Empty by default, which isValid rejects, so a key must come from a subclass or from the
         * manifest.
         */
        protected String apiKey = "";
        protected String environmentProtocol = "https";
        protected String environment = "";
        protected String environmentDomain = "follow-apps.com";
        protected boolean hasEnvironmentSubdomain = true;
        protected ApiMode apiMode = ApiMode.PROD;
        protected boolean isVerbose;
        /**
         * Default 120; isValid forces it into the range 15 to 3600.
         */
        protected int maxBackgroundTimeWithinSession = 2 * 60;
        protected boolean optInAnalyticsDefault = true;
        protected boolean optInNotificationsDefault = true;
        protected boolean archivePushMessages;
        protected boolean archiveInAppMessages;
        /**
         * @deprecated Opt-in to Heap Dump is deprecated.
         */
        @Deprecated protected boolean optInHeapDumpDefault = false;
        /**
         * Empty means none chosen; getNotificationChannelName then fills it from the app label.
         */
        protected String notificationChannelName = "";
        protected String dataWalletDefaultPolicyPath;
        /**
         * @deprecated DataWallet processing is deprecated.
         */
        @Deprecated protected boolean isDataWalletEnabled;
        protected boolean lastKnownLocationEnabled = false;

        /**
         * Provide the synchronous method that allows interception of the DataWallet policy changes.
         */
        public void onDataWalletPolicyChanged() {
        }

        /**
         * Provide the synchronous method that allows interception of all notifications received by the host app.
         */
        public void onNotificationReceived(Message message) {
        }

        /**
         * Implement this function to display a console log when app runs in verbose mode.
         * @param message The log message.
         * @param severity The severity of the log message {@link Severity}
         * @param messageArgs The description of the log.
         */
        public void onConsoleLog(String message, Severity severity, String[] messageArgs) {

        }

        public boolean getOptInAnalyticsDefault() {
            return optInAnalyticsDefault;
        }

        public boolean getOptInNotificationsDefault() {
            return optInNotificationsDefault;
        }

        public boolean getArchivePushMessages() {
            return archivePushMessages;
        }

        public boolean getArchiveInAppMessages() {
            return archiveInAppMessages;
        }

        public String getDefaultPolicyFilePath() {
            return dataWalletDefaultPolicyPath;
        }

        /**
         * @deprecated DataWallet processing is deprecated. Always returns false.
         */
        @Deprecated
        public boolean isDataWalletEnabled() {
            return false;
        }

        public String getApiKey() {
            return apiKey;
        }

        public String getEnvironmentProtocol() {
            return environmentProtocol;
        }

        public String getEnvironmentDomain() {
            return environmentDomain;
        }

        public String getEnvironment() {
            return environment;
        }

        public boolean hasEnvironmentSubdomain() {
            return hasEnvironmentSubdomain;
        }

        /**
         * An empty name is lazily replaced by the application's label and stored in the field.
         * Later calls return that cached label, whatever context they pass. A name set by a
         * subclass is returned unchanged.
         */
        public String getNotificationChannelName(Context context) {
            if (notificationChannelName.isEmpty()) {
                notificationChannelName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            }

            return notificationChannelName;
        }

        public ApiMode getApiMode() {
            return apiMode;
        }

        public boolean isVerbose() {
            return isVerbose;
        }

        @Deprecated
        public boolean getOptInHeapDumpDefault() {
            return optInHeapDumpDefault;
        }

        public int getMaxBackgroundTimeWithinSession() {
            return maxBackgroundTimeWithinSession;
        }

        public boolean isLastKnownLocationEnabled() {
            return lastKnownLocationEnabled;
        }

        /**
         * Five settings are overwritten whenever ManifestConfiguration returns a non-null value,
         * so a manifest entry wins over a value set in code. A null result leaves the current
         * value in place. Each override is logged at warning level.
         */
        void loadAttributesFromManifest(Context context) {

            String environmentDomain = ManifestConfiguration.getEnvDomain(context);
            if (environmentDomain != null) {
                this.environmentDomain = environmentDomain;
                logger.w("Found Environment Domain setting inside the manifest. Environment Domain : " + environmentDomain + " will be used as default value.");
            }

            String apiKey = ManifestConfiguration.getApiKey(context);
            if (apiKey != null) {
                this.apiKey = apiKey;
                logger.w("Found FAID attribute inside the manifest. FAID: " + apiKey + " will be used as default value.");
            }

            String env = ManifestConfiguration.getEnv(context);
            if (env != null) {
                this.environment = env;
                logger.w("Found Environment setting inside the manifest. Environment: " + env + " will be used as default value.");
            }

            Boolean isPushMessage = ManifestConfiguration.getMessagePush(context);
            if (isPushMessage != null) {
                this.archivePushMessages = isPushMessage;
                logger.w("Found Push Message Archive setting inside the manifest. Push Message Archive : " + isPushMessage + " will be used as default value.");
            }

            Boolean isInappMessage = ManifestConfiguration.getMessageInApp(context);
            if (isInappMessage != null) {
                this.archiveInAppMessages = isInappMessage;
                logger.w("Found InApp Message setting inside of the manifest. InApp Message Archive : " + isInappMessage + " will be used as default value.");
            }

        }

        /**
         * Returns false only for a null or blank API key, logging an error. The background-time
         * clamp below changes the field but never makes the result false.
         */
        boolean isValid() {

            boolean isValid = true;

            String apiKey = getApiKey();
            // Because of trim, a key made only of spaces counts as missing.
            if (apiKey == null || apiKey.trim().isEmpty()) {
                isValid = false;
                logger.e("Api Key not set. Please insert the Api key inside the " + this.getClass().toString() + " class.");
            }

            int maxBackgroundTimeWithinSession = getMaxBackgroundTimeWithinSession();
            // Out-of-range values are clamped rather than rejected: 10 is raised to 15, 7200 is
            // lowered to 3600, and the default 120 passes untouched. The field is written
            // directly, so the corrected value stays in this Configuration.
            if (maxBackgroundTimeWithinSession < 15) {
                this.maxBackgroundTimeWithinSession = 15;
                logger.e("Maximum background time within session to low. Default value will be set to 15");
            } else if (maxBackgroundTimeWithinSession > 3600) {
                this.maxBackgroundTimeWithinSession = 3600;
                logger.e("Maximum background time within session to high. Default value will be set to 3600");
            }

            return isValid;

        }

    }

    /**
     * Null before init; otherwise the value is read from the hub's URL manager.
     */
    public static String getEnvironment() {
        return isInitialized(hub) ? hub.getUrlManager().getConfigurationEnvironment() : null;
    }

    /**
     * Returns SDK Version.
     */
    public static String getSDKVersion() {
        return com.dorbevex.android.internal.Configuration.getSdkVersion();
    }

    /**
     * Returns SDK Platform.
     */
    public static String getSDKPlatform() {
        return "android";
    }

    /**
     * Start the SDK.
     */
    public static synchronized void init(Context context) {

        // A null context fails before any configuration is read from the manifest.
        if (checkContextNull(context)) {
            logger.e("Initialisation of NorleNor SDK failed.");
            return;
        }

        // Only a call made while hub is null builds a configuration from the manifest. Its
        // verbosity comes from Ln rather than from the manifest. The work is then delegated to the
        // two-argument init, which repeats the checks. Both overloads lock on the class, and this
        // nested call re-enters the same lock.
        if (hub == null) {
            Configuration configuration = ManifestConfiguration.getCustomizedConfiguration(context);
            configuration.isVerbose = Ln.isVerbose();
            init(context, configuration);
        } else {
            logger.e("NorleNor SDK already initialised.");
        }

    }

    public static synchronized void init(Context context, Configuration configuration) {

        // A null context or configuration aborts with an error log and leaves hub null, so a later
        // call can still initialise.
        if (checkContextNull(context) || checkConfigurationIsNull(configuration)) {
            logger.e("Initialisation of NorleNor SDK failed.");
            return;
        }

        if (hub == null) {
            // Ln receives the configuration first, before the manifest load and validation below
            // write their own log lines.
            Ln.setConfiguration(configuration, context.getMainLooper());

            // Manifest values are applied before validation, so a key supplied only in the
            // manifest still passes isValid.
            configuration.loadAttributesFromManifest(context);

            if (configuration.isValid()) {
                // The hub keeps the application context, not the caller's, so the static reference
                // never holds an Activity that was passed to init.
                hub = new Hub(context.getApplicationContext(), configuration);
                NorleNorInternal.setHub(hub);
                // Runs only after hub is assigned, because startSDK reaches the hub through the
                // static field.
                startSDK(context.getApplicationContext(), configuration);
            } else {
                // An invalid configuration leaves hub null. Every forwarding method keeps
                // reporting the SDK as not initialised, and init may be called again.
                logger.e("Initialisation of NorleNor SDK failed.");
            }
        } else {
            logger.e("NorleNor SDK already initialised.");
        }

    }

    /**
     * Starts the hub, then prints validator output to the console. The validator screen is shown
     * only when InstallationChecker reports a test crash.
     */
    private static void startSDK(Context context, Configuration configuration) {

        hub.startSDK();

        InstallationChecker.printSDKValidatorMessageInConsoleLog(context, configuration);
        if (InstallationChecker.isCrashedByTest()) {
            InstallationChecker.displayValidator(context);
        }

    }

    /**
     * Both null checks return true after logging the reason; callers treat true as failure.
     */
    private static boolean checkContextNull(Context context) {
        if (context == null) {
            logger.e("Context must not be null");
            return true;
        }
        return false;
    }

    private static boolean checkConfigurationIsNull(Configuration config) {
        if (config == null) {
            logger.e("Configuration must not be null");
            return true;
        }
        return false;
    }

    /**
     * False before init; afterwards it is the stored push authorisation flag from the internal
     * Configuration, not the notification opt-in state.
     */
    public static boolean isRegisteredForPushNotifications() {

        return isInitialized(hub) && com.dorbevex.android.internal.Configuration.getPushAuthorization();

    }

    /**
     * Open System Settings Screen if notifications are disable.
     */
    public static void openNotificationSettingsEventually() {

        // Does nothing unless the SDK is initialised and notifications are disabled for the app.
        if (isInitialized(hub)) {
            Context ctx = hub.getContext();
            if (!NotificationsUtils.isNotificationEnabled(ctx)) {
                Intent intent = new Intent();
                // The context is the application context held by the hub, and Android requires a
                // new task when starting an activity from a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Android 8.0 and later pass the package through the public extra. Versions 5.0 to
                // 7.1 use the "app_package" and "app_uid" extras. Version 4.4 opens the app
                // details screen through a package URI instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("app_package", ctx.getPackageName());
                    intent.putExtra("app_uid", ctx.getApplicationInfo().uid);
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + ctx.getPackageName()));
                }
                ctx.startActivity(intent);
            }
        }
    }

    public static boolean getOptInNotifications() {

        // False before init, whatever the stored state.
        return isInitialized(hub) && hub.getOptInNotificationsState().getOptInNotifications();

    }

    public static void setOptInNotifications(boolean isOptIn) {

        if (isInitialized(hub)) {

            // The stored value is read back for the debug log, so the log shows what the state
            // object kept rather than the argument.
            hub.getOptInNotificationsState().setOptInNotifications(isOptIn);
            logger.d("Opt-in for notifications : " + hub.getOptInNotificationsState().getOptInNotifications());

            // Pending queued actions are run right after every change, whether the user opted in
            // or out.
            hub.getRequestWorkerQueue().executePendingActionsInBackground();

        }

    }

    public static void setRequestDelay(long requestDelay) {

        if (isInitialized(hub)) {
            // The delay is saved only when initialised and is passed on without range checks.
            com.dorbevex.android.internal.Configuration.saveRequestDelay(requestDelay);
        }

    }

    public static String getUserId() {

        // Null before init, as with getDeviceId below.
        return isInitialized(hub) ? hub.getAttributeManager().getUserId() : null;

    }

    public static void setPushToken(String newPushToken) {

        if (isInitialized(hub)) {
            // The token goes to the request queue for background registration, without any check
            // here.
            hub.getRequestWorkerQueue().registerPushTokenInBackground(newPushToken);
        }

    }

    public static void setUserId(String id) {

        if (isInitialized(hub)) {
            // A null id means unset. In both branches the log manager is told only when the
            // attribute manager reports that the change took effect, so an unchanged or rejected
            // id leaves the log state alone.
            if (id == null) {
                if (hub.getAttributeManager().unsetUserId()) {
                    hub.getLogManager().unsetUserId();
                }
            } else {
                if (hub.getAttributeManager().setUserId(id)) {
                    hub.getLogManager().changeUserId(id);
                }
            }
        }

    }

    public static String getDeviceId() {

        return isInitialized(hub) ? com.dorbevex.android.internal.Configuration.getDeviceId() : null;

    }

    public static boolean logLocation(double latitude, double longitude) {

        // Both location overloads return false before init and otherwise return the log manager's
        // own result.
        return isInitialized(hub) && hub.getLogManager().logLocation(latitude, longitude);

    }

    public static boolean logLocation(Location location) {

        return isInitialized(hub) && hub.getLogManager().logLocation(location);

    }

    public static boolean logEvent(String name) {

        // All event and error overloads follow one rule: false before init, otherwise the log
        // manager's result. They accept a name alone, a name with a value, or a name with a
        // parameter map.
        return isInitialized(hub) && hub.getLogManager().logEvent(name);

    }

    public static boolean logEvent(String name, String value) {

        return isInitialized(hub) && hub.getLogManager().logEvent(name, value);

    }

    public static boolean logEvent(String name, Map<String, String> parameters) {

        return isInitialized(hub) && hub.getLogManager().logEvent(name, parameters);

    }

    public static boolean logError(String name) {

        return isInitialized(hub) && hub.getLogManager().logError(name);

    }

    public static boolean logError(String name, String value) {

        return isInitialized(hub) && hub.getLogManager().logError(name, value);

    }

    public static boolean logError(String name, Map<String, String> parameters) {

        return isInitialized(hub) && hub.getLogManager().logError(name, parameters);

    }

    public static void setOptInAnalytics(boolean isOptIn) {

        // Acts only when the value changes, so repeating the current setting neither starts nor
        // closes a session. Opting in starts a new session; opting out closes the open sessions.
        if (isInitialized(hub) && isOptIn != hub.getOptInAnalyticsState().getOptInAnalytics()) {

            hub.getOptInAnalyticsState().setOptInAnalytics(isOptIn);
            logger.d("Opt-in for analytics : " + hub.getOptInAnalyticsState().getOptInAnalytics());

            if (isOptIn) {
                hub.getLogManager().startNewSessionWithOptIn();
            } else {
                hub.getLogManager().closeSessionsWithOptOut();
            }
        }

    }

    /**
     * @deprecated Opt-in to Heap Dump is deprecated.
     */
    @Deprecated
    public static boolean getOptInHeapDump() {

        return isInitialized(hub) && hub.getOptInHeapDumpState().getOptInHeapDump();

    }

    /**
     * @deprecated Opt-in to Heap Dump is deprecated.
     */
    @Deprecated
    public static void setHeapDumpEnabled(boolean isOptIn) {
        // Same change-only rule as setOptInAnalytics. Turning it on asks the queue to upload a
        // heap dump in the background if needed; turning it off resets the heap dump manager.
        if (isInitialized(hub) && isOptIn != hub.getOptInHeapDumpState().getOptInHeapDump()) {

            hub.getOptInHeapDumpState().setOptInHeapDump(isOptIn);
            logger.d("Opt-in Heap Dump : " + hub.getOptInHeapDumpState().getOptInHeapDump());

            if (isOptIn) {
                hub.getRequestWorkerQueue().uploadHeapDumpIfNeededInBackground();
            } else {
                hub.getHeapDumpManager().reset();
            }

        }

    }

    public static boolean getOptInAnalytics() {

        return isInitialized(hub) && hub.getOptInAnalyticsState().getOptInAnalytics();

    }

    /**
     * Process RemoteMessage data payload.
     *
     * @param context            Application context.
     * @param firebaseRemoteMessage RemoteMessage data.
     * @return True if the message was parsed and handed to the push manager.
     */
    public static boolean processFirebaseMessage(Context context, RemoteMessage firebaseRemoteMessage) {

        // The data map is read before the initialisation check, so the message must be non-null
        // even when the SDK is not running. A missing "message" key yields a null payload, which
        // is still logged and, when initialised, handed to PushData.parse.
        String payload = firebaseRemoteMessage.getData().get("message");
        logger.d("Payload " + payload);

        if (isInitialized(hub)) {
            PushData pushData = PushData.parse(payload);

            // When parsing yields null, the method returns false without touching the push
            // manager.
            if (pushData != null) {

                hub.getPushManager().processNotification(pushData);

                return true;
            }
        }

        return false;

    }

    /**
     * Display a dialog in the activity to guide your users so that they can run the SDK Validator tool.
     * @param activity of your application
     */
    public static void displaySDKValidatorDialog(Activity activity) {

        // Only a null activity is rejected. This method never reads hub, so it also works before
        // init.
        if (activity == null) {
            logger.e("Activity parameter is null.");
            return;
        }

        InstallationChecker.displaySDKValidatorDialog(activity);

    }

    /**
     * Check SDK initialization.
     *
     * @param hub FollowAnalytic data.
     * @return True if SDK initialized.
     */
    private static boolean isInitialized(Hub hub) {

        // The caller's name comes from a fresh stack trace: index 0 is this method and index 1 is
        // the public method that called it. For example, logEvent before init logs a warning
        // naming logEvent and returns false. The argument is tested rather than the static field,
        // and every caller passes the field.
        if (hub == null) {
            StackTraceElement[] method = new Throwable().getStackTrace();
            if (method.length > 1) {
                logger.w("NorleNor SDK not initialized. Couldn't execute method : " + method[1].getMethodName());
            } else {
                logger.w("NorleNor SDK not initialized. Couldn't execute method.");

            }
            return false;
        }

        return true;

    }

    /**
     * Read-only view of a push or in-app message. The Push and InApp inbox calls return it, and it
     * is passed to onNotificationReceived; cancelNotification is its one action.
     */
    public interface Message {

        String  getId();
        boolean isRead();
        String  getTitle();
        String  getBody();
        String  getUrl();
        String  getLayout();
        String  getDeepLinkUrl();
        Map<String, String> getParams();
        String  getMessageType();
        boolean isInApp();
        boolean isPush();
        boolean isSilentPush();
        Date    getReceivedDate();
        String  getCategory();
        JSONObject getRawData();
        String  getCampaignId();
        int     getNotificationId();
        boolean isNotificationDismissed();
        void    cancelNotification(Context context);

    }

    /**
     * Public aliases for handler types from the internal package, so app code can name them
     * through this class.
     */
    public interface MessageHandler extends com.dorbevex.android.MessageHandler {

    }

    public static abstract class DefaultMessageHandler extends com.dorbevex.android.internal.push.DefaultMessageHandler {

    }

    /**
     * Only getAll is limited to push messages. get, markAsRead, markAsUnread and delete call the
     * same inbox manager methods as their InApp counterparts.
     */
    public final static class Push {

        private Push() {

        }

        public static Iterable<Message> getAll() {
            // Returns null rather than an empty Iterable before init, so callers must check for
            // null before iterating.
            return isInitialized(hub) ? hub.getInboxManager().getPush() : null;
        }

        public static Message get(String messageId) {
            return isInitialized(hub) ? hub.getInboxManager().get(messageId) : null;
        }

        /**
         * The varargs ids are forwarded as one array; a call with no ids passes an empty array.
         */
        public static void markAsRead(String... messageIds) {
            if (isInitialized(hub)) {
                hub.getInboxManager().markAsRead(messageIds);
            }
        }

        public static void markAsUnread(String... messageIds) {
            if (isInitialized(hub)) {
                hub.getInboxManager().markAsUnread(messageIds);
            }
        }

        public static void delete(String... messageIds) {
            if (isInitialized(hub)) {
                hub.getInboxManager().delete(messageIds);
            }
        }

    }

    public final static class InApp {

        private InApp() {

        }

        /**
         * Pause In-App campaign display.
         */
        public static void pauseCampaignDisplay() {
            // Unlike the other calls, this works before init. With no hub it sets a static flag on
            // CampaignWorkerQueue and logs no not-initialised warning.
            if (hub != null) {
                hub.setPauseCampaignDisplay(true);
            } else {
                CampaignWorkerQueue.campaignPaused = true;
            }
        }

        /**
         * Resume In-App campaign display.
         */
        public static void resumeCampaignDisplay() {
            // Mirrors pauseCampaignDisplay, clearing either the hub's pause or the static flag.
            if (hub != null) {
                hub.setPauseCampaignDisplay(false);
            } else {
                CampaignWorkerQueue.campaignPaused = false;
            }
        }

        public static Iterable<Message> getAll() {
            // Null before init, like Push.getAll.
            return isInitialized(hub) ? hub.getInboxManager().getInApp() : null;
        }

        public static Message get(String messageId) {
            return isInitialized(hub) ? hub.getInboxManager().get(messageId) : null;
        }

        public static void markAsRead(String... messageIds) {
            if (isInitialized(hub)) {
                hub.getInboxManager().markAsRead(messageIds);
            }
        }

        public static void markAsUnread(String... messageIds) {
            if (isInitialized(hub)) {
                hub.getInboxManager().markAsUnread(messageIds);
            }
        }

        public static void delete(String... messageIds) {
            if (isInitialized(hub)) {
                hub.getInboxManager().delete(messageIds);
            }
        }

    }

    public final static class Badge {

        private Badge() {

        }

        public static void set(Integer number) {
            // Badge values, including null, are forwarded to the badge manager unchecked; get
            // returns null before init.
            if (isInitialized(hub)) {
                hub.getBadgeManager().set(number);
            }
        }

        public static Integer get() {
            return isInitialized(hub) ? hub.getBadgeManager().get() : null;
        }

        public static void updateBy(Integer number) {
            if (isInitialized(hub)) {
                hub.getBadgeManager().updateBy(number);
            }
        }

    }

    /**
     * Every override returns NotificationBuilder, so a chain keeps this type and can reach
     * addAction(Context, int, String, String). The content and delete intents keep only their
     * first value, and the two inherited addAction forms are disabled.
     */
    public static class NotificationBuilder extends NotificationCompat.Builder {

        /**
         * These flags let only the first content intent and the first delete intent reach the base
         * builder; later calls are ignored without a log.
         */
        private boolean isContentIntentSet = false;
        private boolean isDeleteIntentSet = false;

        public NotificationBuilder(Context context, String channelId) {
            super(context, channelId);
        }

        @Override
        public NotificationBuilder setWhen(long when) {
            super.setWhen(when);
            return this;
        }

        @Override
        public NotificationBuilder setShowWhen(boolean showWhen) {
            super.setShowWhen(showWhen);
            return this;
        }

        @Override
        public NotificationBuilder setUsesChronometer(boolean usesChronometer) {
            super.setUsesChronometer(usesChronometer);
            return this;
        }

        @Override
        public NotificationBuilder setSmallIcon(int icon) {
            super.setSmallIcon(icon);
            return this;
        }

        @Override
        public NotificationBuilder setSmallIcon(int icon, int level) {
            super.setSmallIcon(icon, level);
            return this;
        }

        @Override
        public NotificationBuilder setContentTitle(CharSequence title) {
            super.setContentTitle(title);
            return this;
        }

        @Override
        public NotificationBuilder setContentText(CharSequence text) {
            super.setContentText(text);
            return this;
        }

        @Override
        public NotificationBuilder setSubText(CharSequence text) {
            super.setSubText(text);
            return this;
        }

        @Override
        public NotificationBuilder setRemoteInputHistory(CharSequence[] text) {
            super.setRemoteInputHistory(text);
            return this;
        }

        @Override
        public NotificationBuilder setNumber(int number) {
            super.setNumber(number);
            return this;
        }

        @Override
        public NotificationBuilder setContentInfo(CharSequence info) {
            super.setContentInfo(info);
            return this;
        }

        @Override
        public NotificationBuilder setProgress(int max, int progress, boolean indeterminate) {
            super.setProgress(max, progress, indeterminate);
            return this;
        }

        @Override
        public NotificationBuilder setContent(RemoteViews views) {
            super.setContent(views);
            return this;
        }

        @Override
        public NotificationBuilder setDeleteIntent(PendingIntent intent) {
            // The first call wins: once a delete intent is set, later ones are dropped silently.
            if (!isDeleteIntentSet) {
                super.setDeleteIntent(intent);
                isDeleteIntentSet = true;
            }
            return this;
        }

        @Override
        public NotificationBuilder setFullScreenIntent(PendingIntent intent, boolean highPriority) {
            super.setFullScreenIntent(intent, highPriority);
            return this;
        }

        @Override
        public NotificationBuilder setTicker(CharSequence tickerText) {
            super.setTicker(tickerText);
            return this;
        }

        @Override
        public NotificationBuilder setTicker(CharSequence tickerText, RemoteViews views) {
            super.setTicker(tickerText, views);
            return this;
        }

        @Override
        public NotificationBuilder setLargeIcon(Bitmap icon) {
            super.setLargeIcon(icon);
            return this;
        }

        @Override
        public NotificationBuilder setSound(Uri sound) {
            super.setSound(sound);
            return this;
        }

        @Override
        public NotificationBuilder setSound(Uri sound, int streamType) {
            super.setSound(sound, streamType);
            return this;
        }

        @Override
        public NotificationBuilder setVibrate(long[] pattern) {
            super.setVibrate(pattern);
            return this;
        }

        @Override
        public NotificationBuilder setLights(int argb, int onMs, int offMs) {
            super.setLights(argb, onMs, offMs);
            return this;
        }

        @Override
        public NotificationBuilder setOngoing(boolean ongoing) {
            super.setOngoing(ongoing);
            return this;
        }

        @Override
        public NotificationBuilder setColorized(boolean colorize) {
            super.setColorized(colorize);
            return this;
        }

        @Override
        public NotificationBuilder setOnlyAlertOnce(boolean onlyAlertOnce) {
            super.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        @Override
        public NotificationBuilder setAutoCancel(boolean autoCancel) {
            super.setAutoCancel(autoCancel);
            return this;
        }

        @Override
        public NotificationBuilder setLocalOnly(boolean localOnly) {
            super.setLocalOnly(localOnly);
            return this;
        }

        @Override
        public NotificationBuilder setCategory(String category) {
            super.setCategory(category);
            return this;
        }

        @Override
        public NotificationBuilder setDefaults(int defaults) {
            super.setDefaults(defaults);
            return this;
        }

        @Override
        public NotificationBuilder setPriority(int priority) {
            super.setPriority(priority);
            return this;
        }

        @Override
        public NotificationBuilder addPerson(String uri) {
            super.addPerson(uri);
            return this;
        }

        @Override
        public NotificationBuilder setGroup(String groupKey) {
            super.setGroup(groupKey);
            return this;
        }

        @Override
        public NotificationBuilder setGroupSummary(boolean isGroupSummary) {
            super.setGroupSummary(isGroupSummary);
            return this;
        }

        @Override
        public NotificationBuilder setSortKey(String sortKey) {
            super.setSortKey(sortKey);
            return this;
        }

        @Override
        public NotificationBuilder addExtras(Bundle extras) {
            super.addExtras(extras);
            return this;
        }

        @Override
        public NotificationBuilder setExtras(Bundle extras) {
            super.setExtras(extras);
            return this;
        }

        @Override
        public NotificationBuilder addAction(int icon, CharSequence title, PendingIntent intent) {
            // Ignored with an error log, so actions can only be added through the overload that
            // delivers taps to the SDK receiver.
            logger.e("Failed attempt to call addAction(int,CharSequence,PendingIntent). Calling this method will have no effect. Please use addAction(Context context, int actionIcon, String actionLabel, String actionIdentifier) instead;");
            return this;
        }

        @Override
        public NotificationBuilder addAction(NotificationCompat.Action action) {
            logger.e("Failed attempt to call addAction(Action). Calling this method will have no effect. Please use addAction(Context context, int actionIcon, String actionLabel, String actionIdentifier) instead;");
            return this;
        }

        /**
         * Builds an action whose tap is delivered as a broadcast to the SDK receiver, instead of
         * using an intent supplied by the caller.
         */
        public NotificationBuilder addAction(Context context, int icon, String title, String actionIdentifier) {

            // The request code is the hash of the campaign id extra followed by the action
            // identifier; for example, campaign "c1" with "yes" hashes "c1yes". Different
            // identifiers normally give different codes, so the system does not treat their
            // PendingIntents as one. A missing campaign id is concatenated as "null".
            int notificationId = (getExtras().getString(CampaignWorkerQueue.EXTRA_CAMPAIGN_ID) + actionIdentifier).hashCode();

            Intent broadCastIntent = FaSdkReceiver.getBroadCastIntent(context, FaSdkReceiver.ACTION_NOTIFICATION);

            // All notification extras are copied before the identifier is added, so the receiver
            // gets the campaign data together with the action identifier.
            broadCastIntent.putExtras(getExtras());
            broadCastIntent.putExtra(PushManager.EXTRA_ACTION_IDENTIFIER, actionIdentifier);

            // FLAG_ONE_SHOT lets the intent fire only once, and FLAG_IMMUTABLE stops whoever sends
            // it from filling in or changing its contents.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, broadCastIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            super.addAction(new NotificationCompat.Action.Builder(icon, title, pendingIntent).build());
            return this;

        }

        @Override
        public NotificationBuilder setStyle(NotificationCompat.Style style) {
            super.setStyle(style);
            return this;
        }

        @Override
        public NotificationBuilder setColor(int argb) {
            super.setColor(argb);
            return this;
        }

        @Override
        public NotificationBuilder setVisibility(int visibility) {
            super.setVisibility(visibility);
            return this;
        }

        @Override
        public NotificationBuilder setPublicVersion(Notification notification) {
            super.setPublicVersion(notification);
            return this;
        }

        @Override
        public NotificationBuilder setCustomContentView(RemoteViews contentView) {
            super.setCustomContentView(contentView);
            return this;
        }

        @Override
        public NotificationBuilder setCustomBigContentView(RemoteViews contentView) {
            super.setCustomBigContentView(contentView);
            return this;
        }

        @Override
        public NotificationBuilder setCustomHeadsUpContentView(RemoteViews contentView) {
            super.setCustomHeadsUpContentView(contentView);
            return this;
        }

        @Override
        public NotificationBuilder setChannelId(String channelId) {
            super.setChannelId(channelId);
            return this;
        }

        @Override
        public NotificationBuilder setTimeoutAfter(long durationMs) {
            super.setTimeoutAfter(durationMs);
            return this;
        }

        @Override
        public NotificationBuilder setShortcutId(String shortcutId) {
            super.setShortcutId(shortcutId);
            return this;
        }

        @Override
        public NotificationBuilder setBadgeIconType(int icon) {
            super.setBadgeIconType(icon);
            return this;
        }

        @Override
        public NotificationBuilder setGroupAlertBehavior(int groupAlertBehavior) {
            super.setGroupAlertBehavior(groupAlertBehavior);
            return this;
        }

        @Override
        public NotificationBuilder extend(NotificationCompat.Extender extender) {
            super.extend(extender);
            return this;
        }

        @Override
        public NotificationBuilder setContentIntent(PendingIntent intent) {
            // The flag is set before delegating; as with setDeleteIntent, the first content intent
            // wins.
            if (!isContentIntentSet) {
                isContentIntentSet = true;
                super.setContentIntent(intent);
            }
            return this;
        }

    }

    /**
     * @deprecated DataWallet processing is deprecated.
     */
    @Deprecated
    public final static class DataWallet {

        private DataWallet() {

        }

        /**
         * @deprecated DataWallet processing is deprecated.
         */
        @Deprecated
        public static Policy getPolicy() {
            // Null before init.
            return isInitialized(hub) ? hub.getDataWallet().retrieveLatestLocalPolicy() : null;
        }

        /**
         * @deprecated DataWallet processing is deprecated.
         */
        @Deprecated
        public static boolean isRead() {
            if (isInitialized(hub)) {
                // Both accessors need the wallet to be enabled. When it is not, isRead logs and
                // returns false, and setIsRead logs and changes nothing.
                if (hub.getDataWallet().isEnabled()) {
                    return hub.getDataWallet().isPolicyRead();
                } else {
                    logger.e("Operation prohibited. Reason : DataWallet disabled.");
                }
            }
            return false;
        }

        /**
         * @deprecated DataWallet processing is deprecated.
         */
        @Deprecated
        public static void setIsRead(boolean isRead) {
            if (isInitialized(hub)) {
                if (!hub.getDataWallet().isEnabled()) {
                    logger.e("Operation prohibited. Reason : DataWallet disabled.");
                    return;
                }
                hub.getDataWallet().setPolicyRead(isRead);
            }
        }

    }

    public final static class UserAttributes {

        private UserAttributes() {

        }

        public static boolean setFirstName(String firstName) {
            // Each setter returns false before init and otherwise returns the attribute manager's
            // own success flag.
            return isInitialized(hub) && hub.getAttributeManager().setFirstName(firstName);
        }

        public static boolean setLastName(String lastName) {
            return isInitialized(hub) && hub.getAttributeManager().setLastName(lastName);
        }

        public static boolean setEmail(String email) {
            return isInitialized(hub) && hub.getAttributeManager().setEmail(email);
        }

        public static boolean setDateOfBirth(Date date) {
            return isInitialized(hub) && hub.getAttributeManager().setBirthDate(date);
        }

        public static boolean setGender(Gender gender) {
            return isInitialized(hub) && hub.getAttributeManager().setGender(gender);
        }

        @Deprecated
        public static boolean setGender(Integer value) {
            // Deprecated form taking a raw Integer; it goes to the manager's Integer overload
            // rather than the Gender one.
            return isInitialized(hub) && hub.getAttributeManager().setGender(value);
        }

        public static boolean setCountry(String country) {
            return isInitialized(hub) && hub.getAttributeManager().setCountry(country);
        }

        public static boolean setCity(String city) {
            return isInitialized(hub) && hub.getAttributeManager().setCity(city);
        }

        public static boolean setRegion(String region) {
            return isInitialized(hub) && hub.getAttributeManager().setRegion(region);
        }

        public static boolean setProfilePictureUrl(String profilePictureUrl) {
            return isInitialized(hub) && hub.getAttributeManager().setProfilePictureUrl(profilePictureUrl);
        }

        //ALL CUSTOM SETTERS

        public static boolean setNumber(String attributeKey, Integer value) {
            // These overloads differ only in boxed type and each goes to the matching manager
            // overload. Passing a bare null therefore needs a cast to pick one.
            return isInitialized(hub) && hub.getAttributeManager().setNumber(attributeKey, value);
        }

        public static boolean setNumber(String attributeKey, Long value) {
            return isInitialized(hub) && hub.getAttributeManager().setNumber(attributeKey, value);
        }

        public static boolean setNumber(String attributeKey, Double value) {
            return isInitialized(hub) && hub.getAttributeManager().setNumber(attributeKey, value);
        }

        public static boolean setNumber(String attributeKey, Float value) {
            return isInitialized(hub) && hub.getAttributeManager().setNumber(attributeKey, value);
        }

        public static boolean setNumber(String attributeKey, BigDecimal value) {
            return isInitialized(hub) && hub.getAttributeManager().setNumber(attributeKey, value);
        }

        public static boolean setBoolean(String attributeKey, Boolean value) {
            return isInitialized(hub) && hub.getAttributeManager().setBoolean(attributeKey, value);
        }

        public static boolean setString(String attributeKey, String value) {
            return isInitialized(hub) && hub.getAttributeManager().setString(attributeKey, value);
        }

        public static boolean setDate(String attributeKey, Date date) {
            return isInitialized(hub) && hub.getAttributeManager().setDate(attributeKey, date);
        }

        public static boolean setDateTime(String attributeKey, Date date) {
            return isInitialized(hub) && hub.getAttributeManager().setDateTime(attributeKey, date);
        }

        public static boolean clear(String attributeKey) {
            // clear forwards to the manager's delete, while clearSet forwards to empty on the same
            // key.
            return isInitialized(hub) && hub.getAttributeManager().delete(attributeKey);
        }

        public static boolean clearSet(String attributeKey) {
            return isInitialized(hub) && hub.getAttributeManager().empty(attributeKey);
        }

        /**
         * Adds the values one at a time and returns true only if the SDK is initialised and every
         * add succeeded. A failed add does not stop later adds: with values a, b and c where b
         * fails, all three are attempted and the result is false. With no values, the result is
         * just the initialisation state.
         */
        public static boolean addToSet(String attributeKey, String... values) {

            boolean hasSucceeded = isInitialized(hub);

            if (hasSucceeded) {
                for (String value : values) {
                    boolean hasAddSucceeded = hub.getAttributeManager().add(attributeKey, value);
                    if (hasSucceeded && hasAddSucceeded) {
                        hasSucceeded = true;
                    } else {
                        hasSucceeded = false;
                    }
                }
            }
            return hasSucceeded;

        }

        /**
         * Same rule as addToSet, calling remove for each value.
         */
        public static boolean removeFromSet(String attributeKey, String... values) {

            boolean hasSucceeded = isInitialized(hub);

            if (hasSucceeded) {
                for (String value : values) {
                    boolean hasRemoveSucceeded = hub.getAttributeManager().remove(attributeKey, value);
                    if (hasSucceeded && hasRemoveSucceeded) {
                        hasSucceeded = true;
                    } else {
                        hasSucceeded = false;
                    }
                }
            }
            return hasSucceeded;

        }

    }

    public final static class GDPR {

        /**
         * Both requests go through the internal GDPR helper onto the hub's request queue and
         * differ only in type. Before init they do nothing beyond the warning.
         */
        public static void requestToAccessMyData() {
            if (isInitialized(hub))
                com.dorbevex.android.internal.GDPR.requestData(com.dorbevex.android.internal.GDPR.TYPE.ACCESS_DATA, hub.getRequestWorkerQueue());
        }

        public static void requestToDeleteMyData() {
            if (isInitialized(hub))
                com.dorbevex.android.internal.GDPR.requestData(com.dorbevex.android.internal.GDPR.TYPE.DELETE_DATA, hub.getRequestWorkerQueue());
        }

    }

    /**
     * Drives the foreground monitor without a real Activity by replaying lifecycle callbacks with
     * one shared placeholder instance.
     */
    public final static class WatchFace {

        /**
         * Created once and reused, so the start, resume and stop callbacks all refer to the same
         * object.
         */
        private final static FAWatchFaceMockActivity faWatchFaceMockActivity = new FAWatchFaceMockActivity();

        private WatchFace() {

        }

        public static void enterBackground() {
            // The cast requires the hub's monitor to be a DefaultForegroundStateMonitor; any other
            // type throws ClassCastException.
            if (isInitialized(hub))
                ((DefaultForegroundStateMonitor)hub.getForegroundStateMonitor()).onActivityStopped(faWatchFaceMockActivity);
        }

        public static void enterForeground() {
            // Started is called before resumed, the order in which Android calls them when a real
            // Activity comes to the front.
            if (isInitialized(hub)) {
                ((DefaultForegroundStateMonitor)hub.getForegroundStateMonitor()).onActivityStarted(faWatchFaceMockActivity);
                ((DefaultForegroundStateMonitor)hub.getForegroundStateMonitor()).onActivityResumed(faWatchFaceMockActivity);
            }
        }

        /**
         * A bare subclass that only gives the callbacks an Activity to receive; it is constructed
         * directly and never launched.
         */
        private static final class FAWatchFaceMockActivity extends Activity {

        }

    }

}

/*
 * Holds the SDK's process-wide settings in a single enum instance. init stores the Context and
 * SharedPreferences once, and most static methods then read or write keys in those preferences or
 * query Android for device, locale, screen and package data. Package info, interface idiom and
 * country code are looked up on first use and kept in instance fields after that. Request pacing
 * uses two stored longs: saveRequestDelay records the server delay and schedules a repeating
 * broadcast, saveLastTimeDelay records a time, and shouldRequest compares the two. Methods that
 * use context or settings without a null check expect init to have run first.
 */
package com.dorbevex.android.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.norlenor.internal.OptInNotificationsState;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.utils.InstallationChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.NotificationsUtils;
import com.dorbevex.android.internal.utils.PrefsUtils;
import com.dorbevex.android.internal.utils.StringUtils;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * This class centralize a list of constant and some default settings. Also provide basic methods to get and format params
 */
public enum Configuration {INSTANCE;

    /**
     * Preference key for the user id read by getUserId and written by saveUserId; saving a null id
     * removes the key.
     */
    private static final String CUSTOMER_ID = "customer_id";

    /**
     * Key for the last recorded request time in milliseconds, written by saveLastTimeDelay and
     * compared against the delay in shouldRequest.
     */
    private static final String KEY_LAST_TIME = "com.norlenor.android.lastime";
    /**
     * Key for the minimum gap between requests in milliseconds; an absent value or 0 makes
     * shouldRequest always return true.
     */
    private static final String KEY_LAST_DELAY = "com.norlenor.android.delay";
    /**
     * Key under which getDeviceId persists the id it resolves, so the same value is returned on
     * later calls.
     */
    private static final String KEY_LOCAL_DEVICE_ID = "com.norlenor.android.device_id";

    private static final String SETTING_APP_LAUNCH_COUNT = "app_launch_count";
    private static final String SETTING_CAMPAIGN_ENABLE = "com.norlenor.campaign.enable";
    private static final String FCM_SENDER_ENABLED = "com.norlenor.fcm.fcm_enabled";
    private static final String SETTING_COUNTRY_CODE = "country_code";
    private static final String IDIOM_PHONE = "phone";
    private static final String IDIOM_TABLET = "tablet";
    private static final String IDIOM_WEARABLE = "wearable";
    /**
     * Prepended to every shared-data key, so setSharedData("a", v) writes the preference
     * "com.norlenor.data.a".
     */
    private static final String KEY_SHARED_DATA_PREFIX = "com.norlenor.data.";
    private static final String KEY_APP_NOTIFICATION_AUTHORIZATION = "notificationAuthorization";

    public static final String DORBEVEX_PREFERENCES = "dorbevex_preferences";

    private static final String sdkPlatform = DorbeVexSettings.DORBEVEX_SDK_PLATFORM;
    private static final String sdkVersion = "6.6.1";
    /**
     * Build.DEVICE is the device codename, not the marketing model; getDeviceType uses
     * manufacturer and model instead.
     */
    private static final String deviceModel = Build.DEVICE;
    private static final String deviceOs = Build.VERSION.RELEASE;

    private static final Ln logger = new Ln(Configuration.class);

    /**
     * Null until init succeeds; methods that null-check it fall back to defaults, and the rest
     * fail if called earlier.
     */
    private SharedPreferences settings;
    private Context context;
    private PackageInfo packageInfo = null;

    private String dorbeVexId;
    private OptInNotificationsState optInNotificationsState;

    private String countryCode;

    private String interfaceIdiom;

    private Platform platform = Platform.DEFAULT;

    /**
     * Static, so it is shared across the process and is not reset by init.
     */
    private static InAppTemplateCampaign currentCampaign;

    /**
     * Volatile so a change made on one thread is seen by isCampaignPaused on any other thread
     * without locking.
     */
    private static volatile boolean pauseCampaignDisplay;

    /**
     * Set by the first successful init; setCountryCode checks it to decide whether to load the
     * preferences itself.
     */
    boolean init = false;

    public enum Platform {
        DEFAULT,
        CORDOVA
    }

    /**
     * Callback contract for a change in whether location logs may be collected; nothing in this
     * class invokes it.
     */
    public interface ConfigurationChangeListener {
        void onCanCollectLocationLogsChanged(boolean canCollectLocationLogs);
    }

    public static Platform getPlatform() {
        return INSTANCE.platform;
    }

    public static void setPlatform(Platform platform) {
        INSTANCE.platform = platform;
    }

    public static void setCurrentCampaign(InAppTemplateCampaign currentCampaign) {
        Configuration.currentCampaign = currentCampaign;
    }

    public static InAppTemplateCampaign getCurrentCampaign() {
        return currentCampaign;
    }

    /**
     * Retrieve application name from context.
     *
     * @param context Current context
     * @return The label of the application
     */
    public static String getApplicationName(Context context) {
        // loadLabel resolves the label through the PackageManager, so a label defined as a string
        // resource comes back as its text.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static void init(Context context, SharedPreferences settings) {
        // A null settings object leaves init false, so a later call with valid settings can still
        // initialize.
        if (settings == null) {
            logger.d("Settings not initialized");
            return;
        }
        Configuration cfg = Configuration.INSTANCE;
        // Only the first successful call counts; later calls keep the original context and
        // settings even if different ones are passed.
        if(cfg.init) return;

        cfg.context = context;
        cfg.settings = settings;
        cfg.init = true;
    }

    public static SharedPreferences getSettings(Context context) {
        // Every caller gets the same app-private preferences file, the one setCountryCode falls
        // back to before init.
        return context.getSharedPreferences(Configuration.DORBEVEX_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * @param id dorbeVexId
     */
    public static synchronized void setDorbeVexId(String id) {
        // Synchronized on the same class lock as getDorbeVexId, so readers see the latest id set
        // here.
        INSTANCE.dorbeVexId = id;
    }

    /**
     * @param optInNotificationsState flag which defines notification opt-in
     */
    public static synchronized void setOptInNotificationsState(OptInNotificationsState optInNotificationsState) {
        INSTANCE.optInNotificationsState = optInNotificationsState;
    }

    public static synchronized String getDorbeVexId() {
        return INSTANCE.dorbeVexId;
    }

    public static void setPackageInfo(PackageInfo packageInfo) {
        // Presetting this cache makes getPackageInfo return it without querying the
        // PackageManager.
        INSTANCE.packageInfo = packageInfo;
    }

    /**
     * @return True if the application is in debug mode
     */
    public static boolean isApplicationInDebug() {
        if (INSTANCE.context == null) {
            return false;
        }

        // FLAG_DEBUGGABLE mirrors the manifest debuggable attribute, which debug builds set.
        return (INSTANCE.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static int getTimezoneOffset() {
        // Takes the default zone's offset at this instant, so daylight saving is included; for
        // UTC+2, 7200000 ms becomes 7200 seconds.
        long millisecondDate = new Date().getTime();
        long millisecondOffset = TimeZone.getDefault().getOffset(millisecondDate);
        return (int) (millisecondOffset / 1000);
    }

    public static String getTimeZoneName() {
        return TimeZone.getDefault().getID();
    }

    public static String getUserId() {
        // Requires init; returns null when no user id has been saved.
        return INSTANCE.settings.getString(Configuration.CUSTOMER_ID, null);
    }

    public static void saveUserId(String id) {
        INSTANCE.savePreference(Configuration.CUSTOMER_ID, id);
    }

    public static boolean getPushAuthorization() {
        // Both the app-level opt-in and the system notification switch must be on; either one off
        // yields false.
        boolean appNotificationEnabled = INSTANCE.optInNotificationsState.getOptInNotifications();
        boolean systemNotificationEnabled = NotificationsUtils.isNotificationEnabled(INSTANCE.context);
        return appNotificationEnabled && systemNotificationEnabled;
    }

    public static OptInNotificationsState getOptInNotificationsState() {
        return INSTANCE.optInNotificationsState;
    }

    public static String getDeviceId() {
        String dorbeVexId = null;
        if (INSTANCE.settings != null) {
            dorbeVexId = INSTANCE.settings.getString(KEY_LOCAL_DEVICE_ID, null);
            // A stored value that is null or only whitespace is replaced, but only when a context
            // is available; otherwise it is returned as is.
            if ((dorbeVexId == null || dorbeVexId.trim().length() == 0) && INSTANCE.context != null) {
                // ANDROID_ID comes from the system settings provider and is used as the first
                // fallback.
                dorbeVexId = Settings.Secure.getString(INSTANCE.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (dorbeVexId == null) {
                    // When the system gives no ANDROID_ID, a random UUID is generated so the
                    // device still gets an id.
                    dorbeVexId = UUID.randomUUID().toString();
                }
                // Persisting here means later calls read the stored id and never query the system
                // or generate a new UUID again.
                INSTANCE.savePreference(KEY_LOCAL_DEVICE_ID, dorbeVexId);
            }
        }
        return dorbeVexId;
    }

    public static String getDeviceType() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Manufacturer and model are joined with one space, and the result is passed to
        // StringUtils.truncate with a 64-character limit.
        return StringUtils.truncate(manufacturer + " " + model, 64);
    }

    public static String getDeviceModel() {
        return deviceModel;
    }

    public static String getOs() {
        return deviceOs;
    }

    public static String getLang() {
        // Before API 24 the configuration holds a single locale; from 24 the first entry of the
        // locale list, the user's top choice, is used. toString gives forms like "en_US".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return INSTANCE.context.getResources().getConfiguration().locale.toString();
        } else {
            return INSTANCE.context.getResources().getConfiguration().getLocales().get(0).toString();
        }
    }

    public static int getMcc() {
        // Android reports 0 here when the mobile country code is undefined, for example with no
        // SIM; getMnc behaves the same way.
        return INSTANCE.context.getResources().getConfiguration().mcc;
    }

    public static int getMnc() {
        return INSTANCE.context.getResources().getConfiguration().mnc;
    }

    public static boolean isJailbroken() {
        try {
            // Looks for su binaries and a superuser app at these fixed paths; any one existing
            // makes the result true.
            String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/.su",
                    "/system/usr/we-need-root/su-backup", "/system/xbin/mu", "/system/app/Superuser.apk"};
            boolean result = false;
            for (String path : paths) {
                // The OR keeps checking every remaining path even after a match.
                result |= new File(path).exists();
            }
            return result;
        } catch (Throwable t) {
        }

        // Any failure while checking the files reports false.
        return false;
    }

    public static String getBundleId() {
        return INSTANCE.context.getPackageName();
    }

    public static String getBundleVersionName() {
        // Goes through the lazy cache, so the PackageManager is queried at most once per
        // successful load; null when loading failed.
        PackageInfo packageInfo = INSTANCE.getPackageInfo();
        if (packageInfo != null) {
            return packageInfo.versionName;
        }
        return null;
    }

    public static int getBuildNumber() {
        PackageInfo packageInfo = INSTANCE.getPackageInfo();
        if (packageInfo != null) {
            // -1 signals that package info could not be loaded.
            return packageInfo.versionCode;
        }
        return -1;
    }

    public static String getDeviceDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            // Without a window manager the result is "retina", the same as any unmapped density.
            return "retina" ;
        }
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        int currentDensity = metrics.densityDpi;

        String stringDensity;
        // Only exact dpi values are mapped: 120, 160 and 240 give "normal", and 320, 480 and 640
        // give "hdpi". Any other value, such as 213, 280 or 400, falls to "retina".
        switch(currentDensity)
        {
            case 120:
            case 160:
            case 240:
                stringDensity = "normal";
                break;
            case 320:
            case 480:
            case 640:
                stringDensity = "hdpi";
                break;
            default:
                stringDensity = "retina";
        }

        return stringDensity;
    }

    public static int fromDp(double dp) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager == null) {
            // 0 is returned when no window manager is available, so callers get a zero size
            // instead of an exception.
            return 0;
        }

        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);

        // Multiplies dp by the display density, then the int cast drops the fraction: 16 dp at
        // density 2.0 gives 32 px, and 10.5 dp at 1.5 gives 15.75, which becomes 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, metrics);
    }

    public static int[] getDeviceDimensionInDp() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return new int[]{0, 0};
        }
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // density is a float, so this is float division before rounding: 1080 px at density 2.625
        // gives 411.43, which rounds to 411.
        int screenWidth = Math.round(metrics.widthPixels/metrics.density);
        int screenHeight = Math.round(metrics.heightPixels/metrics.density);

        return new int[]{screenWidth, screenHeight};
    }

    public static String getInterfaceIdiom() {
        // Computed on the first call and cached in the instance for the rest of the process.
        if (INSTANCE.interfaceIdiom != null) {
            return INSTANCE.interfaceIdiom;
        }

        INSTANCE.interfaceIdiom = INSTANCE.determineInterfaceIdiom();
        return INSTANCE.interfaceIdiom;
    }

    //region Counter methods

    /**
     * This method returns the number of times the user has launched the application
     *
     * @return Number of time the user launched the application
     */
    public static int getAppLaunchCount() {
        // Returns 0 until the first increment; requires init.
        return INSTANCE.settings.getInt(SETTING_APP_LAUNCH_COUNT, 0);
    }

    /**
     * This method increases by one the number of times the user has launched the application
     *
     */
    public static void incrementAppLaunchCount() {
        int launchCounter = getAppLaunchCount();
        // The pre-increment stores the new value, so the first call ever writes 1.
        INSTANCE.savePreference(SETTING_APP_LAUNCH_COUNT, ++launchCounter);
    }
    //endregion

    //region Private metrics method

    private synchronized PackageInfo getPackageInfo() {
        if (packageInfo == null) {
            // A failed load leaves the field null, so the next call tries the PackageManager
            // again.
            packageInfo = loadPackageInfo();
        }
        return packageInfo;
    }

    private PackageInfo loadPackageInfo() {
        PackageInfo packageInfo;
        try {
            // Flags 0 requests only the basic package fields, which include versionName and
            // versionCode.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.e("cannot load version name", e);
            packageInfo = null;
        }
        return packageInfo;
    }
    //endregion

    //region Preferences management
    private String determineInterfaceIdiom() {
        String interfaceIdiom = IDIOM_PHONE;
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Physical size per axis in inches is pixels divided by that axis's dpi.
            float widthInches = metrics.widthPixels / metrics.xdpi;
            float heightInches = metrics.heightPixels / metrics.ydpi;
            double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

            // The size check runs before the wearable check, so any diagonal of 6 inches or more
            // is "tablet". Example: 1080x1920 px at 420 dpi on both axes gives 2.57 and 4.57
            // inches, a diagonal of about 5.25, so the result is "phone" unless the device is a
            // watch.
            if (diagonalInches >= 6) {
                interfaceIdiom = IDIOM_TABLET;
            } else if (isWearable()) {
                interfaceIdiom = IDIOM_WEARABLE;
            }
        } catch (Exception e) {
            logger.e("An issue occured when determining idioms", e);
        }
        return interfaceIdiom;
    }

    private void savePreference(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        // A null value removes the key instead of storing null, so later reads return the caller's
        // default.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // Every savePreference overload and deletePreference finishes through
        // PrefsUtils.commitOrApply.
        PrefsUtils.commitOrApply(editor);
    }

    private void savePreference(String key, boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        PrefsUtils.commitOrApply(editor);
    }

    private void savePreference(String key, int value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        PrefsUtils.commitOrApply(editor);
    }

    private void savePreference(String key, long value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        PrefsUtils.commitOrApply(editor);
    }

    private void deletePreference(String key) {
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        PrefsUtils.commitOrApply(editor);
    }
    //endregion

    // region GETTERS : MISC
    public static String getSdkPlatform() {
        return sdkPlatform;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }
    // endregion

    //API Flags
    public static String getInAppAPIVersion(){
        return DorbeVexSettings.IN_APP_API_VERSION;
    }

    public void setPauseCampaignDisplay(boolean shouldPause) {
        // Although it is called on the instance, it sets the static volatile flag that
        // isCampaignPaused reads.
        pauseCampaignDisplay = shouldPause;
    }

    public static boolean isCampaignPaused() {
        return pauseCampaignDisplay;
    }

    public static boolean isWearable() {
        try {
            // FEATURE_WATCH is only checked on API 20 and later; older devices report false.
            // Failures such as a missing context are caught and also give false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                return INSTANCE.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
            }
        } catch (Exception e) {
            logger.d(e.toString());
        }
        return false;
    }

    //region Silence Campaign
    public static boolean isCampaignEnabled() {
        // Wearables always report campaigns as disabled, whatever the stored flag says.
        if (Configuration.isWearable()) {
            return false;
        }
        boolean isEnabled = true;
        if (INSTANCE.settings != null) {
            // Defaults to true, both before init and until disableCampaigns writes false.
            isEnabled = INSTANCE.settings.getBoolean(SETTING_CAMPAIGN_ENABLE, true);
        }
        return isEnabled;
    }

    public static void disableCampaigns() {
        if (INSTANCE.settings != null) {
            INSTANCE.savePreference(SETTING_CAMPAIGN_ENABLE, false);
        }
    }
    //endregion

    //region Validator

    /**
     * Manage the display of validator campaign
     *
     * @param isEnable boolean value to enable or disable the display
     */
    public static void showValidator(boolean isEnable) {
        if (INSTANCE.settings != null) {
            // Does nothing before init, so the choice is lost if made too early.
            INSTANCE.savePreference(InstallationChecker.KEY_SHOW_VALIDATOR, isEnable);
        }
    }

    /**
     * Check campaign validator
     * return True if the campaign validator is enable. False otherwise
     */
    public static boolean shouldShowValidator() {
        boolean isEnable = false;
        if (INSTANCE.settings != null) {
            // Defaults to false when nothing is stored or init has not run.
            isEnable = INSTANCE.settings.getBoolean(InstallationChecker.KEY_SHOW_VALIDATOR, false);
        }
        return isEnable;
    }
    //endregion

    //region Request delay
    /**
     * Save the delay from webservice and schedule the repeating send alarm.
     *
     * @param time Presented in milliseconds.
     */
    public static void saveRequestDelay(long time) {
        if (INSTANCE.settings != null) {
            // The delay is stored before scheduling, so shouldRequest uses the new value at once,
            // even when no alarm can be set.
            INSTANCE.savePreference(KEY_LAST_DELAY, time);
            Intent autoFireIntent = new Intent(INSTANCE.context, FaSdkReceiver.class);
            autoFireIntent.setAction(FaSdkReceiver.ACTION_FORCE_UPLOAD);
            AlarmManager am = (AlarmManager) INSTANCE.context.getSystemService(Context.ALARM_SERVICE);
            // Request code 0 with the same explicit intent gives an equal PendingIntent on every
            // call, so a new schedule replaces the previous repeating alarm. FLAG_IMMUTABLE is
            // required when targeting API 31 and later.
            PendingIntent sendPendingIntent = PendingIntent.getBroadcast(INSTANCE.context, 0, autoFireIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The first fire and the interval each add 2000 ms to the delay: a 30000 ms delay
            // fires about 32000 ms from now and then roughly every 32000 ms. Because the alarm is
            // inexact, the system may batch it, and RTC_WAKEUP wakes the device on wall-clock
            // time.
            long firstTime = TimeUtils.getCurrentTimeMillis() + time + 2000;
            long repeatAlarmAfter = time + 2000;
            if (am != null) {
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTime, repeatAlarmAfter, sendPendingIntent);
            }
        }
    }

    /**
     * Save the date when the last api request was sent to the server.
     *
     * @param time Presented in milliseconds.
     */
    public static void saveLastTimeDelay(long time) {
        if (INSTANCE.settings != null) {
            // Does nothing before init; the value is what shouldRequest measures elapsed time
            // from.
            INSTANCE.savePreference(KEY_LAST_TIME, time);
        }
    }

    /**
     * @return True if it's possible to send an api request, and false if not.
     * The function is based on the delay value.
     */
    public static boolean shouldRequest() {
        if (INSTANCE.settings == null) {
            // Before init, requests are never allowed.
            return false;
        }

        long delay = INSTANCE.settings.getLong(KEY_LAST_DELAY, 0);
        // A delay that was never received means no throttling.
        if (delay == 0) return true;

        long lastTime = INSTANCE.settings.getLong(KEY_LAST_TIME, 0);
        // If a delay is set but no time is recorded, the current time is stored and this call
        // refuses, so the first request waits one full delay.
        if (lastTime == 0) {
            saveLastTimeDelay(TimeUtils.getCurrentTimeMillis());
            return false;
        } else if (Math.abs(TimeUtils.getCurrentTimeMillis() - lastTime) > delay) {
            return true;
        }
        return false;
    }
    //endregion

    //region country code

    /**
     * Set the country code of user. If the start_session is already sent,you can only change the value once.
     * To update twice or more, the first country code have to be erased by server to be able to change.
     *
     * @param context Context used to load the settings when not initialized
     * @param code    | If NULL, the country code relating to IP address is collected by the server.
     *                |  If NOT NULL, the country code will be the following 2-letter code (ISO 3166-1 alpha 2).
     * @return True if the country code was stored
     */
    public boolean setCountryCode(Context context, String code) {

        // Without init, loads the private preferences file from the given context so the method
        // works early; this is the only use of the context argument.
        if (!init) INSTANCE.settings = getSettings(context);

        String currentCountryCode = getCountryCode();
        // Stores only when no code exists yet and a non-null code is given, or when the code
        // equals the current one. Current null with "FR" stores and returns true; current "FR"
        // with "FR" rewrites and returns true; current "FR" with "DE", or null with null, returns
        // false.
        if ((currentCountryCode == null && code != null) ||
                (currentCountryCode != null && currentCountryCode.equals(code))) {
            // The memory cache is updated together with the preference, so getCountryCode sees the
            // new value without reading storage.
            INSTANCE.countryCode = code;
            INSTANCE.savePreference(SETTING_COUNTRY_CODE, code);
            return true;
        }
        return false;
    }

    /**
     * @return User country code
     */
    public static String getCountryCode() {
        if (INSTANCE.countryCode == null) {
            // A stored null keeps the cache null, so storage is read again on each call until a
            // code exists; settings must be set.
            INSTANCE.countryCode = INSTANCE.settings.getString(SETTING_COUNTRY_CODE, null);
        }
        return INSTANCE.countryCode;
    }
    //endregion

    //region FCM
    public static boolean isFcmRegistrationEnabled() {
        boolean isEnabled = true;
        if (INSTANCE.settings != null) {
            // Defaults to true; this class only reads the key and never writes it.
            isEnabled = INSTANCE.settings.getBoolean(FCM_SENDER_ENABLED, true);
        }
        return isEnabled;
    }
    //endregion

    //region Datawallet synchronized
    public static String getCampaignData(String rowId, String key) {
        if (INSTANCE.settings == null) {
            return null;
        }

        // The preference key is rowId and key joined with no separator or prefix: "42" and "score"
        // read "42score".
        return INSTANCE.settings.getString(rowId + key, null);
    }

    public static void setCampaignData(String rowId, String key, String value) {
        if (INSTANCE.settings == null) {
            return;
        }

        // commit writes synchronously on the calling thread, and Android treats a null value like
        // a removal of the key.
        INSTANCE.settings.edit().putString(rowId + key, value).commit();
    }
    //endregion

    //region Shared Data API
    public static String getSharedData(String key) {
        if (INSTANCE.settings == null) {
            return null;
        }
        // Uses the same prefixed key as setSharedData; null before init or when the key is unset.
        return INSTANCE.settings.getString(KEY_SHARED_DATA_PREFIX + key, null);
    }

    public static void setSharedData(String key, String value) {
        if (INSTANCE.settings == null) {
            return;
        }
        // commit writes synchronously; a null value removes the prefixed key.
        INSTANCE.settings.edit().putString(KEY_SHARED_DATA_PREFIX + key, value).commit();
    }
    //endregion

    //region Notification
    public static void updateNotificationSettingsAuthorization(){
        if(INSTANCE.context == null){
            return;
        }

        boolean isEnabled = NotificationsUtils.isNotificationEnabled(INSTANCE.context);
        // The flag is stored as the string "true" or "false", readable back through
        // getSharedData("notificationAuthorization").
        String authorization = isEnabled ? "true" : "false";

        setSharedData(KEY_APP_NOTIFICATION_AUTHORIZATION, authorization);
    }

    public static int getRequestRetryCount() {
        // Returns the fixed retry count from DorbeVexSettings unchanged.
        return DorbeVexSettings.REQUEST_RETRY_VALUE;
    }

    //endregion

    public static int getRequestTimeout() {
        // Returns the fixed timeout constant from DorbeVexSettings unchanged.
        return DorbeVexSettings.REQUEST_TIMEOUT;
    }
}

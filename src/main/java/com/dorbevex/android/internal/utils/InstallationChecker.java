/*
 * Checks how the host app has integrated the SDK and reports the result as a dialog, an activity
 * launch or a log entry. createValidatorMessage gathers the location permissions, the manifest's
 * receivers and activities, and whether the TuneSDKInteractor identifiers match the SDK's own
 * device or user id. It also adds a crash-test flag and the device id, and renders everything as
 * HTML lines prefixed by status marks, with createConfigurationMessage supplying the opening
 * configuration section. displaySDKValidatorDialog fetches the configuration through the internal
 * component hub and shows that text with buttons that crash or restart the app. All members are
 * static and the class cannot be instantiated.
 */
package com.dorbevex.android.internal.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;

import com.norlenor.NorleNor;
import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.activities.DeviceIdActivity;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.FaSDKValidatorActivity;
import com.dorbevex.android.internal.activities.InAppTemplateActivity;
import com.dorbevex.android.internal.activities.InAppUrlActivity;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.utils.tune.IdentifierTag;
import com.dorbevex.android.internal.utils.tune.SDKName;
import com.dorbevex.android.internal.utils.tune.TuneErrorMessage;

import java.util.HashMap;
import java.util.Map;

public class InstallationChecker {

    private final static Ln logger = new Ln(InstallationChecker.class);

    /**
     * Fully qualified class names compared against the names the package manager reports for
     * manifest entries, so renaming or moving one of these classes changes what counts as
     * declared.
     */
    private static final String SIGNATURE_FASDK_RECEIVER = FaSdkReceiver.class.getName();
    private static final String SIGNATURE_IN_APP_TEMPLATE_ACTIVITY = InAppTemplateActivity.class.getName();
    private static final String SIGNATURE_IN_APP_URL_ACTIVITY = InAppUrlActivity.class.getName();
    private static final String SIGNATURE_DIALOG_ACTIVITY = DialogActivity.class.getName();
    private static final String SIGNATURE_DEVICE_ID_ACTIVITY = DeviceIdActivity.class.getName();
    private static final String SIGNATURE_FA_SDK_VALIDATOR_ACTIVITY = FaSDKValidatorActivity.class.getName();

    // Simulate an Html break line
    private static final String HTML_BREAK = "<br/>";
    // Simulate Html emojis
    private static final String CROSS_MARK = "\u274C";
    private static final String CHECK_MARK = "\u2705";
    private static final String WARNING_MARK = "\u2755";

    /**
     * Within this class, KEY_CRASH_NAME is used only as the message of the exception thrown by the
     * Test Crash button.
     */
    public static final String KEY_SHOW_VALIDATOR = "com.norlenor.key_crash_test";
    public static final String KEY_CRASH_NAME = "com.norlenor.crash_test";

    private InstallationChecker() {
        // Do nothing
    }

    /**
     * Runs every check first, then appends the sections in a fixed order: configuration, manifest,
     * Tune, crash test and device id, separated by break tags. A missing coarse location
     * permission, receiver or activity gets the cross mark, while a missing fine location
     * permission or Tune setup gets only the warning mark and is described as optional or
     * limiting. Before API level N the one-argument Html.fromHtml is used, because the overload
     * with flags only exists from N; flag 0 there is the legacy mode.
     */
    @SuppressWarnings("deprecation")
    static CharSequence createValidatorMessage(Context context,
                                               NorleNor.Configuration configuration) {
        boolean hasCoarseLocationPermission = PermissionsUtils.hasCoarseLocationPermission(context);
        boolean hasFineLocationPermission = PermissionsUtils.hasFineLocationPermission(context);
        boolean hasSDKReceivers = hasDeclaredSDKReceivers(context);
        boolean hasSDKActivities = hasDeclaredSDKActivities(context);
        boolean tuneConfiguration = isTuneSDKSet();


        StringBuilder message = new StringBuilder();
        message.append(createConfigurationMessage(configuration, context));
        message.append(HTML_BREAK);
        message.append("<b>Manifest</b>");
        message.append(HTML_BREAK);
        message.append(hasCoarseLocationPermission ? CHECK_MARK : CROSS_MARK)
                .append(" Coarse location permission")
                .append(HTML_BREAK);
        message.append(hasFineLocationPermission ? CHECK_MARK : WARNING_MARK)
                .append(" Fine location permission");
        if (!hasFineLocationPermission) {
            message.append(" (geofencing features won't work)");
        }
        message.append(HTML_BREAK);
        message.append(hasSDKReceivers ? CHECK_MARK : CROSS_MARK)
                .append(" SDK receivers are all declared")
                .append(HTML_BREAK);
        message.append(hasSDKActivities ? CHECK_MARK : CROSS_MARK)
                .append(" SDK activities are all declared");

        message.append(HTML_BREAK).append(HTML_BREAK);
        message.append("<b>Tune SDK </b>").append(HTML_BREAK);
        if (tuneConfiguration) {
            message.append(CHECK_MARK).append("  Tune SDK correctly set up");
        } else {
            message.append(WARNING_MARK).append(" Tune SDK absent or not correctly set up (optional)");
        }

        boolean isCrashedByTest = isCrashedByTest();
        message.append(HTML_BREAK).append(HTML_BREAK).append(HTML_BREAK);
        message.append("<b>Crash Test </b>").append(HTML_BREAK);
        if (isCrashedByTest) {
            message.append(CHECK_MARK).append(" Crash detected");
        } else {
            message.append(WARNING_MARK).append("No crash detected");
        }

        message.append(HTML_BREAK).append(HTML_BREAK);
        message.append("<b>Fa Device ID</b>").append(HTML_BREAK);
        // The device id is appended without escaping, so its text is parsed as part of the HTML.
        message.append(NorleNor.getDeviceId());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Html.fromHtml(message.toString());
        }

        return Html.fromHtml(message.toString(), 0);
    }

    /**
     * Returns true only when both ids are non-null and equal ignoring case, for example "AB12" and
     * "ab12". Each null id is logged separately through a TuneErrorMessage built from the map.
     * Both puts use the same tag key, so when both ids are null the second log sees the entry
     * replaced by TUNE. A non-null mismatch is logged with a null SDK name in the map.
     */
    private static boolean areIdsMatching(String tuneIdentifier, String norleNorIdentifier, IdentifierTag identifierTag) {
        Map<IdentifierTag, SDKName> messageMap = new HashMap<>();
        if (norleNorIdentifier == null) {
            messageMap.put(identifierTag, SDKName.FOLLOW_ANALYTICS);
            logTuneErrorMessage(TuneErrorMessage.fromTagAndSDK(messageMap));
        }

        if (tuneIdentifier == null) {
            messageMap.put(identifierTag, SDKName.TUNE);
            logTuneErrorMessage(TuneErrorMessage.fromTagAndSDK(messageMap));
        }

        if (norleNorIdentifier != null && tuneIdentifier != null) {
            if (tuneIdentifier.equalsIgnoreCase(norleNorIdentifier)) {
                return true;
            } else {
                messageMap.put(identifierTag, null);
                logTuneErrorMessage(TuneErrorMessage.fromTagAndSDK(messageMap));
            }
        }
        return false;
    }

    private static void logTuneErrorMessage(TuneErrorMessage tuneErrorMessage) {
        logger.e(tuneErrorMessage.message);
    }


    /**
     * Tries device ids first and falls back to user ids, so a match on either pair is enough; when
     * the device ids differ, both pairs get logged. Any exception from TuneSDKInteractor setup or
     * lookups means false. A ClassNotFoundException is treated as the optional library being
     * absent and logged at debug level, which Ln prints only in verbose mode.
     */
    private static boolean isTuneSDKSet() {
        try {
            TuneSDKInteractor tuneSDKInteractor = new TuneSDKInteractor();
            tuneSDKInteractor.setUp();

            if (areIdsMatching(tuneSDKInteractor.getTuneDeviceId(), NorleNor.getDeviceId(), IdentifierTag.DEVICE_ID_TAG)) {
                return true;
            }

            return areIdsMatching(tuneSDKInteractor.getTuneUserId(), NorleNor.getUserId(), IdentifierTag.USER_ID_TAG);
        } catch (Exception e) {
            if (e instanceof ClassNotFoundException) {
                logger.d("Optional Tune SDK is missing");
            } else {
                logger.e("Tune SDK is not properly set up");
            }
            return false;
        }
    }

    /**
     * Looks for a single receiver, matched by its fully qualified name. Returns false when the
     * manifest declares no receivers, since the array is then null, or when the package name is
     * not found.
     */
    @SuppressWarnings("deprecation")
    static boolean hasDeclaredSDKReceivers(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
            if (packageInfo.receivers == null) {
                return false;
            }

            boolean hasFaSdkReceiver = false;

            for (ActivityInfo receiver : packageInfo.receivers) {
                String name = receiver.name;
                if (name.equals(SIGNATURE_FASDK_RECEIVER)) {
                    hasFaSdkReceiver = true;
                }
            }
            return hasFaSdkReceiver;
        } catch (PackageManager.NameNotFoundException ignored) {
            // Nothing to do
        }
        return false;
    }

    /**
     * Requires all five SDK activities. The loop only sets flags, so declaration order does not
     * matter and extra activities are ignored; with four of the five present, for example, the
     * result is still false.
     */
    @SuppressWarnings("deprecation")
    static boolean hasDeclaredSDKActivities(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            ActivityInfo[] activityInfos = packageInfo.activities;
            if (activityInfos == null) {
                return false;
            }

            boolean hasTemplateActivities = false;
            boolean hasUrlActivities = false;
            boolean hasDialogActivity = false;
            boolean hasDeviceIdActivity = false;
            boolean hasValidatorActivity = false;

            for (ActivityInfo activityInfo : activityInfos) {
                String name = activityInfo.name;
                if (name.equals(SIGNATURE_IN_APP_TEMPLATE_ACTIVITY)) {
                    hasTemplateActivities = true;
                } else if (name.equals(SIGNATURE_IN_APP_URL_ACTIVITY)) {
                    hasUrlActivities = true;
                } else if (name.equals(SIGNATURE_DIALOG_ACTIVITY)) {
                    hasDialogActivity = true;
                } else if (name.equals(SIGNATURE_DEVICE_ID_ACTIVITY)) {
                    hasDeviceIdActivity = true;
                } else if (name.equals(SIGNATURE_FA_SDK_VALIDATOR_ACTIVITY)) {
                    hasValidatorActivity = true;
                }
            }
            return hasTemplateActivities && hasUrlActivities && hasDialogActivity && hasDeviceIdActivity && hasValidatorActivity;
        } catch (PackageManager.NameNotFoundException ignored) {
            // Nothing to do
        }
        return false;
    }

    /**
     * String concatenation calls toString on the Spanned result, so the log receives plain text
     * with the HTML tags removed.
     */
    public static void printSDKValidatorMessageInConsoleLog(Context context, NorleNor.Configuration configuration) {
        String message = "--------Checking NorleNor SDK setup--------\n" +
                createValidatorMessage(context, configuration) +
                "\n--------------------------------------------------\n";
        logger.i(message);
    }

    public static void displaySDKValidatorDialog(final Activity activity) {
        // A one-element array lets the anonymous callback store the configuration into a local
        // variable it could not otherwise assign.
        final NorleNor.Configuration[] configuration = new NorleNor.Configuration[1];
        NorleNorInternal.componentInit(new FaInternalComponent() {
            @Override
            public void init(Hub hub) {
                configuration[0] = hub.getNorleNorConfiguration();
            }
        });

        // The dialog is built only if the callback has already stored a configuration by the time
        // componentInit returns; otherwise nothing is shown.
        if (configuration[0] != null) {
            // The checks use the application context, while the dialog builder needs the activity
            // itself.
            Context context = activity.getApplicationContext();
            AlertDialog.Builder validatorDialogBuilder = new AlertDialog.Builder(activity);
            validatorDialogBuilder.setTitle("FA SDK Integration Check");
            validatorDialogBuilder.setMessage(InstallationChecker.createValidatorMessage(context, configuration[0]));
            validatorDialogBuilder.setPositiveButton("Test Crash", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Throwing from the click handler leaves the exception uncaught on the UI
                    // thread, so the app crashes with KEY_CRASH_NAME as the exception message.
                    throw new RuntimeException(KEY_CRASH_NAME);
                }
            });
            validatorDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Restarts the app from its launch intent; the three flags start a fresh task
                    // and clear the existing one. When the package has no launch intent nothing is
                    // started, and the dialog simply closes.
                    Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                    }
                }
            });

            AlertDialog dialog = validatorDialogBuilder.create();
            dialog.show();
        }
    }

    public static void showValidatorAtStart(boolean shouldShowValidator) {
        Configuration.showValidator(shouldShowValidator);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when the context is not an activity, such as an
     * application context; any failure to start the activity is swallowed.
     */
    public static void displayValidator(Context context) {
        try {
            Intent intent = new Intent(context, FaSDKValidatorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Delegates to Configuration.shouldShowValidator; the result decides whether the crash-test
     * section reports a detected crash.
     */
    public static boolean isCrashedByTest() {
        return Configuration.shouldShowValidator();
    }

    /**
     * Returns the builder rather than a String so createValidatorMessage can append it directly.
     * Getter values go through StringBuilder.append, so a null prints as the word null and
     * booleans as true or false.
     */
    static StringBuilder createConfigurationMessage(NorleNor.Configuration configuration, Context context) {
        StringBuilder message = new StringBuilder();
        message.append("<b>Configuration</b>");
        message.append(HTML_BREAK);

        message.append("OptInAnalyticsDefault : ")
                .append(configuration.getOptInAnalyticsDefault())
                .append(HTML_BREAK);

        message.append("Archive Push Messages : ")
                .append(configuration.getArchivePushMessages())
                .append(HTML_BREAK);

        message.append("Archive InApp Messages : ")
                .append(configuration.getArchiveInAppMessages())
                .append(HTML_BREAK);

        message.append("Notification Channel Name : ")
                .append(configuration.getNotificationChannelName(context))
                .append(HTML_BREAK);

        message.append("IsDataWalletEnabled : ")
                .append(configuration.isDataWalletEnabled())
                .append(HTML_BREAK);

        message.append("Default Policy File Path : ")
                .append(configuration.getDefaultPolicyFilePath())
                .append(HTML_BREAK);

        String apiKey = configuration.getApiKey();

        // A null or empty key shows the cross mark with no value, while a present key is printed
        // in full.
        if (apiKey != null && !apiKey.isEmpty()) {
            message.append(CHECK_MARK)
                    .append(" ApiKey : ")
                    .append(apiKey)
                    .append(HTML_BREAK);
        } else {
            message.append(CROSS_MARK)
                    .append(" ApiKey")
                    .append(HTML_BREAK);
        }

        message.append("Environment Protocol : ")
                .append(configuration.getEnvironmentProtocol())
                .append(HTML_BREAK);

        message.append("Environment Domain : ")
                .append(configuration.getEnvironmentDomain())
                .append(HTML_BREAK);

        String environment = configuration.getEnvironment();
        // Unlike the other fields, the environment line is left out entirely when the value is
        // null or empty.
        if (environment != null && !environment.isEmpty()) {
            message.append("Environment : ")
                    .append(environment)
                    .append(HTML_BREAK);
        }

        message.append("ApiMode : ")
                .append(configuration.getApiMode())
                .append(HTML_BREAK);

        message.append("IsVerbose : ")
                .append(configuration.isVerbose())
                .append(HTML_BREAK);

        message.append("MaxBackgroundTimeWithinSession : ")
                .append(configuration.getMaxBackgroundTimeWithinSession())
                .append(HTML_BREAK);

        return message;
    }
}

/*
 * Reads application meta-data from the package manager on every call, with no caching. Each entry
 * becomes a string, a Boolean, or a new instance of a class the host names. The two factory
 * getters fall back to a plain NorleNor.Configuration or a DefaultMessageHandler when the entry is
 * absent or the class cannot be built, so neither returns null. getCustomizedConfiguration also
 * sets the logger's verbosity as a side effect.
 */
package com.norlenor.configuration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.norlenor.NorleNor;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.push.DefaultMessageHandler;
import com.dorbevex.android.internal.utils.Ln;

/**
 * Reads the SDK settings that the host app puts in its manifest as application meta-data.
 * Every getter gives null when its entry is absent.
 */
public final class ManifestConfiguration {

    private static final Ln logger = new Ln(ManifestConfiguration.class);

    public static final String KEY_API_KEY = "com.norlenor.API_KEY";
    public static final String KEY_ENV = "com.norlenor.ENV";
    public static final String KEY_ENV_DOMAIN = "com.norlenor.ENV_DOMAIN";
    public static final String KEY_ARCHIVE_PUSH_MESSAGES = "com.norlenor.ARCHIVE_PUSH_MESSAGES";
    public static final String KEY_ARCHIVE_IN_APP_MESSAGES = "com.norlenor.ARCHIVE_IN_APP_MESSAGES";
    public static final String KEY_VERBOSE = "com.norlenor.VERBOSE";
    public static final String KEY_CONFIGURATION_CLASS = "com.norlenor.CONFIGURATION_CLASS";
    public static final String KEY_MESSAGE_HANDLER_CLASS = "com.norlenor.MESSAGE_HANDLER_CLASS";

    private ManifestConfiguration() {
    }

    /**
     * The host's NorleNor.Configuration subclass named in the manifest, or a plain configuration.
     * The manifest's verbose flag, when present, wins over the configuration's own.
     */
    public static NorleNor.Configuration getCustomizedConfiguration(Context context) {
        // A class that cannot be loaded, built or cast gives null here and is replaced by a
        // default configuration just below.
        NorleNor.Configuration configuration = newInstance(context, KEY_CONFIGURATION_CLASS, NorleNor.Configuration.class);
        if (configuration == null) {
            configuration = new NorleNor.Configuration();
        }
        // Verbosity is set after the instance exists, so a subclass's own isVerbose applies when
        // the manifest has no flag. A manifest flag of false still turns logging off even if the
        // configuration says true.
        Boolean verbose = getBoolean(context, KEY_VERBOSE);
        Ln.setVerbose(verbose != null ? verbose : configuration.isVerbose());
        return configuration;
    }

    public static String getEnvDomain(Context context) {
        return getString(context, KEY_ENV_DOMAIN);
    }

    public static String getApiKey(Context context) {
        return getString(context, KEY_API_KEY);
    }

    public static String getEnv(Context context) {
        return getString(context, KEY_ENV);
    }

    public static Boolean getMessagePush(Context context) {
        return getBoolean(context, KEY_ARCHIVE_PUSH_MESSAGES);
    }

    public static Boolean getMessageInApp(Context context) {
        return getBoolean(context, KEY_ARCHIVE_IN_APP_MESSAGES);
    }

    /**
     * The host's handler named in the manifest, or the SDK's default handler.
     */
    public static MessageHandler getMessageHandlerFromManifest(Context context) {
        MessageHandler handler = newInstance(context, KEY_MESSAGE_HANDLER_CLASS, MessageHandler.class);
        return handler != null ? handler : new DefaultMessageHandler();
    }

    /**
     * A missing package name and a bundle without meta-data both give null, which every caller
     * reads as an absent entry.
     */
    private static Object getValue(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData.get(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String getString(Context context, String key) {
        Object value = getValue(context, key);
        // String.valueOf keeps non-string meta-data usable: an integer entry of 42 comes back as
        // "42".
        return value != null ? String.valueOf(value) : null;
    }

    private static Boolean getBoolean(Context context, String key) {
        Object value = getValue(context, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Non-Boolean values go through Boolean.valueOf, which is true only for the text "true" in
        // any case. "TRUE" gives true, while "yes" or the integer 1 gives false.
        return value != null ? Boolean.valueOf(String.valueOf(value)) : null;
    }

    private static <T> T newInstance(Context context, String key, Class<T> type) {
        String className = getString(context, key);
        if (className == null) {
            return null;
        }
        // A leading dot is read as relative to the package name, so ".MyConfig" in package
        // com.example.app becomes com.example.app.MyConfig.
        if (className.startsWith(".")) {
            className = context.getPackageName() + className;
        }
        try {
            // The class needs a no-argument constructor. A missing class, a missing or
            // inaccessible constructor, a constructor that throws, or a class of the wrong type
            // all end in the catch below.
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            logger.e("Could not create " + className + " named by " + key + " in the manifest.", e);
            return null;
        }
    }
}

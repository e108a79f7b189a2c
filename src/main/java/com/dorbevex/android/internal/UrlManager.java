/*
 * Builds the SDK's endpoint URLs from a protocol, an environment, a domain and an optional
 * redirection token. Protocol, environment and domain are read from the shared preferences file,
 * falling back to the constructor defaults. They are reread only when refreshSdkProtocol runs. The
 * redirection token lives in a separate preferences file and is loaded once, in the constructor.
 * When the subdomain flag is set, hosts get a leading label and the domain is prefixed with a dot.
 * That label is "auth", "api", the token itself, or "sor-" plus the token.
 */
package com.dorbevex.android.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URL;

public class UrlManager {

    static final String PREFERENCES_NAME = "url_manager.preferences";
    static final String KEY_PROTOCOL = "com.dorbevex.prefs.key_protocol";
    static final String KEY_ENVIRONMENT = "com.dorbevex.prefs.key_environment";
    static final String KEY_DOMAIN = "com.dorbevex.prefs.key_domain";
    static final String KEY_REDIRECTION_TOKEN = "com.dorbevex.prefs.key_redirection_token";

    private final Context mContext;

    private final String mDefaultEnvironmentProtocol;
    private final String mDefaultEnvironment;
    private final String mDefaultEnvironmentDomain;
    private final boolean mHasEnvironmentSubdomain;

    private String mProtocol;
    private String mEnvironment;
    private String mDomain;

    /**
     * Loaded from preferences at construction and replaced by setRedirectionToken. Hosts include
     * it only when the subdomain flag is set.
     */
    private String mRedirectionToken;

    public UrlManager(Context context,
                      String defaultEnvironmentProtocol,
                      String defaultEnvironment,
                      String defaultEnvironmentDomain,
                      boolean hasEnvironmentSubdomain){
        mContext = context;

        mDefaultEnvironmentProtocol = defaultEnvironmentProtocol;
        mDefaultEnvironment = defaultEnvironment;
        mDefaultEnvironmentDomain = defaultEnvironmentDomain;
        mHasEnvironmentSubdomain = hasEnvironmentSubdomain;

        // Host parts are resolved before the redirection token is loaded. Neither step depends on
        // the other's result.
        refreshSdkProtocol();

        loadPreferences();
    }

    /**
     * The new value is used in memory at once, but savePreferences writes it only when it is
     * non-null. Passing null therefore leaves the previously stored token on disk.
     */
    public void setRedirectionToken(String redirectionToken) {
        mRedirectionToken = redirectionToken;
        savePreferences();
    }

    public synchronized URL getUploadAttributeUrl() {
        String domain = getDomain();
        return createURL(mProtocol + (mHasEnvironmentSubdomain ? "://sor-" + mRedirectionToken : "://") + getEnvironment() + domain + DorbeVexSettings.SEND_ATTRIBUTE_PROD);
    }

    public void refreshSdkProtocol() {
        mProtocol = getConfigurationProtocol();

        mEnvironment = getConfigurationEnvironment();

        mDomain = getConfigurationEnvironmentDomain();
    }

    public synchronized URL getAuthUrl() {
        // Uses the fixed host label "auth" in place of the redirection token.
        return createURL(mProtocol + (mHasEnvironmentSubdomain ? "://auth" : "://") + getEnvironment() + getDomain() + DorbeVexSettings.SERVICE_DOMAIN_PROD);
    }

    public synchronized URL getSessionIdUrl() {
        return getUrlLog(DorbeVexSettings.SERVICE_ID_PROD);
    }

    public synchronized URL getSendLogsUrl() {
        return getUrlLog(DorbeVexSettings.SEND_LOGS_PROD);
    }

    public synchronized URL getCampaignsUrl() {
        return getUrlLog(DorbeVexSettings.CAMPAIGNS_PROD);
    }

    public synchronized URL getHeapDumpUrl() {
        return getUrlLog(DorbeVexSettings.HEAPDUMP_UPLOAD);
    }

    public URL getDataWalletPolicyUrl() {
        return getUrlLog(DorbeVexSettings.DATAWALLET_POLICY);
    }

    public URL getGDPRDataCollectUrl() {
        return getUrlLog(DorbeVexSettings.GDPR_COLLECT);
    }

    public URL getGDPRDeleteDataUrl() {
        return getUrlLog(DorbeVexSettings.GDPR_DELETE);
    }

    public synchronized URL getNotificationsUrl() {
        return getUrlLog(DorbeVexSettings.NOTIFICATION_PROD);
    }

    private URL getUrlLog(String path) {
        // Shared by most endpoints. With the flag set, the redirection token is the first host
        // label, so token "t1" with environment "dev" gives host "t1-dev" followed by the dotted
        // domain.
        return createURL(mProtocol + "://" + (mHasEnvironmentSubdomain ? mRedirectionToken : "") + getEnvironment() + getDomain() + path);
    }

    /**
     * A malformed string is logged and yields null, so callers of every URL getter can receive
     * null.
     */
    private URL createURL(String urlStr) {
        try {
            return new URL(urlStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String getEnvironment() {
        // An empty environment adds nothing to the host. A value such as "dev" becomes "-dev" and
        // is appended directly after the leading label.
        return mEnvironment.isEmpty() ? mEnvironment : "-" + mEnvironment;
    }

    private String getDomain() {
        // The dot is needed only when a subdomain label precedes the domain.
        return (mHasEnvironmentSubdomain ? "." : "") + mDomain;
    }

    public URL getDeviceRegistrationURL() {
        String environment = getEnvironment();
        String domain = getDomain();

        // Uses the fixed host label "api" for device registration.
        return createURL(mProtocol + "://" + (mHasEnvironmentSubdomain ? "api" : "") + environment + domain + DorbeVexSettings.DEVICE_REGISTRATION_URL);
    }

    private void savePreferences() {
        if (mRedirectionToken != null) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            // commit writes synchronously, so the token is on disk before this method returns.
            prefs.edit().putString(KEY_REDIRECTION_TOKEN, mRedirectionToken ).commit();
        }
    }

    private void loadPreferences() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mRedirectionToken = prefs.getString(KEY_REDIRECTION_TOKEN, null);
    }

    public String getConfigurationProtocol() {
        // A stored preference wins over the default passed to the constructor. Each call reads the
        // preferences file again.
        return getSettings().getString(KEY_PROTOCOL, mDefaultEnvironmentProtocol);
    }

    public String getConfigurationEnvironment() {
        return getSettings().getString(KEY_ENVIRONMENT, mDefaultEnvironment);
    }

    public String getConfigurationEnvironmentDomain() {
        return getSettings().getString(KEY_DOMAIN, mDefaultEnvironmentDomain);
    }

    SharedPreferences getSettings() {
        // This is the shared SDK preferences file, not the file that holds the redirection token.
        return mContext.getSharedPreferences(Configuration.DORBEVEX_PREFERENCES, Context.MODE_PRIVATE);
    }
}

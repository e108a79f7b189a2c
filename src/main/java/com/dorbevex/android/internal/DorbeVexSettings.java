/*
 * Package-private constants for the SDK: the platform name, relative service paths, request retry
 * and timeout values, and the in-app API version. Several are returned unchanged through
 * Configuration getters.
 */
package com.dorbevex.android.internal;

/**
 * This class contains all constants used to define some business settings
 *
 */
class DorbeVexSettings {

    static final String DORBEVEX_SDK_PLATFORM = "Android";

    /**
     * Every path starts with "/" and carries no host.
     */
    static final String SERVICE_DOMAIN_PROD = "/api/deployment";
    static final String SERVICE_ID_PROD = "/api/sessionId";
    static final String SEND_ATTRIBUTE_PROD = "/api/attribute_values";
    static final String SEND_LOGS_PROD = "/api/logs";
    static final String CAMPAIGNS_PROD = "/api/campaigns";
    static final String NOTIFICATION_PROD = "/api/notification";
    static final String DEVICE_REGISTRATION_URL = "/api/user_test_devices/register_device_id";
    static final String HEAPDUMP_UPLOAD = "/api/heapdump";
    static final String GDPR_COLLECT = "/api/gdpr/collect";
    static final String GDPR_DELETE = "/api/gdpr/erasure";
    static final String DATAWALLET_POLICY = "/api/data_wallet/policy";
    /**
     * Read by Configuration.getRequestRetryCount and getRequestTimeout respectively.
     */
    static final int REQUEST_RETRY_VALUE = 10;
    static final int REQUEST_TIMEOUT = 25000;

    static final String IN_APP_API_VERSION  = "1.0";
}

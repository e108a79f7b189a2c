package com.dorbevex.android.internal.utils.tune;

/**
 * The identifiers that the SDK validator compares with the Tune SDK's.
 */
public enum IdentifierTag {
    /**
     * These are the keys of the map that TuneErrorMessage.fromTagAndSDK reads.
     */
    DEVICE_ID_TAG,
    USER_ID_TAG
}

/*
 * Maps an identifier kind and an SDK to the message for the SDK validator. A named SDK means that
 * SDK lacks the id; a null SDK means both SDKs have the id but the values differ. fromTagAndSDK
 * returns the constant matching the first map entry that fits.
 */
package com.dorbevex.android.internal.utils.tune;

import java.util.Map;

/**
 * What the SDK validator reports when an identifier is missing on one side or differs.
 */
public enum TuneErrorMessage {
    DEVICE_ID_MISSING_IN_SDK(IdentifierTag.DEVICE_ID_TAG, SDKName.FOLLOW_ANALYTICS,
            "The device id of the NorleNor SDK is not set."),
    DEVICE_ID_MISSING_IN_TUNE(IdentifierTag.DEVICE_ID_TAG, SDKName.TUNE,
            "The device id of the Tune SDK is not set."),
    /**
     * A null sdkName is what fromTagAndSDK matches for a map entry whose value is null.
     */
    DEVICE_IDS_DIFFER(IdentifierTag.DEVICE_ID_TAG, null,
            "The device ids of the NorleNor SDK and the Tune SDK differ."),
    USER_ID_MISSING_IN_SDK(IdentifierTag.USER_ID_TAG, SDKName.FOLLOW_ANALYTICS,
            "The user id of the NorleNor SDK is not set."),
    USER_ID_MISSING_IN_TUNE(IdentifierTag.USER_ID_TAG, SDKName.TUNE,
            "The user id of the Tune SDK is not set."),
    USER_IDS_DIFFER(IdentifierTag.USER_ID_TAG, null,
            "The user ids of the NorleNor SDK and the Tune SDK differ.");

    private final IdentifierTag tag;
    private final SDKName sdkName;
    public final String message;

    TuneErrorMessage(IdentifierTag tag, SDKName sdkName, String message) {
        this.tag = tag;
        this.sdkName = sdkName;
        this.message = message;
    }

    /**
     * @param tagAndSDK One identifier with the SDK whose id is missing, or with null when the ids
     *                  differ.
     */
    public static TuneErrorMessage fromTagAndSDK(Map<IdentifierTag, SDKName> tagAndSDK) {
        // Entries are tried in the map's iteration order, and the first matching one wins; for
        // example, {USER_ID_TAG: TUNE} gives USER_ID_MISSING_IN_TUNE.
        for (Map.Entry<IdentifierTag, SDKName> entry : tagAndSDK.entrySet()) {
            for (TuneErrorMessage message : values()) {
                if (message.tag == entry.getKey() && message.sdkName == entry.getValue()) {
                    return message;
                }
            }
        }
        // Any non-null key, with any value, matches one of the six constants. So this line is
        // reached only for an empty map or a null key.
        return DEVICE_IDS_DIFFER;
    }
}

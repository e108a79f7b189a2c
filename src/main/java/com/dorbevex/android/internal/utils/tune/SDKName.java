package com.dorbevex.android.internal.utils.tune;

/**
 * The SDKs whose identifiers the SDK validator compares: this one and Tune.
 */
public enum SDKName {
    /**
     * TuneErrorMessage pairs this value with its messages about the NorleNor SDK.
     */
    FOLLOW_ANALYTICS,
    TUNE
}

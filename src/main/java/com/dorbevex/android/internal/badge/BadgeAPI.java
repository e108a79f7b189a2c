package com.dorbevex.android.internal.badge;

/**
 * Manages the badge count on the device.
 */
public interface BadgeAPI {

    /**
     * Updates the current badge count.
     *
     * @param value Value of the update. This value can be positive( to add) or negative (to remove) to the existing value.
     * @return Current instance of the BadgeManager.
     */
    BadgeManager updateBy(Integer value);

    /**
     * Sets the badge count.
     *
     * @param value Value to set.
     * @return Current instance of the BadgeManager.
     */
    BadgeManager set(Integer value);

    /**
     * Gets the badge count.
     *
     * @return Badge count.
     */
    Integer get();

}

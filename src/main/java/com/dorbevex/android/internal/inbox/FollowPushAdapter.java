package com.dorbevex.android.internal.inbox;

/**
 * Something that can be kept in the inbox as a message.
 */
public interface FollowPushAdapter {

    FollowMessage createFollowMessage();

}

/*
 * Files push and in-app messages into the database under a type tag and reads them back per tag;
 * whether a message is stored at all depends on the two archive flags given to the constructor.
 */
package com.dorbevex.android.internal.inbox;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.storage.Database;

import java.util.List;

/**
 * The inbox of push and in-app messages, kept apart by type in the database. Each kind is kept
 * only when the configuration archives it.
 */
public class InboxManager {

    private static final String TYPE_PUSH = "push";
    private static final String TYPE_IN_APP = "inapp";
    /**
     * Read states written to the database; markAsUnread writes STATE_UNREAD through the same
     * database call.
     */
    public static final int STATE_READ = 0;
    public static final int STATE_UNREAD = -1;

    private final Database database;
    private final boolean archivePushMessages;
    private final boolean archiveInAppMessages;

    public InboxManager(Database database, boolean archivePushMessages, boolean archiveInAppMessages) {
        this.database = database;
        this.archivePushMessages = archivePushMessages;
        this.archiveInAppMessages = archiveInAppMessages;
    }

    /**
     * Stores or updates a message; a message already read stays read.
     */
    public void save(FollowMessage message) {
        // Push is checked first; an in-app message with in-app archiving off, for example, gets
        // null and is dropped.
        String type = message.isPush() && archivePushMessages ? TYPE_PUSH
                : message.isInApp() && archiveInAppMessages ? TYPE_IN_APP : null;
        if (type == null) {
            return;
        }
        database.save(message, type);
        // Runs after save, so the stored row ends as STATE_READ whatever save wrote.
        if (message.isRead()) {
            database.markAsRead(STATE_READ, message.getId());
        }
    }

    public List<NorleNor.Message> getPush() {
        return database.getFollowPushMessages(TYPE_PUSH);
    }

    public List<NorleNor.Message> getInApp() {
        return database.getFollowPushMessages(TYPE_IN_APP);
    }

    public FollowMessage get(String id) {
        return database.getFollowPushMessage(id);
    }

    public void markAsRead(String... ids) {
        database.markAsRead(STATE_READ, ids);
    }

    public void markAsUnread(String... ids) {
        database.markAsRead(STATE_UNREAD, ids);
    }

    public void delete(String... ids) {
        database.deleteFollowMessage(ids);
    }
}

/*
 * Lists, for each table, the column names to request in queries, as fixed arrays. When an array is
 * passed as a query's projection, the cursor's columns come back in the array's order, so any
 * reader that reads by position depends on it: in SessionEntry, index 0 is "_id" and index 2 is
 * "session_id". Adding, removing or reordering a name shifts every later index.
 */
package com.dorbevex.android.internal.storage;

/**
 * The columns that Database reads from each table (see DataBaseHelper for the schema).
 */
final class Contracts {

    private Contracts() {
    }

    static final class SessionEntry {
        static final String[] ALL_COLUMNS = {"_id", "session_local_id", "session_id", "start_date", "id_date", "closed",
                "appVersion", "sessionTimeOut", "buildNumber", "osVersion", "languageCode", "countryCode",
                "timeZoneOffset", "timeZoneName", "sdkVersion", "mobileCountryCode", "mobileNetworkCode"};
    }

    /**
     * Lists no "_id" column, so rows read with this projection carry no row id.
     */
    static final class AttributeEntry {
        static final String[] ALL_COLUMNS = {"customer_id", "customer_id_type", "attribute_key", "attribute_value",
                "attribute_type", "attribute_added_time", "action_type"};
    }

    static final class FollowPushMessageEntry {
        static final String[] ALL_COLUMNS = {"id", "type", "data", "state", "added_time"};
    }

    static final class CampaignEntry {
        static final String[] ALL_COLUMNS = {"_id", "identifier", "has_trigger", "name", "start_date", "end_date",
                "type", "content", "viewed", "triggered", "canceled", "in_app_delay"};
    }

    static final class CampaignTriggerConfEntry {
        static final String[] ALL_COLUMNS = {"_id", "campaign_identifier", "every_time", "boolean_logic"};
    }

    static final class CampaignTriggerEntry {
        static final String[] ALL_COLUMNS = {"_id", "trigger_conf_identifier", "campaign_identifier", "boolean_logic",
                "app_launch_count"};
    }

    static final class CampaignGeofencingAreaEntry {
        static final String[] ALL_COLUMNS = {"_id", "trigger_conf_identifier", "campaign_identifier", "area_id",
                "latitude", "longitude", "radius"};
    }

    /**
     * Has the same columns as CampaignTriggerConfEntry without "every_time". boolean_logic matches
     * the logic that CampaignTriggerUnlessEvent carries.
     */
    static final class CampaignTriggerConfUnlessEventEntry {
        static final String[] ALL_COLUMNS = {"_id", "trigger_conf_identifier", "campaign_identifier", "boolean_logic"};
    }

    /**
     * threshold, count and operator line up with Operator.compare(count, threshold). The operator
     * column holds the operator's text, such as ">=", which Operator.fromString turns back into
     * the constant.
     */
    static final class CampaignEventConfEntry {
        static final String[] ALL_COLUMNS = {"_id", "trigger_identifier", "campaign_identifier", "identifier",
                "threshold", "count", "operator"};
    }

    static final class CampaignEventEntry {
        static final String[] ALL_COLUMNS = {"_id", "event_conf_identifier", "campaign_identifier", "name",
                "is_unless_event", "type", "detail_string", "detail_hash", "unless_event_triggered"};
    }
}

/*
 * Exercises the started SDK end to end under Robolectric through the public NorleNor calls. Each
 * test acts, then checks with SQL the rows the SDK wrote to its database. Where sending matters,
 * it also polls the test backend until the matching request arrives. hub and backend come from
 * StartedSdkTest, and rows reads the hub's database through SdkTestSupport, giving each row back
 * as one string.
 */
package com.norlenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import com.dorbevex.android.internal.listener.FaSdkReceiver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends StartedSdkTest {

    private List<String> rows(String sql) {
        return SdkTestSupport.rows(hub, sql);
    }

    private List<String> logNames() {
        return rows("SELECT log_name FROM logs ORDER BY _id");
    }

    @Test
    public void eventsAndErrorsAreStoredInEachFormAndInvalidNamesRefused() {
        assertTrue(NorleNor.logEvent("open"));
        assertTrue(NorleNor.logEvent("buy", "book"));
        assertTrue(NorleNor.logEvent("pay", Collections.singletonMap("amount", "12")));
        assertTrue(NorleNor.logError("fail"));
        assertTrue(NorleNor.logError("timeout", "30s"));
        assertTrue(NorleNor.logError("crashy", Collections.singletonMap("screen", "cart")));
        assertFalse(NorleNor.logEvent(" "));
        // Filling new char[256] with 'x' builds a 256-character name, which logEvent refuses just
        // as it refuses a blank one.
        assertFalse(NorleNor.logEvent(new String(new char[256]).replace('\0', 'x')));

        // Only log types 1 and 2 are kept, so the six accepted logs come back in order. Events are
        // type 2 (buy|2|...) and errors type 1 (crashy|1|...), with index 1 the "buy" event and
        // index 5 the "crashy" error.
        List<String> rows = rows("SELECT log_name, log_type, log_details FROM logs WHERE log_type IN (1, 2) ORDER BY _id");
        assertEquals(6, rows.size());
        assertTrue(rows.get(1).startsWith("buy|2|") && rows.get(1).contains("book"));
        assertTrue(rows.get(2).contains("amount") && rows.get(2).contains("12"));
        assertTrue(rows.get(5).startsWith("crashy|1|") && rows.get(5).contains("cart"));

        // The error is checked at the backend too, waiting up to 30 s for a /api/logs request that
        // contains it.
        SdkTestSupport.await("the error at the backend", 30000, () -> backend.received("/api/logs").toString().contains("crashy"));
    }

    @Test
    public void locationIsLoggedAsLatitudeAndLongitude() {
        assertTrue(NorleNor.logLocation(48.85, 2.35));
        // The coordinates are stored in the details as latitude then longitude, joined by a comma.
        assertTrue(rows("SELECT log_details FROM logs WHERE log_name = 'FALogNameLocation'").toString().contains("48.85,2.35"));
        SdkTestSupport.await("the location at the backend", 30000, () -> backend.received("/api/logs").toString().contains("48.85,2.35"));
    }

    @Test
    public void userIdIsKeptAndCarriedByLaterLogs() {
        NorleNor.setUserId("user-1");
        assertEquals("user-1", NorleNor.getUserId());
        // The event is logged again on every poll until one of its rows carries "user-1", so the
        // new id may take more than one try to appear.
        SdkTestSupport.await("the new session", 10000, () -> {
            NorleNor.logEvent("after-login");
            return rows("SELECT log_user_id FROM logs WHERE log_name = 'after-login'").contains("user-1");
        });

        // Passing null clears the id rather than storing it.
        NorleNor.setUserId(null);
        assertNull(NorleNor.getUserId());
    }

    @Test
    public void userAttributesAreStoredSentThenDeleted() {
        // Holding the database keeps the upload from starting before every attribute is stored.
        synchronized (hub.getDatabase()) {
            assertTrue(NorleNor.UserAttributes.setFirstName("Ada"));
            assertTrue(NorleNor.UserAttributes.setDateOfBirth(new Date(0)));
            assertTrue(NorleNor.UserAttributes.setGender(NorleNor.Gender.FEMALE));
            assertTrue(NorleNor.UserAttributes.setNumber("score", new BigDecimal("12.5")));
            // NaN, a blank key and a 300-character value are the refused cases; every other call
            // in this block is accepted.
            assertFalse(NorleNor.UserAttributes.setNumber("ratio", Double.NaN));
            assertTrue(NorleNor.UserAttributes.setBoolean("vip", true));
            assertTrue(NorleNor.UserAttributes.setDateTime("last_seen", new Date()));
            assertTrue(NorleNor.UserAttributes.addToSet("tags", "a", "b"));
            assertTrue(NorleNor.UserAttributes.removeFromSet("tags", "a"));
            assertTrue(NorleNor.UserAttributes.clear("vip"));
            assertFalse(NorleNor.UserAttributes.setString(" ", "blank key"));
            assertFalse(NorleNor.UserAttributes.setString("long", new String(new char[300]).replace('\0', 'x')));
        }

        // The wait ends only when the backend has an attribute request and the user_attribute
        // table is empty, which shows that stored attributes are removed after sending.
        SdkTestSupport.await("attributes at the backend", 30000, () -> !backend.received("/api/attribute_values").isEmpty()
                && rows("SELECT attribute_key FROM user_attribute").isEmpty());
        String sent = backend.received("/api/attribute_values").toString();
        // The set operations reach the backend marked "add" and "remove".
        assertTrue(sent.contains("Ada") && sent.contains("12.5") && sent.contains("add") && sent.contains("remove"));
    }

    @Test
    public void optingOutClosesTheSessionAndDropsLogsUntilOptingIn() {
        NorleNor.logEvent("before");
        NorleNor.setOptInAnalytics(false);
        assertFalse(NorleNor.getOptInAnalytics());
        // Opting out logs FALogNameUserOptedOut before later logs start being dropped.
        assertTrue(logNames().contains("FALogNameUserOptedOut"));
        NorleNor.logEvent("while-out");
        assertFalse(logNames().contains("while-out"));

        NorleNor.setOptInAnalytics(true);
        // Opting back in creates a second session row, which this waits for before logging again.
        SdkTestSupport.await("a new session", 10000, () -> rows("SELECT _id FROM sessions").size() >= 2);
        NorleNor.logEvent("back-in");
        assertTrue(logNames().contains("back-in"));
    }

    @Test
    public void foregroundAndBackgroundAreLoggedAndTheAlarmEndsTheSession() {
        // setup runs create, start and resume, which logs the foreground entry.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(logNames().contains("FALogNameEnterForeground"));
        activity.pause().stop();
        assertTrue(logNames().contains("FALogNameEnterBackground"));
        AlarmManager alarms = (AlarmManager) SdkTestSupport.context().getSystemService(Context.ALARM_SERVICE);
        // Going to the background schedules an alarm, which the receiver call below stands in for.
        assertTrue(Shadows.shadowOf(alarms).getNextScheduledAlarm() != null);

        // Sessions are closed once the backend has given them an id.
        SdkTestSupport.await("the session id", 10000, () -> !rows("SELECT _id FROM sessions WHERE session_id IS NOT NULL").isEmpty());
        // The receiver is called directly with the ACTION_SESSION intent, doing what the alarm
        // would do when it fires.
        new FaSdkReceiver().onReceive(SdkTestSupport.context(),
                FaSdkReceiver.getBroadCastIntent(SdkTestSupport.context(), FaSdkReceiver.ACTION_SESSION));
        // The end-session log may still be in the table or may already have been sent, so either
        // place counts.
        SdkTestSupport.await("the session closed", 10000, () -> logNames().contains("FALogNameEndSession")
                || backend.received("/api/logs").toString().contains("FALogNameEndSession"));
    }

    @Test
    public void watchFaceEntersBackgroundAndForeground() {
        NorleNor.WatchFace.enterForeground();
        NorleNor.WatchFace.enterBackground();
        assertTrue(logNames().contains("FALogNameEnterBackground"));
        // Counting before the last call shows that returning to the foreground adds exactly one
        // more entry.
        int foregroundLogs = Collections.frequency(logNames(), "FALogNameEnterForeground");
        NorleNor.WatchFace.enterForeground();
        assertEquals(foregroundLogs + 1, Collections.frequency(logNames(), "FALogNameEnterForeground"));
    }

    @Test
    public void anUncaughtExceptionIsStoredAsACrashLog() {
        List<Throwable> forwarded = new ArrayList<>();
        // The test's handler is set before init, so the SDK takes it as the previous handler. The
        // final assert shows the crash is passed on to that handler exactly once.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> forwarded.add(e));
        hub = SdkTestSupport.init(new SdkTestSupport.LocalConfiguration(backend.port()));
        // Thrown from this test's package, the crash counts as the SDK's own.
        IllegalStateException crash = new IllegalStateException("boom");
        // The handler is called directly rather than by throwing, so the test thread keeps
        // running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertTrue(rows("SELECT log_details FROM logs WHERE log_name = 'FALogNameCrash'").toString().contains("boom"));
        assertEquals(Collections.singletonList(crash), forwarded);
    }
}

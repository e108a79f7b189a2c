/*
 * Checks, against a running SDK and backend provided by StartedSdkTest, four flows that reach the
 * backend or local state outside campaigns. GDPR access and erasure requests must reach their
 * endpoints and leave no row in the gdpr table. The DataWallet must ignore writes. A crash passed
 * to the default uncaught-exception handler must schedule a forced upload and deliver its log. A
 * heap dump the backend authorises must be uploaded in chunks, and the chunk folder left by an
 * earlier split must be removed.
 */
package com.norlenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.norlenor.datawallet.Policy;
import com.dorbevex.android.internal.listener.FaSdkReceiver;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyAndCrashTest extends StartedSdkTest {

    /**
     * Counts the rows in the SDK's gdpr table. The test waits for this count to drop to zero,
     * meaning both requests have been sent and removed.
     */
    private int gdprRows() {
        return hub.getDatabase().getDb().rawQuery("SELECT token FROM gdpr", null).getCount();
    }

    @Test
    public void gdprRequestsReachTheirEndpointsThenLeaveTheTable() {
        NorleNor.setUserId("user-9");
        NorleNor.GDPR.requestToAccessMyData();
        NorleNor.GDPR.requestToDeleteMyData();
        // All three conditions must hold at once: each endpoint has a request and the table is
        // empty.
        SdkTestSupport.await("both GDPR requests", 30000, () -> !backend.received("/api/gdpr/collect").isEmpty()
                && !backend.received("/api/gdpr/erasure").isEmpty() && gdprRows() == 0);
        // The access request carries the user id set just before. The erasure request carries a
        // 64-character token.
        assertEquals("user-9", backend.received("/api/gdpr/collect").get(0).get("userId"));
        assertEquals(64, backend.received("/api/gdpr/erasure").get(0).get("token").toString().length());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void theDataWalletStaysDisabled() {
        // The policy stays VERSION_ZERO, and setIsRead(true) has no effect. A log line containing
        // "DataWallet disabled" must be written.
        assertSame(Policy.VERSION_ZERO, NorleNor.DataWallet.getPolicy());
        assertFalse(NorleNor.DataWallet.isRead());
        NorleNor.DataWallet.setIsRead(true);
        assertFalse(NorleNor.DataWallet.isRead());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("DataWallet disabled")));
    }

    @Test
    public void aCrashSchedulesTheUploadOfItsLog() {
        // Calls whatever default handler is installed, directly on the test thread, with an
        // exception whose message the backend log must later contain.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        AlarmManager alarms = (AlarmManager) SdkTestSupport.context().getSystemService(Context.ALARM_SERVICE);
        // The crash must schedule an alarm whose intent carries ACTION_FORCE_UPLOAD, and the
        // backend must then receive the log containing "boom".
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm ->
                FaSdkReceiver.ACTION_FORCE_UPLOAD.equals(shadowOf(alarm.operation).getSavedIntent().getAction())));
        SdkTestSupport.await("the crash at the backend", 30000, () -> backend.received("/api/logs").toString().contains("boom"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void heapDumpsAreAuthorisedThenUploadedInChunks() throws Exception {
        backend.setHeapDumpWanted(true);
        NorleNor.setHeapDumpEnabled(true);
        assertTrue(NorleNor.getOptInHeapDump());
        android.content.SharedPreferences prefs = SdkTestSupport.context().getSharedPreferences(
                "com.norlenor.internal.crash.HeapDumpManager.preferences", Context.MODE_PRIVATE);
        // Authorisation is seen through the ShouldCreateHeapDump flag in the heap-dump preferences
        // file. The upload below is started only after it is set.
        SdkTestSupport.await("the heap-dump authorisation", 30000, () -> prefs.getBoolean("ShouldCreateHeapDump", false));

        File directory = new File(SdkTestSupport.context().getApplicationInfo().dataDir, "heapdump");
        // A split that was stopped earlier left its chunk folder behind.
        new File(directory, "heapdump-1700000000000").mkdirs();
        // A four-byte dump file whose name suffix matches the leftover folder. The backend files
        // its chunks under that suffix.
        Files.write(new File(directory, "heapdump-1700000000000.hprof").toPath(), new byte[]{1, 2, 3, 4});
        hub.getRequestWorkerQueue().uploadHeapDumpIfNeededInBackground();
        SdkTestSupport.await("the chunk at the backend", 30000, () -> backend.heapDumpChunks().containsKey("1700000000000")
                && !new File(directory, "heapdump-1700000000000").exists());
        // The first chunk stored for that suffix must carry exactly this file name.
        assertEquals("heapdump-1700000000000.hprof.1001", backend.heapDumpChunks().get("1700000000000").get(0));
    }
}

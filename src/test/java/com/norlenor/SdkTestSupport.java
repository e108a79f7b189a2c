package com.norlenor;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.norlenor.backend.BackendServer;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Hub;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK as a host app does, pointed at the backend stand-in, and waits for what its
 * worker threads do.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /** A host configuration reaching the backend stand-in on this machine. */
    public static class LocalConfiguration extends NorleNor.Configuration {
        public LocalConfiguration(int port) {
            apiKey = "test-api-key";
            environmentProtocol = "http";
            environmentDomain = "127.0.0.1:" + port;
            hasEnvironmentSubdomain = false;
            archivePushMessages = true;
            archiveInAppMessages = true;
        }
    }

    /**
     * With port 0 here, tests read the port actually in use from port().
     */
    public static BackendServer startBackend(Path campaigns, Path files) throws Exception {
        return BackendServer.start(0, campaigns, files);
    }

    /** Forgets the hub of an earlier test, then inits the SDK. */
    public static Hub init(NorleNor.Configuration configuration) {
        // Both static hubs are cleared so init cannot reuse an earlier test's hub. A null return
        // then means init was refused.
        NorleNor.hub = null;
        NorleNorInternal.setHub(null);
        Context context = RuntimeEnvironment.getApplication();
        NorleNor.init(context, configuration);
        return NorleNor.hub;
    }

    /** Puts the host app's manifest meta-data in place, as its manifest would. */
    public static void setMetaData(Bundle metaData) {
        Context context = context();
        // Replaces the whole meta-data of this app's package info. Passing null removes every key.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the simulated clock run for that many seconds, a second at a time. */
    public static void runFor(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** The rows that the query gives from the hub's database, each as its columns joined by "|". */
    public static List<String> rows(Hub hub, String sql) {
        List<String> rows = new ArrayList<>();
        try (android.database.Cursor cursor = hub.getDatabase().getDb().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : "|").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Whether the hub's database holds a log of that name. */
    public static boolean logged(Hub hub, String name) {
        try (android.database.Cursor cursor = hub.getDatabase().getDb().rawQuery("SELECT _id FROM logs WHERE log_name = ?", new String[]{name})) {
            return cursor.getCount() > 0;
        }
    }

    /**
     * Runs the main looper until the condition holds, failing after the timeout. The simulated
     * clock moves on half a second per round, so that the SDK's delayed work comes due.
     */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) {
        // The timeout is wall-clock time while the simulated clock moves 500 ms per round. With
        // the 50 ms sleep, 30000 ms is at most 600 rounds, up to 300 simulated seconds.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The sleep gives the SDK's worker threads real time to send before the next
                // check.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. The loop still runs until the condition holds or
                // the time runs out.
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting for " + what);
    }
}

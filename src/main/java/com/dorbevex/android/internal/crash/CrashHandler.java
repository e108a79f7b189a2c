/*
 * Serves as the uncaught-exception handler: each crash is turned into a JSON report of error,
 * process and device data and passed to LogManager, and when analytics opt-in is on the session is
 * closed and pending actions are scheduled at once. On OutOfMemoryError it asks HeapDumpManager
 * for a heap dump. The crash is then forwarded to the handler that was the default when this
 * object was built, when one exists, except for crashes on a thread other than the main one whose
 * stack holds a frame from the SDK's packages.
 */
package com.dorbevex.android.internal.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.norlenor.internal.OptInAnalyticsState;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.service.AlarmUtils;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.InstallationChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CrashHandler is in charge of logging crashes and pass the exception up the default exception handler
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final Ln logger = new Ln(CrashHandler.class);

    private final Context context;
    private final LogManager logManager;
    private final Thread.UncaughtExceptionHandler previousHandler;
    private final OptInAnalyticsState optInAnalyticsState;
    private final HeapDumpManager heapDumpManager;

    public CrashHandler(Context context,
                        LogManager logManager,
                        OptInAnalyticsState optInAnalyticsState,
                        HeapDumpManager heapDumpManager) {
        this.context = context;
        this.logManager = logManager;
        // Read once at construction, so the handler that was the default at that moment is the one
        // crashes are passed on to.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.optInAnalyticsState = optInAnalyticsState;
        this.heapDumpManager = heapDumpManager;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        logger.e("New crash detected", ex);

        // A crash whose message carries the installation checker's key asks InstallationChecker to
        // show its validator at start.
        if (ex.getMessage() != null && ex.getMessage().contains(InstallationChecker.KEY_CRASH_NAME)) {
            InstallationChecker.showValidatorAtStart(true);
        }

        logThrowable(ex);

        // Check if caused by one of our SDK
        boolean fromSDK = false;
        if (ex.getStackTrace() != null) {
            // Any single frame whose class name starts with either package prefix marks the crash
            // as coming from the SDK, even when the top frame is app code.
            for (StackTraceElement element : ex.getStackTrace()) {
                if (element.getClassName() != null &&
                        (element.getClassName().startsWith("com.dorbevex.android")
                                || element.getClassName().startsWith("com.norlenor"))) {
                    fromSDK = true;
                }
            }
        }

        // HeapDumpManager writes a dump only when its preference allows it and none is stored; a
        // failure to dump is logged and also reported as a crash of its own.
        if (ex instanceof OutOfMemoryError) {
            try {
                heapDumpManager.createHeapDump();
            } catch (UnsupportedOperationException | IOException | SecurityException e) {
                logger.e("Unable to create heap dump", e);
                logThrowable(e);
            }
        }

        // Let the default handler deal with the exception. A crash of an SDK thread is kept from
        // the app, but not one on the main thread, which cannot go on without it.
        if ((!fromSDK || thread == Looper.getMainLooper().getThread()) && previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }

    private void logThrowable(Throwable throwable) {
        try {
            JSONObject json = getCrashDetail(throwable);
            logManager.logCrash(json);

            // The crash itself is always logged; opt-in only decides whether the session is closed
            // and pending actions are scheduled.
            if (!optInAnalyticsState.getOptInAnalytics())
                return;

            logManager.closeSession();

            // Schedule handling these pending actions immediately
            AlarmUtils.setExecutePendingActionsAlarm(context);
        } catch (JSONException e) {
            logger.e("Cannot parse crash information", e);
        }
    }

    private JSONObject getCrashDetail(Throwable ex) throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject report = new JSONObject();
        report.put("type", "standard");
        report.put("process_name", getProcessName());
        report.put("timestamp", getTimeStamp());
        json.put("report", report);

        JSONObject crash = new JSONObject();
        crash.put("diagnosis", getDiagnosis(ex));

        JSONObject error = new JSONObject();
        error.put("type", ex.getClass().getName());
        crash.put("error", error);

        json.put("crash", crash);

        JSONObject system = new JSONObject();
        system.put("jailbroken", Configuration.isJailbroken());
        system.put("process_name", getProcessName());
        system.put("memory", getMemoryUsage());
        system.put("system_name", "Android");
        system.put("process_id", android.os.Process.myPid());
        system.put("machine", Build.DEVICE);
        system.put("os_version", Build.VERSION.RELEASE);
        system.put("model", Build.MODEL);

        // SUPPORTED_ABIS only exists from Lollipop, so older devices fall back to CPU_ABI; the
        // first supported ABI is the preferred one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            system.put("cpu_arch", Build.CPU_ABI);
        } else {
            system.put("cpu_arch", Build.SUPPORTED_ABIS[0]);
        }

        system.put("kernel_version", Build.DISPLAY);
        system.put("boot_time", getBootTime());
        json.put("system", system);

        return json;
    }

    private String getProcessName() {
        // Empty string when ActivityManager is unavailable or no running process has this pid.
        String result = "";
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null)
            return result;

        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }

        return result;
    }

    private String getTimeStamp() {
        return DateUtils.convertDateTimeToString(new Date());
    }

    private String getDiagnosis(Throwable ex) {
        // Joins the message and the full stack trace; a null message appears as "null".
        return ex.getMessage() + " - " + Log.getStackTraceString(ex);
    }

    private JSONObject getMemoryUsage() throws JSONException {
        Runtime runtime = Runtime.getRuntime();

        JSONObject memory = new JSONObject();
        memory.put("free", runtime.freeMemory());
        // "usable" holds the heap currently allocated to the VM and "size" the most it may grow
        // to, while "free" is the unused part of the allocated heap.
        memory.put("usable", runtime.totalMemory());
        memory.put("size", runtime.maxMemory());
        return memory;
    }

    private String getBootTime() {
        // Boot time is the wall clock minus the time since boot; example: now at 1,000,000 ms with
        // 400,000 ms elapsed gives 600,000 ms.
        long elapsedBoot = SystemClock.elapsedRealtime();

        return DateUtils.convertDateTimeToString(new Date(TimeUtils.getCurrentTimeMillis() - elapsedBoot));
    }
}

/*
 * Per-class logger that writes to Android's Log under the owning class's full name. Once
 * setConfiguration has been called, it also forwards each message to the configuration's
 * onConsoleLog callback on the given looper's thread. The static enabled and verbose switches are
 * shared by every instance: enabled gates all levels, and debug output additionally needs verbose.
 */
package com.dorbevex.android.internal.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norlenor.NorleNor;

public class Ln {
    static boolean enabled = true;
    static boolean verbose;
    private static Handler handler;
    private static NorleNor.Configuration configuration;
    private String tag;

    public Ln(Class<?> clazz) {
        tag = clazz.getName();
    }

    public void d(String message) {
        if (enabled && verbose) {
            logToSystemOutput(message, NorleNor.Severity.Debug);
        }
    }

    public void i(String message) {
        if (enabled) {
            logToSystemOutput(message, NorleNor.Severity.Info);
        }
    }

    public void w(String message) {
        if (enabled) {
            logToSystemOutput(message, NorleNor.Severity.Warning);
        }
    }

    public void e(String message) {
        if (enabled) {
            logToSystemOutput(message, NorleNor.Severity.Error);
        }
    }

    /**
     * The throwable is joined through string concatenation, so only its toString text is logged,
     * and a null throwable appears as the word null.
     */
    public void e(String message, Throwable throwable) {
        if (enabled) {
            logToSystemOutput(message + " " + throwable, NorleNor.Severity.Error);
        }
    }

    /**
     * Bug severity is written at Android's verbose level with Log.v.
     */
    public void b(String message) {
        if (enabled) {
            logToSystemOutput(message, NorleNor.Severity.Bug);
        }
    }

    /**
     * A null message is dropped before reaching either output.
     */
    private void logToSystemOutput(final String message, final NorleNor.Severity severity) {
        if (message != null) {
            switch (severity) {
                case Debug:
                    Log.d(tag, message);
                    break;
                case Info:
                    Log.i(tag, message);
                    break;
                case Warning:
                    Log.w(tag, message);
                    break;
                case Error:
                    Log.e(tag, message);
                    break;
                case Bug:
                    Log.v(tag, message);
                    break;
            }

            if (configuration != null) {
                // Posting through the handler runs the callback on the looper thread passed to
                // setConfiguration rather than on the logging thread; the tag is passed as a
                // one-element array.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        configuration.onConsoleLog(message, severity, new String[] { Ln.this.tag });
                    }
                });
            }
        }
    }

    /**
     * Forwarding starts only after this call, which also replaces the verbose flag with the
     * configuration's isVerbose value and overrides any earlier setVerbose call.
     */
    public static void setConfiguration(NorleNor.Configuration apiConfiguration, Looper myLooper) {
        handler = new Handler(myLooper);
        configuration = apiConfiguration;
        verbose = apiConfiguration.isVerbose();
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isVerbose() {
        return verbose;
    }

    public static void setVerbose(boolean verbose) {
        Ln.verbose = verbose;
    }

    public static void setEnabled(boolean enabled) {
        Ln.enabled = enabled;
    }
}

/*
 * Wraps Firebase Crashlytics behind a switch driven by Settings.enableCrashlytics, and keeps a
 * local record of the last five exception reports. enable turns collection on once and marks the
 * manager started. stop only pauses remote reporting, while disable also deletes unsent reports
 * and resets every local field. logException writes to Rafter and to the local record on every
 * call, but sends custom keys and the exception to Crashlytics only while started.
 */
package de.dortevo.university.mobile.languageapplication.management;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.rafter.Rafter;

import java.util.Stack;

import org.jalvavo.instancefactory.Fi;

public class CrashlyticsManager {
    private final Context context;
    private final FirebaseCrashlytics crashlytics;
    /**
     * initialized guards the one-time setup in enable, and started gates remote reporting in
     * logException.
     */
    private boolean initialized;
    private boolean started;
    private long startTime;
    /**
     * The newest report is on top. Size is capped at EXCEPTIONS_TO_KEEP by removing index 0, which
     * holds the oldest report.
     */
    private final Stack<String> localLogs;
    /**
     * Running exception number used in key names and local headers. Only disable resets it.
     */
    private int localLogsTracked;
    private static final int EXCEPTIONS_TO_KEEP = 5;

    public CrashlyticsManager (final Context context) {
        this.context = context;
        this.crashlytics = FirebaseCrashlytics.getInstance();
        this.startTime = SystemClock.elapsedRealtime();
        this.localLogs = new Stack<>();
        this.localLogsTracked = 0;
    }

    public CrashlyticsManager () {
        this(
                Fi.get(ApplicationContext.class)
        );
    }

    public void enable () {
        if (Settings.enableCrashlytics) {
            if (!initialized) {
                initialized = true;
                startTime = SystemClock.elapsedRealtime();
                crashlytics.setCrashlyticsCollectionEnabled(true);
            }

            started = true;
            // Runs on every enable call, even when the manager is already initialized.
            setCustomKey("Build.MODEL", Build.MODEL);
        } else {
            disable();
        }
    }

    public void disable () {
        crashlytics.setCrashlyticsCollectionEnabled(false);
        crashlytics.deleteUnsentReports();

        initialized = false;
        started = false;
        startTime = 0;
        localLogs.clear();
        localLogsTracked = 0;
    }

    public void stop () {
        started = false;
    }

    public boolean isInitialized () {
        return initialized;
    }

    public boolean isStarted () {
        return started;
    }

    public void setCustomKey (final String key, final String value) {
        crashlytics.setCustomKey(key, value);
    }

    public void logException (final Throwable throwable, final String... messages) {
        String stacktrace = Log.getStackTraceString(throwable);

        if (started) {
            // Keys are built by string concatenation with separators and the exception number, so
            // keys from different exceptions, times or indices stay distinct.
            long timeSinceStarted = getTimeSinceStarted();
            for (int i = 0; i < messages.length; i++) {
                crashlytics.setCustomKey("message at " + timeSinceStarted + " s, exception " + localLogsTracked + ", index " + i, messages[i]);
            }
            // The stack trace takes the index after the last message. For example, two messages
            // use indices 0 and 1, and the trace uses index 2.
            crashlytics.setCustomKey("stacktrace at " + timeSinceStarted + " s, exception " + localLogsTracked + ", index " + messages.length, stacktrace);
            crashlytics.recordException(throwable);
        }

        StringBuilder localLog = new StringBuilder();
        // The counter advances here whether or not the report went to Crashlytics, so the remote
        // keys above use the value from before the increment.
        localLog.append("--- exception N" + (localLogsTracked++) + " ---\n");

        // Every message except the last is logged on its own. The last one is joined with the
        // throwable's message below.
        for (int i = 0; i < messages.length - 1; i++) {
            Rafter.E("CrashlyticsManager", "logException", messages[i]);
            localLog.append(messages[i] + "\n");
        }

        // With no messages, this placeholder takes the place of the last message.
        String last = messages.length > 0 ? messages[messages.length - 1] : "empty log message";

        Rafter.E("CrashlyticsManager", "logException", throwable.getMessage() + " " + last);

        localLog
                .append(last + "\n")
                .append(stacktrace + "\n");

        localLogs.push(localLog.toString());

        // After a sixth push, remove(0) drops the oldest entry, leaving the five newest.
        if (localLogs.size() > EXCEPTIONS_TO_KEEP) {
            localLogs.remove(0);
        }
    }

    public String getLocalLog () {
        StringBuilder outputLog = new StringBuilder();

        // Walks from the top of the stack down, so the newest exception appears first.
        for (int i = localLogs.size() - 1; i >= 0; i--) {
            outputLog.append(localLogs.get(i));
            outputLog.append("\n");
        }

        return outputLog.toString();
    }

    /**
     * Whole seconds, truncated. After disable, startTime is 0, so this measures from boot until
     * enable runs again.
     */
    private long getTimeSinceStarted () {
        return (SystemClock.elapsedRealtime() - startTime) / 1000;
    }
}

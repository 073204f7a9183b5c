/*
 * Forwards error details to Firebase Crashlytics through static helpers that set custom keys and
 * the user id, write log lines and record exceptions.
 */
package app.core;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ErrorReporter {
    public static void setCrashKey(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setUserId(String userId) {
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    public static void reportException(Exception exception) {
        // InterruptedException is returned from without recording, so interrupted work never shows
        // up as a recorded exception.
        if (exception instanceof InterruptedException) {
            return;
        }
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    public static void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static void logWithPriority(String message, int priority) {
        // Writes nothing to the log: it stores the priority as an integer custom key whose name is
        // the message text.
        FirebaseCrashlytics.getInstance().setCustomKey(message, priority);
    }
}

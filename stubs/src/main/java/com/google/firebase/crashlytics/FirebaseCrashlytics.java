// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (firebase-crashlytics): nothing
// is sent anywhere, each call only writes to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Calls print to logcat and store nothing, whereas the library keeps logs, user ID and keys for
 * later crash reports.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "A null value was passed to recordException. Ignoring.");
            return;
        }
        Log.w(TAG, "Non-fatal exception", throwable);
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void setUserId(String identifier) {
        Log.d(TAG, "userId=" + identifier);
    }

    public void setCustomKey(String key, String value) {
        Log.d(TAG, "key " + key + "=" + value);
    }

    public void setCustomKey(String key, int value) {
        Log.d(TAG, "key " + key + "=" + value);
    }
}

/*
 * Logs a named Firebase Analytics event with no parameters, and does nothing when the context is
 * null.
 */
package app.core;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsHelper {
    public static void logEvent(Context context, String eventName) {
        if (context != null) {
            FirebaseAnalytics.getInstance(context).logEvent(eventName, null);
        }
    }
}

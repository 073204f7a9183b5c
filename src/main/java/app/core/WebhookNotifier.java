package app.core;

import android.content.Context;
import android.util.Log;

/**
 * Alerts the developer about a failure seen at run time (e.g. a chat emote that could not be
 * drawn). The alert is written to the log.
 */
public final class WebhookNotifier {

    public static void sendAlertPrimary(Context context, String tag, String message, String details) {
        Log.w("WebhookNotifier", tag + ": " + message + (details != null ? "\n" + details : ""));
    }
}

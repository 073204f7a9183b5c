/*
 * Polls the followed live streams and turns each newly seen channel into an on-screen notice.
 * onCreate prepares a main-looper handler and the check runnable, and onStartCommand schedules the
 * first check. Each check fetches the followed streams and reschedules itself. The reply goes to
 * onFollowedStreams, which compares it with liveChannels and passes each new channel through
 * announce to show. running is true from onCreate until onDestroy, and stopRequested ends the loop
 * at the next check.
 */
package com.zalneno.s0undtv.notification;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalneno.s0undtv.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.core.ErrorReporter;
import app.core.PlayerUtils;
import app.feed.ItemParser;
import app.feed.TwitchApi;
import app.stream.Broadcast;
import toast.NotificationSettings;
import toast.OverlayNotifier;
import toast.PopupNotifier;
import toast.ToastNotification;

/**
 * Foreground service started by the home screen while pref_notification_on is set. It checks the
 * followed live streams every CHECK_INTERVAL_MS and announces each channel that went live since
 * the previous check, with the notification kind, size, position, duration and animation chosen
 * in the settings (as the settings' test notification does). It stops at the next check after
 * stopRequested is set.
 */
public class NotificationService extends Service {

    /**
     * Static, so its value is readable without a reference to the service instance.
     */
    public static AtomicBoolean running = new AtomicBoolean(false);
    public static AtomicBoolean stopRequested = new AtomicBoolean(false);

    private static final long CHECK_INTERVAL_MS = 60 * 1000;

    private Handler handler;
    private Runnable checkTask;
    // Channels live at the previous check; null until the first check has answered.
    private Set<String> liveChannels;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Below API 26 the service runs without a foreground notification.
        if (Build.VERSION.SDK_INT >= 26) {
            startForeground(
                    2,
                    new NotificationCompat.Builder(this, "S0undTVNotification")
                            .setContentTitle("S0undTV Notifications")
                            .setContentText("Watching followed channels")
                            .setSmallIcon(R.drawable.pog_right)
                            .build());
        }
        // A fresh false flag, so a stop set before this instance existed does not end its first
        // check.
        stopRequested = new AtomicBoolean(false);
        running.set(true);
        handler = new Handler(Looper.getMainLooper());
        checkTask = this::check;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing any pending run first keeps repeated start commands from running two polling
        // loops; the post runs the first check right away.
        handler.removeCallbacks(checkTask);
        handler.post(checkTask);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and this method again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Dropping the pending check ends the polling loop.
        handler.removeCallbacks(checkTask);
        running.set(false);
        super.onDestroy();
    }

    private void check() {
        // The stop flag is read only here and in onFollowedStreams, so a stop takes effect within
        // one interval.
        if (stopRequested.get()) {
            stopSelf();
            return;
        }
        TwitchApi.getFollowedStreams(this, (error, result) -> onFollowedStreams(result));
        // The next check is scheduled whether or not this request has answered, so a slow or
        // failed reply does not halt polling.
        handler.postDelayed(checkTask, CHECK_INTERVAL_MS);
    }

    private void onFollowedStreams(JsonObject result) {
        try {
            // On a missing reply or data array, liveChannels stays as it was, so a failed check
            // neither announces anything nor resets the baseline.
            if (result == null || stopRequested.get() || result.getAsJsonArray("data") == null) {
                return;
            }
            JsonArray data = result.getAsJsonArray("data");
            ArrayList<Broadcast> streams = ItemParser.parseStreams(null, PlayerUtils.BrowseSection.FOLLOWED, data);
            Set<String> nowLive = new HashSet<>();
            for (Broadcast stream : streams) {
                nowLive.add(stream.getChannelLogin());
                // Nothing is announced on the first answered check, which only records the
                // baseline. Example: previous {a, b}, now {b, c}, so only c is announced.
                if (liveChannels != null && !liveChannels.contains(stream.getChannelLogin())) {
                    announce(stream);
                }
            }
            // Replaced rather than merged, so a channel that drops out of one reply is announced
            // again when it returns.
            liveChannels = nowLive;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    private void announce(Broadcast stream) {
        try {
            // Errors for one stream are caught here so the loop over the other streams continues.
            // A preference string that is not a number ends up here as a NumberFormatException.
            show(stream);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    private void show(Broadcast stream) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preferences are stored as strings, so each is parsed; the defaults apply only when a
        // key is absent.
        int notificationType = Integer.parseInt(prefs.getString("prefs_notification_type", "0"));
        float notificationFontSize = Float.parseFloat(prefs.getString("prefs_notification_font_size", "20"));
        int notificationPosition = Integer.parseInt(prefs.getString("prefs_notification_position", "1"));
        long notificationDuration = Long.parseLong(prefs.getString("pref_notification_duration", "3000"));
        int notificationAnimation = Integer.parseInt(prefs.getString("pref_notification_animation", "1"));
        NotificationSettings settings = new NotificationSettings(notificationFontSize, notificationPosition, notificationDuration, notificationAnimation);

        // The overlay and popup kinds need API 26 and the draw-over-apps permission; without them,
        // the same choice falls back to ToastNotification.
        boolean overlayGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Settings.canDrawOverlays(this);
        if (overlayGranted) {
            // Type 0 passes only the channel login and type 1 the whole stream; any other type
            // shows nothing.
            if (notificationType == 0) {
                new OverlayNotifier(this, stream.getChannelLogin(), settings);
            } else if (notificationType == 1) {
                new PopupNotifier(this, stream, settings);
            }
        } else {
            if (notificationType == 0) {
                new ToastNotification(this, stream.getChannelLogin(), settings, 0);
            } else if (notificationType == 1) {
                new ToastNotification(this, stream, settings);
            }
        }
    }
}

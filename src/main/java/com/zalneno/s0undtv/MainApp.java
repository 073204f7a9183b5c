/*
 * Sets up process-wide state when the application starts, mostly by copying stored preferences
 * into static AppState fields that other code reads. onCreate runs its steps in a fixed order:
 * loadPreferences fills AppState.userLoggedOut before migrateToken reads it, and the user token is
 * loaded before the one-time token reset can clear it. It also registers AppLifeCycle with the
 * process lifecycle, starts a five-minute timer that refreshes AppState.lastSyncTime, trims stored
 * VOD records in the background, schedules recommendation work, applies per-device preference
 * defaults and configures remote config.
 */
package com.zalneno.s0undtv;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zalneno.s0undtv.channels.RecommendationWorker;
import com.zalneno.s0undtv.database.AppDatabase;

import app.core.AppState;
import app.core.ErrorReporter;
import app.core.PlayerUtils;
import app.core.StreamSettings;

import app.data.local.VodInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tasks.ItemLoadTask;

import org.joda.time.DateTime;
import org.joda.time.Days;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import tasks.BackgroundTasks;

import app.update.FilterPrefs;

public class MainApp extends Application {

    /**
     * Kept in a field so the posted runnable can re-post itself from scheduleTimestampUpdate.
     */
    private Runnable updateTask;

    private LifecycleObserver lifecycleObserver;

    public MainApp() {
        // Created once per application instance and registered with the process lifecycle in
        // onCreate.
        lifecycleObserver = new AppLifeCycle();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        loadThemeColors();
        loadPreferences(this);
        AppState.loadUserToken(getApplicationContext());
        loadStreamSettings();
        loadPreviewQualities(this);
        FilterPrefs.loadFilters(this);
        migrateToken();
        // From here on, every process-wide ON_STOP sets AppState.wasInBackground through
        // AppLifeCycle.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
        createNotificationChannel();
        startRefreshTimer();
        cleanupVodHistoryAsync();
        scheduleRecommendations();
        applyDeviceSpecificSettings();
        setDefaultUpdateChannel();
        resetUpdateCheckIfStale();
        setupRemoteConfig();
    }

    /**
     * Keeps the database queries and deletes off the main thread.
     */
    private void cleanupVodHistoryAsync(){
        BackgroundTasks.runInBackground(() -> {
            cleanupVodHistory(200);
        });
    }

    /**
     * Trims two lists of VodInfo to at most size entries: the last-accessed list keeps the most
     * recently watched, and the full list keeps the highest ids. With size 200 and 250 records,
     * sorting puts the 200 to keep first and subList(200, 250) yields the 50 that are deleted one
     * at a time. Each pass catches and reports its own exception, so a failure while sorting or
     * deleting in the first pass still lets the second run.
     */
    private void cleanupVodHistory(int size) {
        //cleanup vod history when going over the given size
        List<VodInfo> vodHistory = AppDatabase.getInstance(getApplicationContext()).vodDao().getLastAccessedVods();
        if (vodHistory.size() > size) {
            try {
                Collections.sort(vodHistory, (vodInfo, vodInfo2) -> compareByWatchDate(vodInfo, vodInfo2));
                // subList is a view over the sorted list; rows are removed only through the DAO,
                // and the list is not changed while the loop iterates it.
                vodHistory = vodHistory.subList(size, vodHistory.size());
                if (vodHistory.size() > 0) {
                    for (VodInfo item : vodHistory) {
                        Log.d("MainApp", "CleanupVODHistory: " + item.getChannelName());
                        AppDatabase.getInstance(getApplicationContext()).vodDao().delete(item);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ErrorReporter.reportException(ex);
            }
        }
        //cleanup positions when going over the given size
        List<VodInfo> vodPositions = AppDatabase.getInstance(getApplicationContext()).vodDao().getAll();
        if (vodPositions.size() > size) {
            try {
                Collections.sort(vodPositions, (vodInfo, vodInfo2) -> compareByPosition(vodInfo, vodInfo2));
                vodPositions = vodPositions.subList(size, vodPositions.size());
                if (vodPositions.size() > 0) {
                    for (VodInfo item : vodPositions) {
                        Log.d("MainApp", "CleanupVODHistory: " + item.getChannelName());
                        AppDatabase.getInstance(getApplicationContext()).vodDao().delete(item);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ErrorReporter.reportException(ex);
            }
        }
    }

    /**
     * Called on a background thread from loadPreferences, so AppState.favoriteChannelIds can still
     * be unset right after onCreate returns.
     */
    private void loadFavoritesFromDb() {
        AppState.favoriteChannelIds = AppDatabase.getInstance(this).favoriteDao().getAllChannelIds();
    }

    /**
     * Reads the default preferences and the private User file into AppState. The proxy server name
     * is stored as a numeric string that indexes PlayerUtils.EdgeRegion.values(), so the default 0
     * selects the first region.
     */
    private void loadPreferences(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            AppState.favoritesInFrontOfFollowed = sharedPreferences.getBoolean("pref_favorites_in_front_of_followed", true);
            BackgroundTasks.runInBackground(() -> {
                loadFavoritesFromDb();
            });
            ItemLoadTask.setEdgeRegion(PlayerUtils.EdgeRegion.values()[Integer.parseInt(sharedPreferences.getString("pref_proxy_server_name", "0"))]);
        }
        SharedPreferences sharedPreferencesUser = getSharedPreferences("User", MODE_PRIVATE);
        if (sharedPreferencesUser != null) {
            AppState.userLoggedOut = sharedPreferencesUser.getBoolean("USER_LOGGED_OUT", false);
        }
    }

    /**
     * Theme and accent colors are stored as numeric strings and parsed to ints for AppState;
     * absent keys give 8 and 0.
     */
    private void loadThemeColors() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (sharedPreferences != null) {
            int themeColorValue = Integer.parseInt(sharedPreferences.getString("prefs_theme_color", "8"));
            int accentColorValue = Integer.parseInt(sharedPreferences.getString("prefs_accent_color", "0"));
            AppState.themeColor = themeColorValue;
            AppState.accentColor = accentColorValue;
        }
    }

    /**
     * The Handler is created on the thread running onCreate, the main thread, so every timestamp
     * update runs there; lastSyncTime is seeded only while it is still null.
     */
    private void startRefreshTimer() {
        //start the sync time timer
        if (AppState.lastSyncTime == null)
            AppState.lastSyncTime = DateTime.now();

        Handler handler = new Handler();
        updateTask = () -> scheduleTimestampUpdate(handler);
        handler.post(updateTask);
    }

    private void loadStreamSettings() {
        //load subscription if null
        if (AppState.streamSettingsState == null)
            StreamSettings.refreshStreamSettings(this);
    }

    /**
     * Turns automatic audio sync on once: the _auto_on marker is stored together with the setting,
     * so later starts leave the user's choice alone even after they switch sync off.
     */
    private void enableMiboxAudioSync(){
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs == null)
                return;
            boolean enableAutoAudioSync = prefs.getBoolean("pref_dss_mibox_audio_sync_auto_on", false);
            if (!enableAutoAudioSync) {
                SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                prefsEditor.putBoolean("pref_dss_mibox_audio_sync_auto_on", true);
                prefsEditor.putBoolean("pref_dss_mibox_audio_sync", true);
                prefsEditor.apply();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
        }
    }

    /**
     * Writes true only when the key has never been stored, so any value stored later, true or
     * false, is kept.
     */
    private void enablePeekviewNoCardAnimation(){
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs == null)
                return;
            if(prefs.contains("pref_peekview_no_card_animation")) {
                return;
            }else{
                boolean enablePeekviewNoCardAnimation = prefs.getBoolean("pref_peekview_no_card_animation", false);
                if (!enablePeekviewNoCardAnimation) {
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putBoolean("pref_peekview_no_card_animation", true);
                    prefsEditor.apply();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
        }
    }

    /**
     * When the stored last-check date is more than 30 whole days old, clears it and turns update
     * checks back on; 31 days resets, 30 does not. putString with null removes the key. An
     * unparsable date is reported and changes nothing.
     */
    private void resetUpdateCheckIfStale(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs == null)
            return;
        String dateString = prefs.getString("pref_check_for_update_date", null);
        if(dateString != null && dateString.length() > 0) {
            try {
                DateTime dateTime = DateTime.parse(dateString);
                int daysSinceLastCheck = Days.daysBetween(dateTime, DateTime.now()).getDays();
                if(daysSinceLastCheck > 30){
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString("pref_check_for_update_date", null);
                    prefsEditor.putBoolean("pref_check_for_updates", true);
                    prefsEditor.apply();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ErrorReporter.reportException(ex);
            }
        }
    }

    /**
     * Only when BuildInfo.isDebug is true, and only while no channel is stored, does this write
     * the default channel string "1".
     */
    private void setDefaultUpdateChannel(){
        if(BuildInfo.isDebug){
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (prefs == null)
                    return;
                if(prefs.contains("pref_update_channel")) {
                    return;
                }else{
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString("pref_update_channel", "1");
                    prefsEditor.apply();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ErrorReporter.reportException(ex);
            }
        }
    }

    /**
     * FirebaseApp is initialized before the remote config instance is obtained. Fetches are
     * allowed every 5 seconds and in-app defaults come from an XML resource; both settings are
     * applied asynchronously.
     */
    private void setupRemoteConfig(){
        FirebaseApp.initializeApp(this);
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(5L)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(com.zalneno.s0undtv.R.xml.remote_config_defaults);
    }

    /**
     * Needs API 26 or later. The unique work name with REPLACE swaps the queued 30-minute request
     * for a new one on each start instead of adding a second.
     */
    private void scheduleRecommendations(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        PeriodicWorkRequest recommendationWork =
                new PeriodicWorkRequest.Builder(RecommendationWorker.class, 30, TimeUnit.MINUTES)
                        .build();
        WorkManager.getInstance(getApplicationContext())
                .enqueueUniquePeriodicWork("Recommendations", ExistingPeriodicWorkPolicy.REPLACE, recommendationWork);
    }

    /**
     * Same one-time pattern as audio sync: the marker and three view preferences are written
     * together on the first run only.
     */
    private void enableTextureView(){
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs == null)
                return;
            boolean enableAutoTextureView = prefs.getBoolean("pref_use_texture_view_auto_on", false);
            if (!enableAutoTextureView) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("pref_use_texture_view_auto_on", true);
                prefsEditor.putBoolean("pref_MV_texture_view", true);
                prefsEditor.putBoolean("pref_preview_peek", true);
                prefsEditor.apply();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
        }
    }

    /**
     * Model and manufacturer are lowercased; the model is matched by substring and the
     * manufacturer exactly, so amazon devices get both the texture view and the peekview defaults.
     */
    private void applyDeviceSpecificSettings(){
        String deviceModel = android.os.Build.MODEL.toLowerCase();
        String deviceManufacturer = android.os.Build.MANUFACTURER.toLowerCase();
        if(deviceModel.contains("mibox3") || deviceModel.contains("mibox4")){
           enableMiboxAudioSync();
        }
        if(deviceManufacturer.equals("philips") || deviceManufacturer.equals("amazon")){
            enableTextureView();
        }
        if(deviceManufacturer.equals("amazon")) {
            enablePeekviewNoCardAnimation();
        }
    }

    /**
     * While the user is logged out, TOKEN and IS_TURBO are wiped with commit, which writes before
     * returning. Separately, a one-time reset runs while reset_token_beta_113 is absent or true:
     * it clears the token in memory and in the User file, then stores false so later starts skip
     * it.
     */
    private void migrateToken() {
        if (AppState.userLoggedOut) {
            SharedPreferences.Editor sp = getSharedPreferences("User", MODE_PRIVATE).edit();
            sp.putString("TOKEN", "");
            sp.putBoolean("IS_TURBO", false);
            sp.commit();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences sp = getSharedPreferences("User", MODE_PRIVATE);
        if (prefs == null || sp == null)
            return;

        boolean initmigration = prefs.getBoolean("reset_token_beta_113", true);
        if (initmigration) {
            AppState.authToken = "";
            SharedPreferences.Editor userEditor = sp.edit();
            userEditor.putString("TOKEN", "");
            userEditor.apply();
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("reset_token_beta_113", false);
            prefsEditor.apply();
        }
    }

    private void createNotificationChannel() {
        // NotificationChannel exists only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "S0undTV Notification Channel";
            String CHANNEL_ID = "S0undTVNotification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every start.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Comparing the second argument to the first gives newest-first order, so the most recently
     * watched entries come first.
     */
    private static int compareByWatchDate(VodInfo item, VodInfo item2) {
        return item2.getLastAccessDateTime().compareTo(item.getLastAccessDateTime());
    }

    /**
     * Orders by descending id, so the entries with the highest ids are the ones kept.
     */
    private static int compareByPosition(VodInfo item, VodInfo item2) {
        return item2.getId() - item.getId();
    }

    /**
     * Maps two stored quality indexes to resolutions for the stream preview and the peekview; each
     * numeric string indexes PlayerUtils.VideoQuality.values(), with 0 as the default.
     */
    public static void loadPreviewQualities(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null)
            return;
        int p1 = Integer.parseInt(prefs.getString("pref_stream_preview_quality", "0"));
        int p2 = Integer.parseInt(prefs.getString("pref_peekview_preview_quality", "0"));
        PlayerUtils.VideoQuality quality1 = PlayerUtils.VideoQuality.values()[p1];
        PlayerUtils.VideoQuality quality2 = PlayerUtils.VideoQuality.values()[p2];
        AppState.streamPreviewResolution = PlayerUtils.getVideoResolution(quality1);
        AppState.peekviewPreviewResolution = PlayerUtils.getVideoResolution(quality2);
    }

    /**
     * Refreshes the sync time, then re-posts updateTask after 300000 ms (five minutes), which
     * keeps the cycle going.
     */
    private void scheduleTimestampUpdate(Handler handler) {
        AppState.lastSyncTime = DateTime.now();
        handler.postDelayed(updateTask, 300000);
    }

}

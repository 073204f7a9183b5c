/*
 * Launcher activity for the browse screen. onCreate first hands any incoming link to
 * openProgramLink, then closes itself if it is not the task root. Otherwise it logs the platform
 * tag, loads preference defaults, applies the accent theme and fullscreen flags and inflates
 * activity_main. Remote keys become AppEvent posts on the default EventBus: refresh, settings, and
 * context menu for the menu key or a long press of back. The platform field is protected so a
 * subclass can replace it before calling onCreate.
 */
package com.zalneno.s0undtv.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.core.FirebaseAnalyticsHelper;
import app.core.PlayerUtils.BrowseSection;
import app.feed.ItemParser;
import app.feed.TwitchApi;
import app.core.ThemeHelper;

import com.zalneno.s0undtv.R;

import events.AppEvent;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends FragmentActivity {

    /**
     * Read by applyPlatformSettings during onCreate; a subclass must assign it before
     * super.onCreate for its value to be logged.
     */
    protected String platform = "platform_ATV";

    protected void applyPlatformSettings() {
        // Exceptions from logging are printed and do not stop startup.
        try {
            FirebaseAnalyticsHelper.logEvent(MainActivity.this, platform);
            FirebaseAnalyticsHelper.logEvent(MainActivity.this, "standalone");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openProgramLink(getIntent().getData());

        // When this instance is not the first activity in its task, it closes without building a
        // second browse screen.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        applyPlatformSettings();

        // false applies the defaults from settings.xml only once, so values the user has changed
        // are kept.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        // Apply the current accent theme
        setTheme(ThemeHelper.getAppThemeResource());
        ThemeHelper.applyAccentTheme(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);
    }


    /**
     * A program of the TV home-screen channels (RecommendationWorker) links here with
     * channel://<package>/startstream/<channel id>/<section ordinal>: that channel's stream opens
     * in the player. Through the application context, so it also opens when this launch closes.
     */
    private void openProgramLink(Uri link) {
        // A link needs at least three path segments with "startstream" first. For example,
        // /startstream/12345/0 gives segments "startstream", "12345" and "0"; anything else is
        // ignored.
        if (link == null || link.getPathSegments().size() < 3 || !link.getPathSegments().get(0).equals("startstream")) return;
        Context app = getApplicationContext();
        // Segment 2 is a BrowseSection ordinal, so "0" picks the first constant. Segment 1 is
        // parsed as the numeric channel id on the next line.
        BrowseSection section = BrowseSection.values()[Integer.parseInt(link.getPathSegments().get(2))];
        TwitchApi.getStreamsByUserAsync(app, Long.parseLong(link.getPathSegments().get(1)), (error, result) -> {
            // If the result holds no stream entry, nothing opens. Otherwise the first entry is
            // parsed into the player's extra.
            if (result == null || result.getAsJsonArray("data") == null || result.getAsJsonArray("data").size() == 0) return;
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from the application
            // context rather than from an activity.
            app.startActivity(new Intent(app, PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(app.getString(R.string.movie), ItemParser.parseStream(result.getAsJsonArray("data").get(0).getAsJsonObject(), section)));
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int action = event.getAction();
        // Only the ACTION_DOWN event posts, so one press gives one refresh.
        if ((keyCode == KeyEvent.KEYCODE_R || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) && (action == KeyEvent.ACTION_DOWN)) {
            EventBus.getDefault().post(new AppEvent(AppEvent.EventType.REFRESH));
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_S || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) && (action == KeyEvent.ACTION_DOWN)) {
            EventBus.getDefault().post(new AppEvent(AppEvent.EventType.SETTINGS));
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && action == KeyEvent.ACTION_DOWN) {
            EventBus.getDefault().post(new AppEvent(AppEvent.EventType.CONTEXT_MENU));
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // startTracking makes the framework call onKeyLongPress if back is held; the down
            // event is consumed here.
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The tracked back key-up reaches the framework here. A short press performs the normal
        // back action, while a press already handled as a long press is marked cancelled and does
        // not.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Holding back opens the same context menu as the menu key.
            EventBus.getDefault().post(new AppEvent(AppEvent.EventType.CONTEXT_MENU));
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

}

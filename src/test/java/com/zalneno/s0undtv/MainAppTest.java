/*
 * Checks MainApp.onCreate at start-up. It copies stored preferences and the login state into
 * AppState's static fields, and it trims the watch history to its newest 200 entries. Each test
 * writes its data first and then calls onCreate again on the running application, so the values
 * set by that second call are what the test sees.
 */
package com.zalneno.s0undtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.zalneno.s0undtv.database.AppDatabase;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.AppState;
import app.data.local.VodDao;
import app.data.local.VodInfo;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {

    @Test
    public void startUpCopiesPreferencesIntoAppState() {
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefs_theme_color", "3").putString("prefs_accent_color", "2")
                .putBoolean("pref_favorites_in_front_of_followed", false)
                .putString("pref_stream_preview_quality", "1").commit();
        app.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putBoolean("USER_LOGGED_OUT", true).commit();

        // A second onCreate re-reads the preferences just written.
        app.onCreate();

        assertEquals(3, AppState.themeColor);
        assertEquals(2, AppState.accentColor);
        assertFalse(AppState.favoritesInFrontOfFollowed);
        assertTrue(AppState.userLoggedOut);
        // Preview quality "1" yields a two-element array.
        assertEquals(2, AppState.streamPreviewResolution.length);
    }

    @Test
    public void startUpKeepsTheNewest200HistoryEntries() throws Exception {
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        VodDao dao = AppDatabase.getInstance(app).vodDao();
        // Entry i is accessed i minutes after a day ago, so a higher index means a newer entry.
        DateTime start = DateTime.now().minusDays(1);
        // A single background thread makes every database call, one at a time and in order.
        ExecutorService db = Executors.newSingleThreadExecutor();
        db.submit(() -> {
            for (int i = 0; i < 210; i++) {
                VodInfo vod = new VodInfo();
                vod.setBroadcastId(1000 + i);
                vod.setChannelName("channel" + i);
                vod.setChannelNameEnglish("channel" + i);
                vod.setLastAccess(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").print(start.plusMinutes(i)));
                dao.insert(vod);
            }
        }).get();

        // The trim can finish after onCreate returns, so the loop polls up to 100 times at 50 ms,
        // about five seconds, until at most 200 rows are left.
        app.onCreate();
        for (int i = 0; i < 100 && db.submit(() -> dao.getAll().size()).get() > 200; i++) {
            Thread.sleep(50);
        }

        List<VodInfo> left = db.submit(dao::getLastAccessedVods).get();
        assertEquals(200, left.size());
        for (VodInfo vod : left) {
            // Of 210 entries, the ten oldest are ids 1000 to 1009, so each entry that is kept has
            // an id of at least 1010.
            assertTrue(vod.getBroadcastId() >= 1010);
        }
    }
}

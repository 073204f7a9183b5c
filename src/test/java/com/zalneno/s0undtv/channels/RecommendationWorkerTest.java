/*
 * Runs RecommendationWorker through WorkManager against an in-memory TV provider and checks the
 * home-screen channels and programs it writes. tvWithAlphaLoggedIn marks the device as leanback,
 * stores alpha's token in the User preferences and in AppState, and installs the provider; it runs
 * before runWorker in each test. The test thread and the worker share the provider's maps, so
 * every read here holds the provider's lock, which its synchronized methods also take. waitFor
 * polls while idling the main looper, because the worker's results arrive asynchronously.
 */
package com.zalneno.s0undtv.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.tv.TvContract;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.TestMainApp;
import com.zalneno.s0undtv.activities.MainActivity;
import com.zalneno.s0undtv.activities.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.AppState;
import app.stream.Broadcast;

/** TV home-screen channels (issue 15), with the TV provider a TV supplies (TvProviderStandIn). */
@RunWith(RobolectricTestRunner.class)
public class RecommendationWorkerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void oneRunFillsBothChannelsAndAProgramLinkOpensItsStreamInThePlayer() throws Exception {
        TvProviderStandIn tv = tvWithAlphaLoggedIn();
        runWorker();
        // One run fills both channels: 3 followed programs and 4 top streams.
        waitFor(() -> programs(tv, "Followed").size() == 3 && programs(tv, "Top Streams").size() == 4);
        // alpha's live followed channels by viewers: bravo 1840, echo 960, charlie 320 (foxtrot is offline)
        List<ContentValues> followed = programs(tv, "Followed");
        // Program order is the provider's insertion order, so the titles follow the order in which
        // the worker inserted them.
        assertEquals(Arrays.asList("Bravo", "Echo", "Charlie"), titles(followed));
        assertEquals("Any% world record attempts", followed.get(0).getAsString(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION));
        assertEquals("channel://com.zalneno.s0undtv/startstream/1002/5", followed.get(0).getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI));

        // The stored intent URI is parsed back into an Intent and handed to MainActivity.
        Intent link = Intent.parseUri(followed.get(1).getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME);
        Robolectric.buildActivity(MainActivity.class, link).setup();
        Intent[] player = new Intent[1];
        // getNextStartedActivity removes each started intent as it is read, so intents for other
        // activities are skipped and the PlayerActivity one is kept in the array across polls.
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(PlayerActivity.class.getName())) player[0] = next;
            return player[0] != null;
        });
        // The second program, echo, must open the player with echo's broadcast.
        assertEquals("echo", ((Broadcast) player[0].getSerializableExtra(app.getString(R.string.movie))).getChannelLogin());
    }

    @Test
    public void loggedOutTheChannelsAreDeleted() throws Exception {
        TvProviderStandIn tv = tvWithAlphaLoggedIn();
        runWorker();
        waitFor(() -> programs(tv, "Followed").size() == 3);
        // as LogoutFragment leaves it
        AppState.userLoggedOut = true;
        AppState.authToken = "";

        // A second run with the user logged out must remove every channel; the provider drops a
        // channel's programs along with it.
        runWorker();
        waitFor(() -> {
            // Locks the provider, whose synchronized methods the worker thread uses to change the
            // same map.
            synchronized (tv) {
                return tv.channels.isEmpty();
            }
        });
    }

    /** A TV (leanback, its TV provider) with alpha logged in as the app stores a login. */
    private TvProviderStandIn tvWithAlphaLoggedIn() {
        // Marks the device as a TV (leanback) before the worker runs.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        String token = TestMainApp.service.tokenOf("alpha");
        // commit() writes the token before the worker is enqueued.
        app.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("TOKEN", token).commit();
        AppState.authToken = token;
        // Registers the provider under TvContract.AUTHORITY so content resolver calls for TV URIs
        // reach it.
        return TvProviderStandIn.install();
    }

    /** One run of the worker, through WorkManager as the system runs it. */
    private void runWorker() throws Exception {
        OneTimeWorkRequest run = OneTimeWorkRequest.from(RecommendationWorker.class);
        WorkManager.getInstance(app).enqueue(run);
        waitFor(() -> {
            try {
                // isFinished is true for succeeded, failed or cancelled, so a failed run also ends
                // the wait and the later checks then fail.
                return WorkManager.getInstance(app).getWorkInfoById(run.getId()).get().getState().isFinished();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static List<ContentValues> programs(TvProviderStandIn tv, String channel) {
        List<ContentValues> found = new ArrayList<>();
        // Matches channels by display name, then collects the programs whose channel id equals
        // that channel's _ID; two channels with the same name would add the programs of both.
        synchronized (tv) {
            for (ContentValues c : tv.channels.values()) {
                if (!channel.equals(c.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME))) continue;
                for (ContentValues p : tv.programs.values()) {
                    if (p.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID).equals(c.getAsLong(TvContract.Channels._ID))) found.add(p);
                }
            }
        }
        return found;
    }

    private static List<String> titles(List<ContentValues> programs) {
        List<String> titles = new ArrayList<>();
        for (ContentValues p : programs) titles.add(p.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
        return titles;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 100 ms, about 10 s, idling the main looper each round so posted
        // work runs.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue("timed out", condition.getAsBoolean());
    }
}

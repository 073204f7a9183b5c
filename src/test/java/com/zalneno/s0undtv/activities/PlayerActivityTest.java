/*
 * Opens PlayerActivity for live stream cards and checks the playlist URL it plays, the requests it
 * makes, its info bar, its quality menu, new-intent handling and the result it returns on back.
 * Each test logs alpha in through login(). It then builds the player from a home-screen card click
 * or from a Broadcast parsed from a stream query. Tests poll with await, whose step argument also
 * advances the looper's clock so that the player's timed work can run. At the end of each test the
 * player activity goes through pause, stop and destroy.
 */
package com.zalneno.s0undtv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.exoplayer2.Player;
import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.TestMainApp;
import com.zalneno.s0undtv.fragments.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.core.AccountHelper;
import app.core.AppState;
import app.feed.ItemParser;
import app.feed.TwitchApi;
import app.core.PlayerUtils;
import app.stream.Broadcast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /** Logs alpha in the way the app stores a login, with the changelog of this version seen. */
    static Context login() {
        Context context = ApplicationProvider.getApplicationContext();
        String token = TestMainApp.service.tokenOf("alpha");
        // commit writes synchronously, so the activities built next already read this token and
        // the version pair.
        context.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("TOKEN", token)
                .putString("VersionName", "1.5.9").putInt("VersionCode", 140).commit();
        // Also sets the static field, so code that reads AppState.authToken instead of the
        // preferences sees alpha too.
        AppState.authToken = token;
        return context;
    }

    /** Runs the main looper (and, with stepMs > 0, the clock the player plays by) until done holds. */
    static void await(BooleanSupplier done, long stepMs) throws InterruptedException {
        // Polls up to 300 rounds of 50 ms, about 15 s. With stepMs 0 each idle runs only the tasks
        // already due; with 100 the looper clock moves on 100 ms per round.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(stepMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue("condition not reached", done.getAsBoolean());
    }

    /** The home screen with its rows loaded, and the first card that matches. */
    static Broadcast homeCard(MainActivity main, Predicate<Broadcast> match) throws InterruptedException {
        MainFragment fragment = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // Uses a one-slot array because the lambda cannot assign to a local variable.
        Broadcast[] found = new Broadcast[1];
        await(() -> {
            ObjectAdapter rows = fragment.getAdapter();
            // The outer loop stops at the first row that has a match, but the inner loop keeps
            // scanning that row, so the last matching card of that row is kept. rows stays null
            // until the fragment sets its adapter.
            for (int i = 0; rows != null && i < rows.size() && found[0] == null; i++) {
                ObjectAdapter cards = ((ListRow) rows.get(i)).getAdapter();
                for (int j = 0; j < cards.size(); j++) {
                    if (cards.get(j) instanceof Broadcast && match.test((Broadcast) cards.get(j))) found[0] = (Broadcast) cards.get(j);
                }
            }
            return found[0] != null;
        }, 0);
        return found[0];
    }

    static Intent clickCard(MainActivity main, Broadcast card) {
        MainFragment fragment = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // Passes a null row, so the click handling for Broadcast cards must work without one.
        fragment.getOnItemViewClickedListener().onItemClicked(null, card, null, null);
        return shadowOf(main).getNextStartedActivity();
    }

    static String playingUrl(PlayerActivity player) {
        // Returns "" when there is no player or no media item, so callers can test the string
        // without null checks.
        return player.mainPlayer == null || player.mainPlayer.getCurrentMediaItem() == null ? ""
                : player.mainPlayer.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** The player as a stream card opens it, for a live channel the stand-in serves. */
    static ActivityController<PlayerActivity> openLive(Context context, String login) {
        // Queries the streams of one login and parses them the way the top-streams section does.
        // get(0) throws if the query returns no stream.
        Broadcast stream = ItemParser.parseStreams(context, PlayerUtils.BrowseSection.TOP_STREAMS,
                TwitchApi.getStreamsByQuery(context, "user_login=" + login).getAsJsonArray("data")).get(0);
        Intent intent = new Intent(context, PlayerActivity.class).putExtra(context.getString(R.string.movie), stream);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    @Test
    public void streamCardOpensThePlayerOnThatChannelsPlaylist() throws Exception {
        login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountHelper.completeOnboarding(main);
        Broadcast bravo = homeCard(main, b -> b.getType() == PlayerUtils.StreamSource.STREAM && "bravo".equals(b.getChannelLogin()));
        Intent intent = clickCard(main, bravo);
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());

        // Clearing the log here leaves only the player's own requests for the variant-playlist
        // check below.
        TestMainApp.service.clearRequests();
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity player = controller.get();
        // The 100 ms step advances the clock so that the player can load the playlist and reach
        // STATE_READY.
        await(() -> playingUrl(player).startsWith("https://usher.ttvnw.net/api/channel/hls/bravo.m3u8?token=")
                && player.mainPlayer.getPlaybackState() == Player.STATE_READY, 100);
        // A GET of a variant playlist under the channel's live path shows that the player followed
        // the master playlist.
        assertTrue(TestMainApp.service.requests().stream().anyMatch(r -> r.startsWith("GET https://usher.ttvnw.net/hls/live/bravo/")));
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // The info bar: the stream's channel and title, then its game and viewers from the stand-in.
        if (!player.isControlsVisible()) player.toggleControls();
        TextView title = player.findViewById(R.id.info_bar_title), info = player.findViewById(R.id.info_bar_text);
        assertEquals("Bravo  Any% world record attempts", title.getText().toString());
        // The game and viewer count are polled for because, unlike the title, they only appear
        // after the player has started.
        await(() -> info.getText().toString().contains("Pixel Quest") && info.getText().toString().contains("1,840"), 0);
        controller.pause().stop().destroy();
    }

    @Test
    public void qualityMenuListsThePlaylistsQualitiesAndSwitchesTheUrl() throws Exception {
        ActivityController<PlayerActivity> controller = openLive(login(), "charlie");
        PlayerActivity player = controller.get();
        await(() -> !playingUrl(player).isEmpty(), 0);

        player.toggleVideoQualityMenu();
        // Idling lets the quality RecyclerView lay out its rows, because only laid-out children
        // are read below.
        ShadowLooper.idleMainLooper();
        RecyclerView menu = player.findViewById(R.id.quality_recycler);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            labels.add(((TextView) menu.getChildAt(i).findViewById(R.id.VideoQualityTextView)).getText().toString());
        }
        // "Auto" (the master playlist) and one entry per quality of the playlist (data.json: 5).
        assertEquals(6, labels.size());
        assertEquals("Auto", labels.get(0));
        // If "720p60" were missing, indexOf would return -1 and getChildAt would return null, so
        // the click would fail.
        int index = labels.indexOf("720p60");
        menu.getChildAt(index).performClick();
        // Picking a quality plays that variant's playlist directly instead of the master URL, and
        // the quality panel is hidden afterwards.
        assertEquals("https://usher.ttvnw.net/hls/live/charlie/720p60.m3u8", playingUrl(player));
        assertTrue(!player.isPanelWVisible());
        controller.pause().stop().destroy();
    }

    @Test
    public void backReturnsResultThreeAndANewCardSwitchesTheStream() throws Exception {
        Context context = login();
        ActivityController<PlayerActivity> controller = openLive(context, "bravo");
        PlayerActivity player = controller.get();
        await(() -> playingUrl(player).contains("/bravo.m3u8"), 0);

        // A card opened while the player exists (REORDER_TO_FRONT) comes in through onNewIntent.
        Broadcast echo = ItemParser.parseStreams(context, PlayerUtils.BrowseSection.TOP_STREAMS,
                TwitchApi.getStreamsByQuery(context, "user_login=echo").getAsJsonArray("data")).get(0);
        // newIntent hands the second stream to the running activity, which then plays echo's
        // playlist without being rebuilt.
        controller.newIntent(new Intent(context, PlayerActivity.class).putExtra(context.getString(R.string.movie), echo));
        await(() -> playingUrl(player).contains("/echo.m3u8"), 0);

        // Presses back until the activity finishes, at most five times, so a player that never
        // finishes fails on the assert below instead of looping forever.
        for (int i = 0; i < 5 && !player.isFinishing(); i++) player.onBackPressed();
        assertTrue(player.isFinishing());
        // The player finishes with result code 3 when it is closed by back.
        assertEquals(3, shadowOf(player).getResultCode());
        controller.pause().stop().destroy();
    }
}

/*
 * Drives MainActivity's home screen under Robolectric to check three preview behaviours. Selecting
 * a stream card in the followed row loads that channel's playlist into the fragment's player, and
 * selecting a game card empties the player and leaves it idle. Clicking the preview-audio action
 * card changes the player volume, the stored preference and the card icon together. ItemLoadTask
 * turns a live playlist into named quality entries on the chosen edge host, and answers an offline
 * channel with an empty list. Each test starts from a reset event bus, and any activity built
 * through home() is closed afterwards through the shared main field.
 */
package com.zalneno.s0undtv.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.Player;
import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.TestMainApp;
import com.zalneno.s0undtv.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.core.PlayerUtils;
import app.stream.Emote;
import app.ui.CardItem;
import tasks.ItemLoadTask;

/** Issue 4: the preview of the focused stream card on the home screen, its audio card and the playlist lookup. */
@RunWith(RobolectricTestRunner.class)
public class PreviewPlaybackTest {

    /**
     * Only home() sets this and only tearDown reads it, so the playlist-lookup test, which builds
     * no activity, leaves it null and skips the close.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Resetting the shared event bus first keeps subscribers left by an earlier test's
        // activity from receiving this test's events.
        BrowseTests.resetEventBus();
    }

    @After
    public void tearDown() {
        // The null check covers tests that never called home().
        if (main != null) BrowseTests.close(main);
    }

    private MainFragment home() {
        // setup() takes the activity through create, start and resume, so the browse fragment is
        // attached by the time findFragmentById runs.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return (MainFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
    }

    @Test
    public void focusingAStreamCardPlaysItsPlaylistAndAGameCardStopsIt() throws Exception {
        // Logging in before the activity is built is what makes the followed rows load at all. The
        // wait polls for both rows because they arrive asynchronously and in no fixed order.
        BrowseTests.login("alpha");
        MainFragment home = home();
        assertTrue(BrowseTests.waitFor(() -> BrowseTests.row(home.getAdapter(), "Followed (") != null
                && BrowseTests.row(home.getAdapter(), "Followed Games") != null));
        // Rows are found by header prefix rather than by fixed position, since the followed header
        // carries a count after "Followed (".
        int followed = BrowseTests.indexOf(home.getAdapter(), BrowseTests.row(home.getAdapter(), "Followed ("));
        int games = BrowseTests.indexOf(home.getAdapter(), BrowseTests.row(home.getAdapter(), "Followed Games"));
        // Clearing the recorded requests means the requested() checks below match only traffic
        // caused by the card selection, not by the initial load.
        TestMainApp.service.clearRequests();

        // Followed is bravo, echo, charlie (by viewers): the second card is echo's stream.
        home.setSelectedPosition(followed, false, new ListRowPresenter.SelectItemViewHolderTask(1));
        // Focusing the card must produce both the per-channel live request and the tokenised
        // channel playlist request. The player's current media item must end up on the channel
        // playlist path.
        assertTrue(BrowseTests.waitFor(() -> BrowseTests.requested("https://usher.ttvnw.net/hls/live/echo/")));
        assertTrue(BrowseTests.requested("https://usher.ttvnw.net/api/channel/hls/echo.m3u8?token="));
        assertEquals("/api/channel/hls/echo.m3u8", home.player.getCurrentMediaItem().localConfiguration.uri.getPath());

        // Card 0 of the games row is not a stream, so selecting it must tear the preview down: no
        // media items remain and the player is idle.
        home.setSelectedPosition(games, false, new ListRowPresenter.SelectItemViewHolderTask(0));
        BrowseTests.idle(2);
        assertEquals(0, home.player.getMediaItemCount());
        assertEquals(Player.STATE_IDLE, home.player.getPlaybackState());
    }

    @Test
    public void previewAudioCardTogglesVolumeIconAndPreference() throws Exception {
        // No login is done here because only the Settings actions row is needed. Its adapter is
        // scanned for the card whose title is "Preview audio".
        MainFragment home = home();
        assertTrue(BrowseTests.waitFor(() -> BrowseTests.row(home.getAdapter(), "Settings") != null));
        ListRow actions = BrowseTests.row(home.getAdapter(), "Settings");
        CardItem audio = null;
        for (int i = 0; i < actions.getAdapter().size(); i++) {
            if ("Preview audio".equals(((CardItem) actions.getAdapter().get(i)).getTitle())) audio = (CardItem) actions.getAdapter().get(i);
        }
        // Volume starts at full, 1f, before any click.
        assertEquals(1f, home.player.getVolume(), 0f);

        // The click listener is called directly with null view holders. One click must mute the
        // player, store false and switch the card to the low-volume drawable.
        home.getOnItemViewClickedListener().onItemClicked(null, audio, null, actions);
        assertEquals(0f, home.player.getVolume(), 0f);
        // Reading with a default of true means this passes only if false was actually written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("pref_preview_main_playaudio", true));
        assertEquals(R.drawable.ic_volume_low, Shadows.shadowOf(audio.getImage()).getCreatedFromResId());

        home.getOnItemViewClickedListener().onItemClicked(null, audio, null, actions);
        assertEquals(1f, home.player.getVolume(), 0f);
        // Here the default is false, so the assertion needs a stored true after the second click.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("pref_preview_main_playaudio", false));
        assertEquals(R.drawable.ic_volume_up_24px, Shadows.shadowOf(audio.getImage()).getCreatedFromResId());
    }

    @Test
    public void playlistLookupNamesTheQualitiesFromTheChosenHostAndFailsEmptyWhenOffline() throws Exception {
        // Both callbacks append their url to the shared answered list, so a size of 2 shows that
        // both lookups have called back, in whichever order.
        List<Emote> live = new ArrayList<>(), offline = new ArrayList<>();
        List<String> answered = new ArrayList<>();
        // The edge region is static state on ItemLoadTask; the finally block puts back NONE so
        // later tests use the default host even if the wait times out.
        ItemLoadTask.setEdgeRegion(PlayerUtils.EdgeRegion.TOKYO);
        try {
            new ItemLoadTask(RuntimeEnvironment.getApplication(), "bravo", PlayerUtils.ContentType.LIVE, (items, url) -> {
                live.addAll(items);
                answered.add(url);
            }).start();
            ItemLoadTask offlineTask = new ItemLoadTask(RuntimeEnvironment.getApplication(), "alpha", PlayerUtils.ContentType.LIVE, (items, url) -> {
                offline.addAll(items);
                answered.add(url);
            });
            // Messages are switched off for the offline lookup; only its empty result is checked.
            offlineTask.setShowMessages(false);
            offlineTask.start();
            assertTrue(BrowseTests.waitFor(() -> answered.size() == 2));
        } finally {
            ItemLoadTask.setEdgeRegion(PlayerUtils.EdgeRegion.NONE);
        }

        List<String> names = new ArrayList<>();
        for (Emote e : live) names.add(e.getName());
        // Auto comes first, then the qualities in playlist order, ending with audio_only. Auto's
        // url is the tokenised master playlist on the regional host, while a named quality such as
        // index 2, 720p60, points at its own rendition file on the default host.
        assertEquals(List.of("Auto", "1080p60 (source)", "720p60", "480p30", "360p30", "audio_only"), names);
        assertTrue(live.get(0).getUrl().startsWith("https://usher-tokyo.ttvnw.net/api/channel/hls/bravo.m3u8?token="));
        assertEquals("https://usher.ttvnw.net/hls/live/bravo/720p60.m3u8", live.get(2).getUrl());
        // The offline lookup still called back (answered reached 2) but handed over no items.
        assertTrue(offline.isEmpty());
    }
}

/*
 * Exercises SearchActivity's SearchFragment after a login as alpha. A query fills the Streams,
 * Channels and Games rows, focus on the results starts a stream preview, and the MENU key and a
 * long BACK open the context menu. Clicking each kind of result starts its own activity, with the
 * extras that screen reads. A query with no matches must leave no rows, and voice input may start
 * only when a recognition service is registered and the device manufacturer allows it. setUp
 * builds a fresh activity for every test and tearDown closes it, so the fields hold state for one
 * test only.
 */
package com.zalneno.s0undtv.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.preference.PreferenceManager;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.TestMainApp;
import com.zalneno.s0undtv.activities.ChannelDetailsActivity;
import com.zalneno.s0undtv.activities.ContextMenuActivity;
import com.zalneno.s0undtv.activities.PlayerActivity;
import com.zalneno.s0undtv.activities.SearchActivity;
import com.zalneno.s0undtv.activities.StreamCategoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import app.stream.Broadcast;

/** Issue 8: the search screen's rows from the stand-in, its clicks, context menu and voice input guard. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    /**
     * Built in setUp and closed in tearDown, once per test.
     */
    private ActivityController<SearchActivity> controller;
    private SearchActivity activity;
    private SearchFragment fragment;

    @Before
    public void setUp() throws Exception {
        BrowseTests.resetEventBus();
        // The login and the preview preference must be stored before the activity is built,
        // because the fragment reads them while it starts.
        BrowseTests.login("alpha");
        // Stored by MainActivity's default settings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_show_stream_preview", true).commit();
        controller = Robolectric.buildActivity(SearchActivity.class).setup();
        activity = controller.get();
        fragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        // Gives the fragment's start-up work ten idle rounds before a test types anything.
        BrowseTests.idle(10);
    }

    @After
    public void tearDown() {
        BrowseTests.close(controller);
    }

    /**
     * Game results have no channel login, so their title is used instead; this lets a single
     * helper name the cards of all three rows.
     */
    private static List<String> logins(ListRow row) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < row.getAdapter().size(); i++) {
            Broadcast b = (Broadcast) row.getAdapter().get(i);
            out.add(b.getChannelLogin() != null ? b.getChannelLogin() : b.getTitle());
        }
        return out;
    }

    /**
     * Calls the rows fragment's click listener directly with null view holders, then returns the
     * next activity the search activity started, or null if the click started none.
     */
    private Intent click(ListRow row, int index) {
        fragment.getRowsFragment().getOnItemViewClickedListener().onItemClicked(null, row.getAdapter().get(index), null, row);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aQueryFillsStreamsChannelsAndGamesAndEachResultOpensItsScreen() throws Exception {
        TestMainApp.service.clearRequests();
        // Typed one key after the other: only the last text is searched.
        fragment.setSearchQuery("h", false);
        BrowseTests.idle(1);
        fragment.setSearchQuery("ha", false);
        ObjectAdapter rows = fragment.getRowsAdapter();
        // Rows can appear before their headers are named, so the wait also requires all three
        // header names to be non-empty.
        assertTrue(BrowseTests.waitFor(() -> rows.size() == 3 && !"".equals(((ListRow) rows.get(2)).getHeaderItem().getName())
                && !"".equals(((ListRow) rows.get(0)).getHeaderItem().getName()) && !"".equals(((ListRow) rows.get(1)).getHeaderItem().getName())));
        // The trailing & keeps this from matching the request for "ha", so the check proves that
        // the superseded "h" was never sent.
        assertFalse(BrowseTests.requested("query=h&"));

        // "ha": charlie (live), alpha (offline) and the game Just Chatting.
        assertEquals(List.of("charlie"), logins(BrowseTests.row(rows, "Streams")));
        assertEquals(List.of("charlie", "alpha"), logins(BrowseTests.row(rows, "Channels")));
        assertEquals(List.of("Just Chatting"), logins(BrowseTests.row(rows, "Games")));
        // D-pad down into the results: the focused stream card plays its preview.
        fragment.getRowsFragment().getVerticalGridView().requestFocus();
        // Moving focus into the grid must fetch charlie's live path, since charlie is the only
        // card in Streams.
        assertTrue(BrowseTests.waitFor(() -> BrowseTests.requested("https://usher.ttvnw.net/hls/live/charlie/")));

        // MENU and a long BACK open the context menu for the selected card.
        fragment.getRowsFragment().setSelectedPosition(1, false, new ListRowPresenter.SelectItemViewHolderTask(1));
        BrowseTests.idle(2);
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Each key event started one ContextMenuActivity; the loop takes both and checks each in
        // turn.
        for (int i = 0; i < 2; i++) {
            Intent menu = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(ContextMenuActivity.class.getName(), menu.getComponent().getClassName());
            assertEquals("alpha", ((Broadcast) menu.getSerializableExtra("current_item")).getChannelLogin());
        }

        // The game card opens StreamCategoryActivity with the game, its box-art background and its
        // name as the title.
        Intent game = click(BrowseTests.row(rows, "Games"), 0);
        assertEquals(StreamCategoryActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(509658L, ((Broadcast) game.getSerializableExtra("game")).getGameId());
        assertEquals(new URI("https://static-cdn.jtvnw.net/ttv-boxart/509658-272x380.jpg"), game.getSerializableExtra("background-url"));
        assertEquals("Just Chatting", game.getStringExtra("activity-title"));

        // Card 1 of Channels is alpha, who is offline, so the click opens the channel's details
        // rather than the player.
        Intent channel = click(BrowseTests.row(rows, "Channels"), 1);
        assertEquals(ChannelDetailsActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals("alpha", ((Broadcast) channel.getSerializableExtra(activity.getString(R.string.movie))).getChannelLogin());

        // The live stream card goes straight to PlayerActivity, carrying the broadcast under the
        // same string-resource key as the channel screen.
        Intent stream = click(BrowseTests.row(rows, "Streams"), 0);
        assertEquals(PlayerActivity.class.getName(), stream.getComponent().getClassName());
        assertEquals("charlie", ((Broadcast) stream.getSerializableExtra(activity.getString(R.string.movie))).getChannelLogin());
    }

    @Test
    public void aQueryMatchingNothingLeavesNoRows() throws Exception {
        TestMainApp.service.clearRequests();
        fragment.setSearchQuery("zzz", false);
        // The wait needs at least three recorded requests and an empty adapter. The extra idle
        // rounds then give late answers a chance to add a row before the final check.
        assertTrue(BrowseTests.waitFor(() -> TestMainApp.service.requests().size() >= 3 && fragment.getRowsAdapter().size() == 0));
        BrowseTests.idle(4);
        assertEquals(0, fragment.getRowsAdapter().size());
    }

    @Test
    public void voiceInputStartsOnlyWhereTheDeviceHasIt() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The recognizer is the one the fragment created during setUp; its last recognizer intent
        // shows whether listening started.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        String[] permission = {Manifest.permission.RECORD_AUDIO};
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        // No recognition service on this device.
        fragment.onRequestPermissionsResult(0, permission, granted);
        // With no recognition service registered, a granted permission alone does not start
        // listening.
        assertNull(Shadows.shadowOf(recognizer).getLastRecognizerIntent());

        ComponentName service = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        ShadowPackageManager packages = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registering a service with a filter for RecognitionService.SERVICE_INTERFACE makes the
        // package manager report a recognizer on the device.
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // With this manufacturer string, listening still does not start even though a service now
        // exists.
        ShadowBuild.setManufacturer("Amazon");
        fragment.onRequestPermissionsResult(0, permission, granted);
        assertNull(Shadows.shadowOf(recognizer).getLastRecognizerIntent());

        ShadowBuild.setManufacturer("Google");
        // Only after the manufacturer changes does the same permission result start recognition.
        fragment.onRequestPermissionsResult(0, permission, granted);
        assertNotNull(Shadows.shadowOf(recognizer).getLastRecognizerIntent());
    }
}

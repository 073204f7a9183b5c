/*
 * Robolectric tests for the home screen, MainActivity with MainFragment. Each test seeds
 * preferences, favourites and VOD history, then calls start, which stores a token and builds the
 * activity. It then polls the fragment's row adapter, which rows() flattens into "header: card,
 * card" strings. Before each test the default EventBus is replaced by reflection and the Room
 * database is emptied off the main thread; after each test the activity is destroyed. Service data
 * changes through TestMainApp.service.edit and setLive, and its request log shows which calls were
 * made. waitFor never fails, so each wait is followed by an assertEquals that reports the
 * mismatch.
 */
package com.zalneno.s0undtv.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonParser;
import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.TestMainApp;
import com.zalneno.s0undtv.activities.ChangeLogActivity;
import com.zalneno.s0undtv.activities.ChannelDetailsActivity;
import com.zalneno.s0undtv.activities.ContextMenuActivity;
import com.zalneno.s0undtv.activities.MainActivity;
import com.zalneno.s0undtv.activities.OnboardingActivity;
import com.zalneno.s0undtv.activities.PlayerActivity;
import com.zalneno.s0undtv.activities.SettingsActivity;
import com.zalneno.s0undtv.activities.StreamCategoryActivity;
import com.zalneno.s0undtv.activities.VODPlayerActivity;
import com.zalneno.s0undtv.database.AppDatabase;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.AccountHelper;
import app.data.local.VodInfo;
import app.lorrerix.FavoriteChannels;
import app.stream.Broadcast;
import app.ui.CardItem;
import events.AppEvent;
import ui.RowAdapter;

/** The home screen (MainActivity with MainFragment) against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    /**
     * The Settings row expected with no loaded user: login entries appear where a logged-in user's
     * name and Logout go.
     */
    private static final String ACTIONS_LOGGED_OUT =
            "Settings: Refresh, Settings, Preview audio, Login (Preferred), Login (Web), About, Changelog, Privacy policy";
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainFragment fragment;

    @Before
    public void freshBusAndDatabase() throws Exception {
        // Activities of earlier tests stay started and subscribed to the default bus; a new bus keeps
        // their reloads out of these checks. The database instance is process-wide, so it is emptied.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // Room refuses main-thread queries, so the tables are cleared on a separate thread and
        // joined.
        offMain(() -> AppDatabase.getInstance(app).clearAllTables());
    }

    @After
    public void close() {
        // controller stays null when a test fails before start, so there is nothing to destroy.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Every row the preferences enable is expected, in this order: history ids 1003 and 1002, VOD
     * history, the "de" language row and no Top Streamers.
     */
    @Test
    public void loggedInHomeShowsEachEnabledRowFromTheService() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_live_stream_history_channel_ids", "1003,1002")
                .putBoolean("pref_show_VodHistory", true)
                .putBoolean("pref_show_language_row", true).putString("prefs_languagerow", "de")
                .putBoolean("pref_show_top_streamers", false).commit();
        // Charlie (1003) is favourited, and the expected rows list Charlie first in Followed and
        // Followed Channels.
        favorite("1003");
        watched(2000000001L, "bravo", "Yesterday's record attempts", 1);

        start(TestMainApp.service.tokenOf("alpha"));

        List<String> expected = List.of(
                "Live Stream History: Charlie, Bravo",
                "Followed (3): Charlie, Bravo, Echo",
                "Followed Games (2): Pixel Quest, Just Chatting",
                "Past Broadcasts: Rennen",
                "Followed Channels (4): Charlie, Bravo, Echo, Foxtrot",
                "VOD History: Yesterday's record attempts",
                "Deutsch: Charlie",
                "Top Games: Pixel Quest, Just Chatting, Star Racer",
                "Settings: Refresh, Settings, Preview audio, Alpha, Logout, About, Changelog, Privacy policy");
        // waitFor returns whether or not the rows match; the assertEquals after it reports the
        // difference.
        waitFor(() -> rows().equals(expected));
        assertEquals(expected, rows());
        // The title shows the new-version message on this run.
        assertEquals(app.getString(R.string.message_new_version), fragment.getTitle());
        // Top Streamers is switched off, so the request for all live streams must never be sent.
        assertFalse(TestMainApp.service.requests().contains("GET https://api.twitch.tv/helix/streams?&first=100"));
    }

    @Test
    public void badTokenGivesTheReloginTitleAndOnlyVodHistoryAndActions() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_show_VodHistory", true).commit();
        watched(2000000001L, "bravo", "Yesterday's record attempts", 1);

        // The token was not produced by tokenOf, so no user loads and only logged-out rows remain,
        // under the relogin title.
        start("0123456789abcdef0123456789abcd");

        List<String> expected = List.of("VOD History: Yesterday's record attempts", ACTIONS_LOGGED_OUT);
        waitFor(() -> rows().equals(expected));
        assertEquals(expected, rows());
        assertEquals(app.getString(R.string.login_relogin), fragment.getTitle());
    }

    /**
     * VOD history is listed newest first: minutesAgo 1 comes before 2. The long press is made on
     * the first card of the first row.
     */
    @Test
    public void longPressOnAVodHistoryCardRemovesIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_show_VodHistory", true).commit();
        watched(2000000001L, "bravo", "Yesterday's record attempts", 1);
        watched(2000000008L, "charlie", "Rennen", 2);
        // An empty token loads no user, so VOD History is row 0 and the Settings row follows it.
        start("");
        waitFor(() -> text("VOD History").equals("VOD History: Yesterday's record attempts, Rennen"));
        assertEquals("VOD History: Yesterday's record attempts, Rennen", text("VOD History"));

        // Position 0 is the VOD History row; inside it, adapter position 0 is the newer entry,
        // "Yesterday's record attempts".
        ListRowPresenter.ViewHolder row = (ListRowPresenter.ViewHolder) fragment.getRowsSupportFragment().findRowViewHolderByPosition(0);
        ((ItemBridgeAdapter.ViewHolder) row.getGridView().findViewHolderForAdapterPosition(0)).getViewHolder().view.performLongClick();

        waitFor(() -> text("VOD History").equals("VOD History: Rennen"));
        assertEquals(List.of("VOD History: Rennen", ACTIONS_LOGGED_OUT), rows());
    }

    /**
     * The service gets 120 more live streams, so the streams the home screen requests no longer
     * fit in one page.
     */
    @Test
    public void readingPastTheBufferThresholdAppendsTheNextPage() throws Exception {
        // Users viewer1 to viewer120 get ids 3001 to 3120, and each stream's viewer_count equals
        // its number, so Viewer1 has the fewest viewers.
        TestMainApp.service.edit(data -> {
            for (int i = 1; i <= 120; i++) {
                data.getAsJsonArray("users").add(JsonParser.parseString(
                        String.format("{'id': '%d', 'login': 'viewer%d', 'display_name': 'Viewer%d'}", 3000 + i, i, i)));
                data.getAsJsonArray("streams").add(JsonParser.parseString(String.format("{'user_login': 'viewer%d', 'live': true, "
                        + "'game_id': '50002', 'title': 'Stream %d', 'viewer_count': %d, 'language': 'en', 'type': 'live', "
                        + "'started_at': '2024-05-10T18:00:00Z'}", i, i, i)));
            }
        });
        start(TestMainApp.service.tokenOf("alpha"));
        // The empty rows go once every row has loaded (counted without reading cards, which pages).
        waitFor(() -> fragment.getAdapter() != null && fragment.getAdapter().size() == 6);
        RowAdapter streams = (RowAdapter) row("Top Streamers").getAdapter();
        // The first page holds 100 streams.
        assertEquals(100, streams.size());

        // Reading index 50 passes the buffer threshold and makes the adapter request the next
        // page.
        streams.get(50);

        // 124 is the 100 of the first page plus the remaining 24: the 120 added streams and the 4
        // already live.
        waitFor(() -> streams.size() == 124);
        assertEquals(124, streams.size());
        // Viewer1, with viewer_count 1, comes last at index 123.
        assertEquals("Viewer1", ((Broadcast) streams.get(123)).getChannelName());
        // The second page is requested with an after cursor on the same query.
        assertTrue(TestMainApp.service.requests().stream().anyMatch(r -> r.startsWith("GET https://api.twitch.tv/helix/streams?&first=100&after=")));
    }

    /**
     * Key presses, service edits and sticky events each reload the rows; the waits check that the
     * new service data shows up.
     */
    @Test
    public void keysAndFollowEventsReloadTheRows() throws Exception {
        start(TestMainApp.service.tokenOf("alpha"));
        // Six rows remain after the empty rows are removed.
        waitFor(() -> rows().size() == 6); // the empty rows are removed once every row has loaded
        MainActivity activity = controller.get();

        press(activity, KeyEvent.KEYCODE_S);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Headers are hidden so the selection is in the rows; MENU then opens the context menu for
        // the selected card, Bravo.
        fragment.startHeadersTransition(false);
        idle();
        press(activity, KeyEvent.KEYCODE_MENU);
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContextMenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("Bravo", ((Broadcast) menu.getSerializableExtra("current_item")).getChannelName());

        TestMainApp.service.setLive("bravo", false);
        // Bravo is set offline first; MEDIA_PLAY reloads, so Bravo leaves the live Followed row
        // but stays in Followed Channels.
        press(activity, KeyEvent.KEYCODE_MEDIA_PLAY);
        waitFor(() -> "Followed (2): Echo, Charlie".equals(text("Followed ("))
                && "Followed Channels (4): Bravo, Charlie, Echo, Foxtrot".equals(text("Followed Channels")));
        assertEquals("Followed (2): Echo, Charlie", text("Followed ("));

        // Unfollowing the live channels that are left empties the Followed row, which goes.
        TestMainApp.service.edit(data -> {
            // Unfollowing the last live channels (echo, charlie) and following game 50002 change
            // only the service data; the posted events below make the screen reload.
            data.getAsJsonObject("follows").getAsJsonObject("alpha").remove("echo");
            data.getAsJsonObject("follows").getAsJsonObject("alpha").remove("charlie");
            data.getAsJsonObject("followed_games").getAsJsonArray("alpha").add("50002");
        });
        // FOLLOW_CHANNEL_CHANGED reloads the channel rows. text returns "" because the now-empty
        // Followed row is removed, not shown empty.
        EventBus.getDefault().postSticky(new AppEvent(AppEvent.EventType.FOLLOW_CHANNEL_CHANGED));
        waitFor(() -> "Followed Channels (2): Bravo, Foxtrot".equals(text("Followed Channels")) && text("Followed (").isEmpty());
        assertEquals("Followed Channels (2): Bravo, Foxtrot", text("Followed Channels"));
        assertEquals("", text("Followed ("));
        // FOLLOW_GAME_CHANGED reloads Followed Games, which now has three games.
        EventBus.getDefault().postSticky(new AppEvent(AppEvent.EventType.FOLLOW_GAME_CHANGED));
        waitFor(() -> text("Followed Games").startsWith("Followed Games (3)"));
        assertEquals("Followed Games (3): Just Chatting, Star Racer, Pixel Quest", text("Followed Games"));
        // Making Foxtrot (1006) a favourite and posting FAVORITE_CHANGED moves Foxtrot ahead of
        // Bravo.
        favorite("1006");
        EventBus.getDefault().postSticky(new AppEvent(AppEvent.EventType.FAVORITE_CHANGED));
        waitFor(() -> text("Followed Channels").contains(": Foxtrot"));
        assertEquals("Followed Channels (2): Foxtrot, Bravo", text("Followed Channels"));
    }

    /**
     * Before a stream card can open the player, two screens intervene: the changelog on a new
     * version, then onboarding until it is completed.
     */
    @Test
    public void cardClicksOpenTheirScreens() throws Exception {
        // Bravo (1002) is favourited, so it is the first card of the Followed rows.
        favorite("1002");
        start(TestMainApp.service.tokenOf("alpha"));
        waitFor(() -> rows().size() == 7);
        MainActivity activity = controller.get();
        String movie = app.getString(R.string.movie);

        // A new version opens the changelog first; then onboarding, until it is completed.
        Intent intent = click("Followed (3)", 0);
        assertEquals(ChangeLogActivity.class.getName(), intent.getComponent().getClassName());
        // Returning RESULT_CANCELED from the changelog lets the next click move on to onboarding.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(OnboardingActivity.class.getName(), click("Followed (3)", 0).getComponent().getClassName());
        // Once onboarding is marked complete, the same card opens the player.
        AccountHelper.completeOnboarding(activity);
        intent = click("Followed (3)", 0);
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Bravo", ((Broadcast) intent.getSerializableExtra(movie)).getChannelName());

        intent = click("Followed Games (2)", 0);
        assertEquals(StreamCategoryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Pixel Quest", ((Broadcast) intent.getSerializableExtra("game")).getTitle());
        // The activity title is the game name with a number in parentheses.
        assertEquals("Pixel Quest (1,885)", intent.getStringExtra("activity-title"));
        assertTrue(intent.getSerializableExtra("background-url") instanceof URI);

        intent = click("Followed Channels (4)", 0);
        assertEquals(ChannelDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Bravo", ((Broadcast) intent.getSerializableExtra(movie)).getChannelName());

        intent = click("Past Broadcasts", 0);
        assertEquals(VODPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Yesterday's record attempts", ((Broadcast) intent.getSerializableExtra(movie)).getTitle());

        ObjectAdapter actions = row("Settings").getAdapter();
        // Index 3 is the account card, after Refresh, Settings and Preview audio, as in the
        // logged-in Settings row.
        CardItem account = (CardItem) actions.get(3);
        fragment.getOnItemViewClickedListener().onItemClicked(null, account, null, row("Settings"));
        // The account card opens its screen asynchronously, so the test waits for a started
        // activity before taking it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The account card opens alpha's own channel details.
        assertEquals("alpha", ((Broadcast) intent.getSerializableExtra(movie)).getChannelLogin());
    }

    @Test
    public void afterOnboardingWasFinishedOnceTheNextStreamCardOpensThePlayer() throws Exception {
        start(TestMainApp.service.tokenOf("alpha"));
        waitFor(() -> rows().size() == 6);
        // The first click's intent is the changelog; cancelling it makes the second click lead to
        // onboarding.
        shadowOf(controller.get()).receiveResult(click("Followed (3)", 0), Activity.RESULT_CANCELED, null); // the changelog
        // Onboarding is built from the second click's intent and finished, and finishing it starts
        // the player.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, click("Followed (3)", 0)).setup().get();
        ((OnboardingFragment) onboarding.getSupportFragmentManager().findFragmentById(R.id.onboarding_fragment)).onFinishFragment();
        assertEquals(PlayerActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());

        // After onboarding has finished once, the next stream card goes straight to the player
        // with that card's channel.
        Intent intent = click("Followed (3)", 1);
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(((Broadcast) row("Followed (3)").getAdapter().get(1)).getChannelName(),
                ((Broadcast) intent.getSerializableExtra(app.getString(R.string.movie))).getChannelName());
    }

    private void start(String token) throws InterruptedException {
        // commit, not apply, so the token is written before MainActivity reads it during setup.
        app.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("TOKEN", token).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        fragment = (MainFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
    }

    /**
     * The header must match exactly, including any count; an unknown header returns a null row and
     * the click fails. The returned intent is null when nothing was started.
     */
    private Intent click(String header, int index) {
        ListRow row = row(header);
        fragment.getOnItemViewClickedListener().onItemClicked(null, row.getAdapter().get(index), null, row);
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private static void press(MainActivity activity, int keyCode) throws InterruptedException {
        // Each key press is followed by one idle round, so work it posts to the main looper runs
        // before the next check.
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
    }

    /** The favourite as the app stores one (database, then AppState). */
    private void favorite(String channelId) throws InterruptedException {
        // The flag is set by the completion callback. waitFor does not fail, so if the callback
        // never runs, the test fails only at a later check.
        boolean[] done = {false};
        FavoriteChannels.Companion.setFavorite(app, channelId, () -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /** A VOD-history entry as the VOD player stores one; a larger minutesAgo is older. */
    private void watched(long videoId, String login, String title, int minutesAgo) throws InterruptedException {
        VodInfo vod = new VodInfo();
        vod.setBroadcastId(videoId);
        vod.setChannelNameEnglish(login);
        vod.setChannelName(login);
        vod.setTitle(title);
        // lastAccess is the UTC time minutesAgo minutes before now, in DateTime's default string
        // form.
        vod.setLastAccess(new DateTime(DateTimeZone.UTC).minusMinutes(minutesAgo).toString());
        // The insert runs on its own thread because Room rejects main-thread writes; the join
        // means the entry is stored before the test goes on.
        offMain(() -> AppDatabase.getInstance(app).vodDao().insert(vod));
    }

    private ListRow row(String header) {
        ObjectAdapter rows = fragment.getAdapter();
        // Exact header match; returns null when the adapter is not set yet or no row has the
        // header.
        for (int i = 0; rows != null && i < rows.size(); i++)
            if (((ListRow) rows.get(i)).getHeaderItem().getName().equals(header)) return (ListRow) rows.get(i);
        return null;
    }

    /** The first row whose text starts with start, or "". */
    private String text(String start) {
        // Returns "" for an absent row, so the tests can check that a row was removed.
        return rows().stream().filter(r -> r.startsWith(start)).findFirst().orElse("");
    }

    /** Each row as "header: card, card": games and videos by title, streams and channels by channel name. */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        ObjectAdapter rows = fragment.getAdapter();
        // A null adapter gives an empty list instead of an exception while the first load is still
        // running.
        for (int i = 0; rows != null && i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            List<String> cards = new ArrayList<>();
            for (int j = 0; j < row.getAdapter().size(); j++) {
                Object card = row.getAdapter().get(j);
                // CardItems are action cards and go by title. Broadcasts go by title for GAME and
                // VOD and by channel name for every other type.
                if (card instanceof CardItem) cards.add(((CardItem) card).getTitle());
                else {
                    Broadcast b = (Broadcast) card;
                    switch (b.getType()) {
                        case GAME: case VOD: cards.add(b.getTitle()); break;
                        default: cards.add(b.getChannelName());
                    }
                }
            }
            out.add(row.getHeaderItem().getName() + ": " + String.join(", ", cards));
        }
        return out;
    }

    /**
     * start then join makes the work synchronous for the caller while it still runs off the main
     * thread.
     */
    private static void offMain(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }

    private static void idle() throws InterruptedException {
        // The sleep gives background loads time to post, and idleMainLooper then runs what they
        // posted.
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 150 rounds of about 50 ms each. The extra idle runs even when the condition
        // already holds, so work posted late still runs before the assertions.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) idle();
        idle();
    }
}

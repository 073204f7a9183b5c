/*
 * Drives VODPlayerActivity under Robolectric against the app's test service and checks resuming
 * from stored history, chapters, speed and seeking, and replayed chat. Each test opens the player
 * in one of two ways: through openVod, which fetches a video by id and starts the activity with
 * the parsed Broadcast, or through a home-screen card click. It then polls with await from
 * PlayerActivityTest until the player or the database reaches the expected state. Room calls go
 * through db on one worker thread, so they stay off the main looper the tests drive. Every test
 * ends by pausing, stopping and destroying its controller.
 */
package com.zalneno.s0undtv.activities;

import static com.zalneno.s0undtv.activities.PlayerActivityTest.await;
import static com.zalneno.s0undtv.activities.PlayerActivityTest.login;
import static com.zalneno.s0undtv.activities.PlayerActivityTest.playingUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.TestMainApp;
import com.zalneno.s0undtv.database.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.AccountHelper;
import app.core.PlayerUtils;
import app.data.local.VodDao;
import app.data.local.VodInfo;
import app.feed.ItemParser;
import app.feed.TwitchApi;
import app.stream.Broadcast;

/**
 * The VOD player against the stand-in. Robolectric has no video decoder, but the stand-in's
 * segments carry the HLS timed-metadata track, so the player gets READY and plays by the looper's
 * fake clock: await(..., step) moves playback on by step ms per round.
 */
@RunWith(RobolectricTestRunner.class)
public class VODPlayerActivityTest {

    /**
     * One thread for all database calls, so they run in submission order and never on the main
     * looper.
     */
    private static final ExecutorService DB = Executors.newSingleThreadExecutor();

    /** Room is called off the main thread, as the app does. */
    static <T> T db(Callable<T> call) throws Exception {
        // get() blocks the test thread until the call finishes; an exception thrown inside comes
        // back wrapped in an ExecutionException.
        return DB.submit(call).get();
    }

    static ActivityController<VODPlayerActivity> openVod(Context context, long videoId) {
        // Fetches the video by id, parses its data array as past broadcasts and takes the first;
        // an empty array makes get(0) throw before any activity is built.
        Broadcast vod = ItemParser.parseVideos(TwitchApi.getVideoById(context, videoId).getAsJsonArray("data"),
                PlayerUtils.BrowseSection.PAST_BROADCAST, "").get(0);
        // The Broadcast travels under the extra key named by R.string.movie; setup() then carries
        // the activity through create, start and resume.
        Intent intent = new Intent(context, VODPlayerActivity.class).putExtra(context.getString(R.string.movie), vod);
        return Robolectric.buildActivity(VODPlayerActivity.class, intent).setup();
    }

    /** Clicks a row of a list as the D-pad OK does: on the card that carries the click. */
    static void clickRow(RecyclerView list, int position, int cardId) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A fresh holder of the row's view type is built and bound off-screen, so the click works
        // even when the list never laid that row out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        holder.itemView.findViewById(cardId).performClick();
    }

    @Test
    public void vodCardResumesAtTheStoredPositionAndLeavingSavesIt() throws Exception {
        Context context = login();
        // commit() writes the setting at once, so it is in place before MainActivity is built
        // below.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_show_VodHistory", true).commit();
        VodDao dao = AppDatabase.getInstance(context).vodDao();
        VodInfo stored = new VodInfo();
        stored.setBroadcastId(2000000001L);
        // The position is stored in seconds: 600 here is the 600_000 ms the player is awaited to
        // reach below.
        stored.setPosition(600);
        stored.setLastAccess("2024-05-12T10:00:00.000Z");
        stored.setChannelId(1002);
        stored.setChannelName("Bravo");
        stored.setChannelNameEnglish("bravo");
        stored.setTitle("an old title");
        stored.setLogoImage("https://static-cdn.jtvnw.net/jtv_user_pictures/bravo-profile_image-300x300.png");
        stored.setCategoryName("Pixel Quest");
        // Removes any row left for this broadcast by an earlier test in the same JVM, so the
        // insert starts from position 600 and the old last-access time.
        db(() -> {
            VodInfo old = dao.getByBroadcastId(2000000001L);
            if (old != null) dao.delete(old);
            dao.insert(stored);
            return null;
        });

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountHelper.completeOnboarding(main);
        // Picks the home card of the stored broadcast; clickCard returns the Intent the click
        // started, which must target the VOD player.
        Broadcast card = PlayerActivityTest.homeCard(main, b -> b.getVideoId() == 2000000001L);
        Intent intent = PlayerActivityTest.clickCard(main, card);
        assertEquals(VODPlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VODPlayerActivity> controller = Robolectric.buildActivity(VODPlayerActivity.class, intent).setup();
        VODPlayerActivity player = controller.get();
        // Resuming at the stored 600 s means the player position reaches at least 600_000 ms.
        await(() -> player.mainPlayer.getCurrentPosition() >= 600_000, 0);
        // The stream is the usher VOD playlist for the same broadcast id, with a token query.
        assertTrue(playingUrl(player).startsWith("https://usher.ttvnw.net/vod/2000000001.m3u8?token="));

        // Seeking to 700_000 ms and then pausing and stopping the activity is expected to write
        // 700 seconds back to the row.
        player.mainPlayer.seekTo(700_000);
        controller.pause().stop();
        VodInfo[] saved = new VodInfo[1];
        // The save lands asynchronously, so the row is polled; checked exceptions from db are
        // rethrown unchecked because the condition cannot throw them.
        await(() -> {
            try {
                saved[0] = db(() -> dao.getByBroadcastId(2000000001L));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return saved[0].getPosition() == 700;
        }, 0);
        // Leaving also refreshed the last-access time.
        assertNotEquals("2024-05-12T10:00:00.000Z", saved[0].getLastAccess());
        // The metadata refresh takes the title from the service and keeps the logo and the category.
        assertEquals("Yesterday's record attempts", saved[0].getTitle());
        assertEquals(stored.getLogoImage(), saved[0].getLogoImage());
        assertEquals("Pixel Quest", saved[0].getCategoryName());
        controller.destroy();
    }

    @Test
    public void chaptersListTheDataAndAClickSeeks() throws Exception {
        ActivityController<VODPlayerActivity> controller = openVod(login(), 2000000001L);
        VODPlayerActivity player = controller.get();
        Button chapters = player.findViewById(R.id.Chapters);
        // Waits for the button to count three chapters and for playback state 3, the player's
        // READY state.
        await(() -> chapters.getText().toString().equals("Chapters (3)") && player.mainPlayer.getPlaybackState() == 3, 0);

        chapters.performClick();
        RecyclerView list = player.browseRecycler;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every row is bound into a new holder of view type 0 to read its chapter name,
            // whether or not it is on screen.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewById(R.id.ChapterName)).getText().toString());
        }
        assertEquals(List.of("Just Chatting", "Pixel Quest", "Outro"), names);
        // Clicking the third row, Outro, seeks straight to its start, 10_960_000 ms, which is read
        // back at once without waiting.
        clickRow(list, 2, R.id.ChapterCardView);
        assertEquals(10_960_000, player.mainPlayer.getCurrentPosition());
        controller.pause().stop().destroy();
    }

    @Test
    public void speedPickAndSeekingMoveThePlayer() throws Exception {
        ActivityController<VODPlayerActivity> controller = openVod(login(), 2000000008L);
        VODPlayerActivity player = controller.get();
        // Waits for the player to reach READY (state 3) before touching the controls.
        await(() -> player.mainPlayer.getPlaybackState() == 3, 0);

        Button speed = player.findViewById(R.id.btn_PlaybackSpeed);
        speed.performClick();
        // The speed picker opens on panel C; each await round here moves the clock 100 ms.
        await(player::isPanelCVisible, 100);
        // Row 9 of the speed list is the 2x entry, so the player's speed becomes 2.0 and the
        // button label becomes 2x.
        clickRow(player.navigationRecycler, 9, R.id.PlaybackSpeedCardView);
        assertEquals(2.0f, player.mainPlayer.getPlaybackParameters().speed, 0f);
        assertEquals("2x", speed.getText().toString());
        // The speed list and the info bar of the start close; then the arrows seek.
        await(() -> !player.isPanelCVisible() && !player.isControlsVisible(), 100);

        // D-pad RIGHT twice: +20 s with its text; LEFT: -10 s. The rewind button: -duration/200.
        player.mainPlayer.seekTo(60_000);
        // Starting from 60_000 ms, two RIGHT presses add 10_000 ms each to reach 80_000; the
        // indicator shows the combined 20s and the target time 00:01:20.
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(80_000, player.mainPlayer.getCurrentPosition());
        assertEquals("\u23E9 20s (00:01:20)", ((TextView) player.findViewById(R.id.vod_seek_forward)).getText().toString());
        // One LEFT press takes 10_000 ms off, to 70_000, and hides the forward indicator.
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(70_000, player.mainPlayer.getCurrentPosition());
        assertEquals(View.GONE, player.findViewById(R.id.vod_seek_forward).getVisibility());
        // The rewind button steps back by the duration over 200: 3_599_000 / 200 is 17_995 ms,
        // leaving 52_005.
        player.mainPlayerView.findViewById(R.id.exo_rew).performClick();
        assertEquals(70_000 - 3_599_000 / 200, player.mainPlayer.getCurrentPosition());
        controller.pause().stop().destroy();
    }

    @Test
    public void replayedCommentShowsOnlyOnceThePositionPassesItsOffset() throws Exception {
        // The first page is empty; a later one must still be served (the replay asks again after
        // the seek below).
        TestMainApp.service.edit(data -> data.getAsJsonObject("comments").add("2000000006", new JsonArray()));
        ActivityController<VODPlayerActivity> controller = openVod(login(), 2000000006L);
        VODPlayerActivity player = controller.get();
        // Waits until playback runs and the service has logged a comments request for this video,
        // so the empty page has been served.
        await(() -> player.mainPlayer.isPlaying() && TestMainApp.service.requests().stream()
                .anyMatch(r -> r.contains("VideoCommentsByOffsetOrCursor") && r.contains("2000000006")), 50);

        // Only now does the service hold a comment at offset 5 s; the seek to 0 makes the player
        // ask again and receive it.
        TestMainApp.service.edit(data -> data.getAsJsonObject("comments").add("2000000006",
                JsonParser.parseString("[{\"offset\": 5, \"from\": \"charlie\", \"text\": \"five seconds in\"}]")));
        player.mainPlayer.seekTo(0);
        // The fetched comment waits in the queue while the position is still under 5_000 ms, and
        // the chat list stays empty.
        await(() -> player.commentQueue.size() == 1, 50);
        assertTrue(player.mainPlayer.getCurrentPosition() < 5_000);
        assertEquals(0, player.getFirstStream().getAdapter().getItemCount());

        // Once the position passes 5 s, with 200 ms to spare, the comment moves from the queue to
        // the chat list.
        await(() -> player.mainPlayer.getCurrentPosition() > 5_200, 50);
        await(() -> player.getFirstStream().getAdapter().getItemCount() == 1, 50);
        RecyclerView.Adapter chat = player.chatRecycler.getAdapter();
        RecyclerView.ViewHolder row = chat.createViewHolder(player.chatRecycler, 0);
        chat.bindViewHolder(row, 0);
        // The chat row is bound into a fresh holder whose itemView is itself the TextView.
        assertTrue(((TextView) row.itemView).getText().toString().contains("five seconds in"));
        assertEquals(0, player.commentQueue.size());
        controller.pause().stop().destroy();
    }

    @Test
    public void seekingBackTakesTheShownCommentsOffTheChatList() throws Exception {
        // This video's comments hold one at offset 1 s before the player opens, so the first
        // request already fetches it.
        TestMainApp.service.edit(data -> data.getAsJsonObject("comments").add("2000000006",
                JsonParser.parseString("[{\"offset\": 1, \"from\": \"charlie\", \"text\": \"one second in\"}]")));
        ActivityController<VODPlayerActivity> controller = openVod(login(), 2000000006L);
        VODPlayerActivity player = controller.get();
        // The comment shows once playback passes 1 s.
        await(() -> player.chatRecycler.getChildCount() == 1, 50);

        // After seeking back to 0 and playing past 1.5 s again, there must be exactly one child
        // with the comment, not a second copy beside the first.
        player.mainPlayer.seekTo(0);
        await(() -> player.mainPlayer.getCurrentPosition() > 1_500 && player.getFirstStream().getAdapter().getItemCount() == 1, 50);
        await(() -> player.chatRecycler.getChildCount() == 1, 50);
        assertTrue(((TextView) player.chatRecycler.getChildAt(0)).getText().toString().contains("one second in"));
        controller.pause().stop().destroy();
    }
}

/*
 * Robolectric tests for the channel details screen, driven the way the app drives it. logIn stores
 * a token from TestMainApp.service and loads the user through AccountHelper. open then builds
 * ChannelDetailsActivity with a channel Broadcast and returns its fragment. The fragment's adapter
 * holds a DetailsOverviewRow at index 0, whose actions adapter holds the actions, followed by
 * ListRows of videos. Clicks bypass views and call the fragment's OnItemViewClickedListener
 * directly. Loading is asynchronous, so every check polls with await, which also drains the main
 * looper. ContextMenuFragmentTest reuses await.
 */
package com.zalneno.s0undtv.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.TestMainApp;
import com.zalneno.s0undtv.activities.ChannelDetailsActivity;
import com.zalneno.s0undtv.activities.PlayerActivity;
import com.zalneno.s0undtv.database.AppDatabase;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import app.core.AccountHelper;
import app.core.AppState;
import app.core.PlayerUtils;
import app.stream.Broadcast;
import events.AppEvent;

@RunWith(RobolectricTestRunner.class)
public class ChannelDetailsFragmentTest {

    /**
     * Polls at most 300 times with a 50 ms sleep each round, about 15 s in all, and idles the main
     * looper so results posted from background threads reach the fragment. The condition is tested
     * before the first sleep, so a condition that is already true returns at once. The final
     * assertTrue turns a timeout into a test failure instead of a silent return.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The way the app logs a user in: the stored token, then AccountHelper.fetchUser. */
    static void logIn(String login) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        String token = TestMainApp.service.tokenOf(login);
        // commit writes synchronously, so loadUserToken on the next line already sees the token.
        context.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("TOKEN", token).commit();
        AppState.loadUserToken(context);
        // A one-element array lets the anonymous callback set the flag. Every outcome sets it, so
        // logIn waits only until the fetch finishes, not for it to succeed; a failed login
        // surfaces only in later assertions.
        boolean[] done = {false};
        AccountHelper.fetchUser(context, new AccountHelper.LoginCallback() {
            public void onSuccess() { done[0] = true; }
            public void onUnauthorized() { done[0] = true; }
            public void onFailure() { done[0] = true; }
            public void onMessage(String message) { done[0] = true; }
        });
        await(() -> done[0]);
    }

    /** A channel card as the home screen's Followed Channels row builds it; with a banner as the context menu's channel profile passes it. */
    static ChannelDetailsFragment open(int id, String login, String name, String banner) {
        // Only the channel fields are set; the card carries no title, so any title seen later must
        // come from the service's data.
        Broadcast channel = new Broadcast();
        channel.setType(PlayerUtils.StreamSource.CHANNEL);
        channel.setSearchMode(PlayerUtils.BrowseSection.FOLLOWED_CHANNELS);
        channel.setChannelId(id);
        channel.setChannelLogin(login);
        channel.setChannelName(name);
        channel.setProfileImageUrl("https://static-cdn.jtvnw.net/jtv_user_pictures/" + login + "-profile_image-300x300.png");
        channel.setBannerUrl(banner);
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, ChannelDetailsActivity.class)
                .putExtra(context.getString(R.string.movie), channel);
        // setup() runs the activity through create, start and resume, so the fragment is attached
        // at android.R.id.content by the time it is looked up.
        ChannelDetailsActivity activity = Robolectric.buildActivity(ChannelDetailsActivity.class, intent).setup().get();
        return (ChannelDetailsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static Action action(ChannelDetailsFragment fragment, long id) {
        // Assumes row 0 is the DetailsOverviewRow; any other row type there fails the cast.
        ObjectAdapter actions = ((DetailsOverviewRow) fragment.getAdapter().get(0)).getActionsAdapter();
        for (int i = 0; i < actions.size(); i++)
            if (((Action) actions.get(i)).getId() == id) return (Action) actions.get(i);
        // Reached only when no action has the id, so a missing action fails the test with its id.
        throw new AssertionError("no action " + id);
    }

    /**
     * Passes null for the view holders and the row, so this works only while the listener reads
     * nothing but the clicked item.
     */
    static void click(ChannelDetailsFragment fragment, Object item) {
        ((OnItemViewClickedListener) fragment.getOnItemViewClickedListener()).onItemClicked(null, item, null, null);
    }

    /** The favourite channel ids, read off the main thread as Room wants. */
    static List<String> favorites(Context context) throws Exception {
        // supplyAsync runs the query on the common pool, and get blocks until it returns,
        // rethrowing a failure wrapped in ExecutionException. Room rejects queries on the main
        // thread.
        return CompletableFuture.supplyAsync(() -> AppDatabase.getInstance(context).favoriteDao().getAllChannelIds()).get();
    }

    /**
     * Action 3's label changes to "LIVE" only after the stream lookup finishes, so the test waits
     * for that before clicking.
     */
    @Test
    public void liveChannelShowsLiveAndItsActionOpensThePlayerOnItsStream() throws Exception {
        logIn("alpha");
        ChannelDetailsFragment fragment = open(1002, "bravo", "Bravo", null);
        Action live = action(fragment, 3);
        await(() -> "LIVE".equals(String.valueOf(live.getLabel1())));

        click(fragment, live);

        // getNextStartedActivity takes the intent off Robolectric's queue of started activities.
        Intent started = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        Broadcast stream = (Broadcast) started.getSerializableExtra(fragment.getString(R.string.movie));
        assertEquals("bravo", stream.getChannelLogin());
        // The title comes from the service's live stream rather than the card, so the player
        // receives the fetched stream, not the bare channel card.
        assertEquals("Any% world record attempts", stream.getTitle());
        assertTrue(fragment.getActivity().isFinishing());
    }

    /**
     * Action 2 toggles the favourite: the first click adds channel 1003, the second removes it,
     * and each change is announced with a sticky AppEvent.
     */
    @Test
    public void favoriteActionStoresAndRemovesTheChannelAndPostsFavoriteChanged() throws Exception {
        logIn("alpha");
        ChannelDetailsFragment fragment = open(1003, "charlie", "Charlie", null);
        Context context = fragment.requireContext();
        // Sticky events clear first, so the await sees only the event this click posts.
        EventBus.getDefault().removeAllStickyEvents();

        click(fragment, action(fragment, 2));
        await(() -> EventBus.getDefault().getStickyEvent(AppEvent.class) != null);
        assertEquals(AppEvent.EventType.FAVORITE_CHANGED, EventBus.getDefault().getStickyEvent(AppEvent.class).getType());
        assertTrue(favorites(context).contains("1003"));

        // Clearing again makes the next await wait for the removal's own event instead of the one
        // left over from the add.
        EventBus.getDefault().removeAllStickyEvents();
        click(fragment, action(fragment, 2));
        await(() -> EventBus.getDefault().getStickyEvent(AppEvent.class) != null);
        assertFalse(favorites(context).contains("1003"));
    }

    /**
     * Starts at 1 to skip the overview row. Returns null when no row has exactly this header,
     * which tells an absent row apart from an empty one.
     */
    static List<String> rowTitles(ChannelDetailsFragment fragment, String header) {
        ObjectAdapter rows = fragment.getAdapter();
        for (int i = 1; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            if (!row.getHeaderItem().getName().equals(header)) continue;
            List<String> titles = new ArrayList<>();
            for (int j = 0; j < row.getAdapter().size(); j++)
                titles.add(((Broadcast) row.getAdapter().get(j)).getTitle());
            return titles;
        }
        return null;
    }

    /**
     * Each header must hold only its own kind of video. For bravo: three past broadcasts in the
     * order shown, one highlight and one upload.
     */
    @Test
    public void videoRowsHoldOnlyVideosOfTheirTypeWithOrWithoutABannerAndEmptyRowsGo() throws Exception {
        logIn("alpha");
        // The rows load whether the banner loads (bravo) or not (foxtrot).
        ChannelDetailsFragment bravo = open(1002, "bravo", "Bravo",
                "https://static-cdn.jtvnw.net/jtv_user_pictures/bravo-channel_offline_image-1920x1080.png");
        await(() -> rowTitles(bravo, "Uploaded") != null && !rowTitles(bravo, "Uploaded").isEmpty()
                && !rowTitles(bravo, "Highlights").isEmpty() && !rowTitles(bravo, "Past Broadcasts").isEmpty());
        assertEquals(List.of("Live now (still recording)", "Yesterday's record attempts", "Route practice"), rowTitles(bravo, "Past Broadcasts"));
        assertEquals(List.of("Best of the record run"), rowTitles(bravo, "Highlights"));
        assertEquals(List.of("Route guide"), rowTitles(bravo, "Uploaded"));

        ChannelDetailsFragment foxtrot = open(1006, "foxtrot", "Foxtrot", "https://api.twitch.tv/no-such-banner.png");
        // A size of 2 means the overview row plus one video row. That row is Past Broadcasts with
        // two entries, so foxtrot's Highlights and Uploaded rows were dropped even though its
        // banner URL does not load.
        await(() -> foxtrot.getAdapter().size() == 2 && rowTitles(foxtrot, "Past Broadcasts").size() == 2);
    }
}

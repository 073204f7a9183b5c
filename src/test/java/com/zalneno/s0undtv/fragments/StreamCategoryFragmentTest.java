/*
 * Opens StreamCategoryActivity the way a click on the home screen would and checks what it shows.
 * That covers the title with viewer count, the live streams in viewer order, the follow card
 * state, the background image, the MENU context menu, the long-press reload and the click into the
 * player. A second pending load must not add duplicate streams, and two concurrent follow checks
 * must each get their own answer. Following through FollowActivity's QR code must update the
 * category's follow card and then refresh only the home screen's followed-games row. setUp leaves
 * the home screen built with both game rows loaded, and openGame adds the category activity, which
 * tearDown closes before the home activity.
 */
package com.zalneno.s0undtv.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.leanback.app.BackgroundManager;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;

import com.google.gson.JsonPrimitive;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.TestMainApp;
import com.zalneno.s0undtv.activities.ContextMenuActivity;
import com.zalneno.s0undtv.activities.FollowActivity;
import com.zalneno.s0undtv.activities.MainActivity;
import com.zalneno.s0undtv.activities.PlayerActivity;
import com.zalneno.s0undtv.activities.StreamCategoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.core.AppState;
import app.lorrerix.FollowedGames;
import app.stream.Broadcast;
import app.ui.CardItem;

/** Issue 9: the category screen opened from the home screen, its follow card and FollowActivity. */
@RunWith(RobolectricTestRunner.class)
public class StreamCategoryFragmentTest {

    /**
     * The home activity and its browse fragment are built in setUp and used by every test.
     */
    private ActivityController<MainActivity> main;
    private MainFragment home;
    /**
     * Null until openGame runs; tearDown closes it only if it was built.
     */
    private ActivityController<StreamCategoryActivity> category;

    @Before
    public void setUp() throws Exception {
        BrowseTests.resetEventBus();
        BrowseTests.login("alpha");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        home = (MainFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // Both game rows load asynchronously; openGame clicks cards in them, so it needs both rows
        // present first.
        assertTrue(BrowseTests.waitFor(() -> BrowseTests.row(home.getAdapter(), "Top Games") != null
                && BrowseTests.row(home.getAdapter(), "Followed Games") != null));
    }

    @After
    public void tearDown() {
        if (category != null) BrowseTests.close(category);
        BrowseTests.close(main);
    }

    /** Clicks the game card on the home screen and starts the screen it asks for, as the system would. */
    private void openGame(String rowTitle, String game) throws Exception {
        // Every card whose title matches is clicked, so a duplicated title would start more than
        // one activity, and only the first one would be checked.
        ListRow row = BrowseTests.row(home.getAdapter(), rowTitle);
        for (int i = 0; i < row.getAdapter().size(); i++) {
            if (game.equals(((Broadcast) row.getAdapter().get(i)).getTitle())) {
                home.getOnItemViewClickedListener().onItemClicked(null, row.getAdapter().get(i), null, row);
            }
        }
        // Robolectric only records the intent, so the test builds the category activity from it
        // itself.
        Intent intent = Shadows.shadowOf(main.get()).getNextStartedActivity();
        assertEquals(StreamCategoryActivity.class.getName(), intent.getComponent().getClassName());
        // The home activity is paused before the category activity is built and stopped after it,
        // the order in which the system covers one screen with another. The follow test depends on
        // main being stopped so that restart() is valid.
        main.pause();
        category = Robolectric.buildActivity(StreamCategoryActivity.class, intent).setup();
        main.stop();
    }

    /**
     * The fragment lives in StreamCategoryActivity's layout under stream_category_fragment.
     */
    private StreamCategoryFragment fragment() {
        return (StreamCategoryFragment) category.get().getSupportFragmentManager().findFragmentById(R.id.stream_category_fragment);
    }

    /**
     * Row 0 is the actions row and card 1 in it is the follow card. Its title reads "Follow" or
     * "Unfollow", and tests wait on it before checking the state.
     */
    private static String followCard(StreamCategoryFragment fragment) {
        ObjectAdapter actions = ((ListRow) fragment.getAdapter().get(0)).getAdapter();
        return ((CardItem) actions.get(1)).getTitle();
    }

    private static List<String> logins(ListRow row) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < row.getAdapter().size(); i++) out.add(((Broadcast) row.getAdapter().get(i)).getChannelLogin());
        return out;
    }

    @Test
    public void aGameFromTheHomeScreenShowsItsStreamsAndFollowStateAndOpensThePlayer() throws Exception {
        openGame("Followed Games", "Pixel Quest");
        StreamCategoryFragment fragment = fragment();
        // Waits for the actions row and the streams row, a non-empty list of streams and a follow
        // card title.
        assertTrue(BrowseTests.waitFor(() -> fragment.getAdapter().size() == 2 && ((ListRow) fragment.getAdapter().get(1)).getAdapter().size() > 0
                && followCard(fragment) != null));
        // The title joins the game name and a formatted viewer count.
        assertEquals("Pixel Quest (1,885)", fragment.getTitle());
        // Pixel Quest's live streams, most viewers first; alpha follows the game.
        assertEquals(List.of("bravo", "delta"), logins((ListRow) fragment.getAdapter().get(1)));
        assertEquals("Unfollow", followCard(fragment));
        // The background image arrives asynchronously, so only its presence is waited for.
        assertTrue(BrowseTests.waitFor(() -> BackgroundManager.getInstance(category.get()).getDrawable() != null));

        // MENU opens the context menu for the selected stream.
        category.get().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Intent menu = Shadows.shadowOf(category.get()).getNextStartedActivity();
        assertEquals(ContextMenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("bravo", ((Broadcast) menu.getSerializableExtra("current_item")).getChannelLogin());

        // A long press on a card loads the screen again.
        TestMainApp.service.clearRequests();
        // A long click on the first stream card must reload the category. The reload is seen as a
        // request for the game id, and the row must hold two streams afterwards, not four.
        HorizontalGridView cards = ((ListRowPresenter.ViewHolder) fragment.getRowsSupportFragment().getRowViewHolder(1)).getGridView();
        ((ItemBridgeAdapter.ViewHolder) cards.getChildViewHolder(cards.getChildAt(0))).getViewHolder().view.performLongClick();
        assertTrue(BrowseTests.waitFor(() -> BrowseTests.requested("&game_id=50001")
                && ((ListRow) fragment.getAdapter().get(1)).getAdapter().size() == 2));

        ListRow streams = (ListRow) fragment.getAdapter().get(1);
        // Clicking the first stream, bravo, opens the player with that broadcast.
        fragment.getOnItemViewClickedListener().onItemClicked(null, streams.getAdapter().get(0), null, streams);
        Intent player = Shadows.shadowOf(category.get()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("bravo", ((Broadcast) player.getSerializableExtra(category.get().getString(R.string.movie))).getChannelLogin());
    }

    @Test
    public void aReloadWhileTheFirstLoadIsPendingShowsEachStreamOnce() throws Exception {
        // The first launch of the process loads the screen twice, before either answer is in.
        AppState.wasInBackground = true;
        // With wasInBackground set before the screen opens, the fragment runs a second load while
        // the first is pending.
        openGame("Followed Games", "Pixel Quest");
        StreamCategoryFragment fragment = fragment();
        assertTrue(BrowseTests.waitFor(() -> fragment.getAdapter().size() == 2 && ((ListRow) fragment.getAdapter().get(1)).getAdapter().size() > 0));
        // Twenty idle rounds let both answers arrive. The row must still list bravo and delta once
        // each.
        BrowseTests.idle(20);
        assertEquals(List.of("bravo", "delta"), logins((ListRow) fragment.getAdapter().get(1)));
    }

    @Test
    public void followChecksOfTwoGamesEachGetTheirOwnAnswer() throws Exception {
        // Boxed Booleans stay null until their callback runs, which lets the wait tell "not
        // answered" apart from false.
        Boolean[] answers = new Boolean[2];
        // Two checks run at once for different game ids. Each callback fills its own slot, so
        // answers crossed between the games would show up as the wrong true and false.
        FollowedGames.Companion.isFollowed(main.get(), 50001, followed -> answers[0] = followed);
        FollowedGames.Companion.isFollowed(main.get(), 50002, followed -> answers[1] = followed);
        assertTrue(BrowseTests.waitFor(() -> answers[0] != null && answers[1] != null));
        assertTrue(answers[0]);
        assertFalse(answers[1]);
    }

    @Test
    public void followingThroughFollowActivityReachesTheHomeScreensFollowedGames() throws Exception {
        // Star Racer comes from Top Games and starts out unfollowed, so the follow card reads
        // "Follow".
        openGame("Top Games", "Star Racer");
        StreamCategoryFragment fragment = fragment();
        assertTrue(BrowseTests.waitFor(() -> fragment.getAdapter() != null && "Follow".equals(followCard(fragment))));

        ListRow actions = (ListRow) fragment.getAdapter().get(0);
        // Clicking the follow card starts FollowActivity, which the test then builds itself from
        // the recorded intent.
        fragment.getOnItemViewClickedListener().onItemClicked(null, actions.getAdapter().get(1), null, actions);
        Intent followIntent = Shadows.shadowOf(category.get()).getNextStartedActivity();
        ActivityController<FollowActivity> follow = Robolectric.buildActivity(FollowActivity.class, followIntent).setup();
        ImageView qr = follow.get().findViewById(R.id.Follow_QR_code);
        assertTrue(BrowseTests.waitFor(() -> qr.getDrawable() != null));
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The QR image's pixels are read into an ARGB array and decoded with ZXing. The code must
        // hold the game's directory URL, with the space in the name encoded as %20.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        assertEquals("https://www.twitch.tv/directory/game/Star%20Racer", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());

        // The user follows the game on the phone, then goes back.
        TestMainApp.service.edit(data -> data.getAsJsonObject("followed_games").getAsJsonArray("alpha").add(new JsonPrimitive("50002")));
        // Back ends FollowActivity; its result code and intent are then handed to the category
        // activity by hand, as the system would when returning to it.
        follow.get().onBackPressed();
        Shadows.shadowOf(category.get()).receiveResult(followIntent, Shadows.shadowOf(follow.get()).getResultCode(),
                Shadows.shadowOf(follow.get()).getResultIntent());
        // After the result arrives, the category screen checks the follow state again and the card
        // turns to "Unfollow".
        assertTrue(BrowseTests.waitFor(() -> "Unfollow".equals(followCard(fragment))));

        // Requests are cleared just before returning home, so the later check covers only the
        // refresh. Pausing the category activity and restarting and resuming main mimics leaving
        // the category screen.
        TestMainApp.service.clearRequests();
        category.pause();
        main.restart().resume();
        BrowseTests.close(category);
        // The followed-games header must show the new count, 3. The check after this one requires
        // that the followed-streams feed is not fetched again.
        assertTrue(BrowseTests.waitFor(() -> BrowseTests.row(home.getAdapter(), "Followed Games (3)") != null));
        // Only that row was loaded again.
        assertFalse(BrowseTests.requested("/helix/streams/followed"));
    }
}

/*
 * Robolectric tests for the context menu opened on a home-screen card. startHome launches
 * MainActivity with alpha's token and waits for the first load. Cards are then picked from the
 * MainFragment rows by header and channel name. menu builds ContextMenuActivity with the card as
 * the "current_item" extra and clicks preferences by key through the ContextMenuPrefs child
 * fragment. The test destroys the menu, reloads the home rows with the R key through refresh, and
 * polls the rows with ChannelDetailsFragmentTest.await. startHome sets the shared home field, so
 * it must run before refresh.
 */
package com.zalneno.s0undtv.fragments;

import static com.zalneno.s0undtv.fragments.ChannelDetailsFragmentTest.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.TestMainApp;
import com.zalneno.s0undtv.activities.ContextMenuActivity;
import com.zalneno.s0undtv.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.lorrerix.Search;
import app.stream.Broadcast;

@RunWith(RobolectricTestRunner.class)
public class ContextMenuFragmentTest {

    /**
     * Set by startHome and read by refresh and the channel search, so each test calls startHome
     * first.
     */
    private MainActivity home;

    private MainFragment startHome() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // The token is committed before the activity is built, so MainActivity finds it when it is
        // created.
        context.getSharedPreferences("User", Context.MODE_PRIVATE).edit()
                .putString("TOKEN", TestMainApp.service.tokenOf("alpha")).commit();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // Four Top Streamers cards mark the end of the first load; the tests pick their cards only
        // after this point.
        await(() -> names(fragment, "Top Streamers").size() == 4);
        return fragment;
    }

    /** The channel names on the cards of the home row whose header starts with the given text. */
    static List<String> names(MainFragment fragment, String header) {
        // Names from every row whose header has this prefix are concatenated. "Followed (" matches
        // the row with a count in its header but not "Followed Channels" or "Followed Games". When
        // the adapter is still null, the result is an empty list.
        List<String> names = new ArrayList<>();
        ObjectAdapter rows = fragment.getAdapter();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            if (!row.getHeaderItem().getName().startsWith(header)) continue;
            for (int j = 0; j < row.getAdapter().size(); j++)
                names.add(((Broadcast) row.getAdapter().get(j)).getChannelName());
        }
        return names;
    }

    /**
     * Returns the first card with this channel name, taken from the matching rows in adapter
     * order. The AssertionError names both the card and the header when none is found.
     */
    static Broadcast card(MainFragment fragment, String header, String name) {
        ObjectAdapter rows = fragment.getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            if (!row.getHeaderItem().getName().startsWith(header)) continue;
            for (int j = 0; j < row.getAdapter().size(); j++)
                if (name.equals(((Broadcast) row.getAdapter().get(j)).getChannelName())) return (Broadcast) row.getAdapter().get(j);
        }
        throw new AssertionError("no card " + name + " in " + header);
    }

    /** Opens the menu for a card as the home screen's MENU key does and clicks its rows by key. */
    static ActivityController<ContextMenuActivity> menu(Broadcast item, String... keys) throws InterruptedException {
        // The card is passed as the extra the menu reads, matching the intent checked in
        // MainFragmentTest when the MENU key is pressed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContextMenuActivity.class).putExtra("current_item", item);
        ActivityController<ContextMenuActivity> controller = Robolectric.buildActivity(ContextMenuActivity.class, intent).setup();
        // The preference screen appears after setup returns, so clicks wait for it.
        await(() -> prefs(controller) != null);
        // Keys are clicked in the order given. For a key the screen lacks, findPreference returns
        // null and the click fails the test.
        for (String key : keys) prefs(controller).findPreference(key).performClick();
        return controller;
    }

    static ContextMenuFragment.ContextMenuPrefs prefs(ActivityController<ContextMenuActivity> controller) {
        // Only the child fragments of the fragment at context_menu_fragment are searched. The
        // result is null until a ContextMenuPrefs child has its screen.
        Fragment menu = controller.get().getSupportFragmentManager().findFragmentById(R.id.context_menu_fragment);
        for (Fragment child : menu.getChildFragmentManager().getFragments())
            if (child instanceof ContextMenuFragment.ContextMenuPrefs && ((ContextMenuFragment.ContextMenuPrefs) child).getPreferenceScreen() != null)
                return (ContextMenuFragment.ContextMenuPrefs) child;
        return null;
    }

    private void refresh() {
        // Sends KEYCODE_R to the home activity, which the tests below rely on to reload the rows.
        home.onKeyDown(KeyEvent.KEYCODE_R, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R));
    }

    /**
     * Each filter is set through the menu, the menu is destroyed, and only after refresh is the
     * filtered card expected to be gone. Filters build up: Bravo goes, then Charlie, then Delta.
     */
    @Test
    public void filteringAChannelCategoryOrRerunsHidesTheirStreamsFromTheNextLoadOfARow() throws Exception {
        MainFragment fragment = startHome();

        // Filtering is enabled first and Bravo's channel is filtered second, both on the same
        // menu.
        ActivityController<ContextMenuActivity> bravo = menu(card(fragment, "Top Streamers", "Bravo"),
                "pref_filtering_use_filtering", "filterchannel");
        // The preference at index 1 is filled in asynchronously with Bravo's follower count and
        // description, so its title is awaited.
        Preference followers = prefs(bravo).getPreferenceScreen().getPreference(1);
        await(() -> "Followers 2".equals(String.valueOf(followers.getTitle())));
        assertEquals("Daily speedruns of Pixel Quest.", followers.getSummary());
        // The menu is torn down before refresh, as a user would leave it.
        bravo.pause().stop().destroy();
        refresh();
        // With Bravo filtered, it is missing from both Top Streamers and the live Followed row.
        await(() -> names(fragment, "Top Streamers").equals(List.of("Echo", "Charlie", "Delta")));
        assertEquals(List.of("Echo", "Charlie"), names(fragment, "Followed ("));

        menu(card(fragment, "Top Streamers", "Charlie"), "filtercategory").pause().stop().destroy();
        refresh();
        // Filtering Charlie's category removes Charlie but keeps Delta and Echo.
        await(() -> names(fragment, "Top Streamers").equals(List.of("Echo", "Delta")));

        // Reruns go too, while a channel search result (no stream type) stays.
        menu(card(fragment, "Top Streamers", "Delta"), "pref_filtering_reruns").pause().stop().destroy();
        refresh();
        await(() -> names(fragment, "Top Streamers").equals(List.of("Echo")));
        List<String> found = new ArrayList<>();
        // The search callback may arrive off the main thread, so found is polled rather than read
        // at once. Delta still appears here although its stream is hidden from the home rows.
        Search.Companion.getChannels(home, "delta", results -> results.forEach(b -> found.add(b.getChannelName())));
        await(() -> found.equals(List.of("Delta")));
    }

    /**
     * The history is stored as comma-separated channel ids under the key below; the Live Stream
     * History row shows only cards for ids the home screen finds among its streams.
     */
    @Test
    public void liveStreamHistoryShowsAddedChannelsWhileLiveAndDropsRemovedOnes() throws Exception {
        MainFragment fragment = startHome();
        Context context = RuntimeEnvironment.getApplication();
        String key = "pref_live_stream_history_channel_ids";

        menu(card(fragment, "Followed Channels", "Foxtrot"), "addtohistory").pause().stop().destroy();
        // Adding Foxtrot from Followed Channels stores its id, 1006, alone.
        await(() -> "1006".equals(PreferenceManager.getDefaultSharedPreferences(context).getString(key, "")));
        menu(card(fragment, "Top Streamers", "Echo"), "addtohistory").pause().stop().destroy();
        // Adding Echo gives "1005,1006"; both ids are kept.
        await(() -> "1005,1006".equals(PreferenceManager.getDefaultSharedPreferences(context).getString(key, "")));
        refresh();
        // Both ids are stored, but after refresh only Echo has a card in the row.
        await(() -> names(fragment, "Live Stream History").equals(List.of("Echo")));

        menu(card(fragment, "Live Stream History", "Echo"), "removefromhistory").pause().stop().destroy();
        // Removing a card updates the row without refresh and leaves Foxtrot's id stored.
        await(() -> names(fragment, "Live Stream History").isEmpty());
        await(() -> "1006".equals(PreferenceManager.getDefaultSharedPreferences(context).getString(key, "")));
    }
}

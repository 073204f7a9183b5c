/*
 * Drives the settings screens through their preferences the way a user would. It checks the stored
 * values, which of them survive a restart, the theme applied after one, and the work that screen
 * actions start. SettingsActivity hosts a SettingsFragment whose child fragment manager stacks one
 * page per opened screen. top and screen read the newest page, and click and back idle the main
 * looper so that each transaction completes before the next read. restart mimics a new process,
 * and pickAndRestart traps the System.exit the app calls when it restarts itself.
 */
package com.zalneno.s0undtv.activities;

import static com.zalneno.s0undtv.activities.LoginTest.clickCard;
import static com.zalneno.s0undtv.activities.LoginTest.find;
import static com.zalneno.s0undtv.activities.LoginTest.hasCard;
import static com.zalneno.s0undtv.activities.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.zalneno.s0undtv.MainApp;
import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.TestMainApp;
import com.zalneno.s0undtv.database.AppDatabase;
import com.zalneno.s0undtv.fragments.MainFragment;
import com.zalneno.s0undtv.fragments.SettingsFragment;
import com.zalneno.s0undtv.service.AutoUpdateService;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.core.PlayerUtils;
import app.data.local.VodInfo;
import app.lorrerix.LiveStreamHistory;
import app.stream.Broadcast;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings({"rawtypes", "unchecked"})
public class SettingsTest {

    // Holds the Robolectric application, cast to MainApp because restart calls its onCreate.
    private final MainApp app = (MainApp) RuntimeEnvironment.getApplication();

    private static Fragment top(SettingsActivity settings) {
        SettingsFragment host = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
        List<Fragment> shown = host.getChildFragmentManager().getFragments();
        // The newest child fragment is the page on top; get throws if no page has been added yet.
        return shown.get(shown.size() - 1);
    }

    private static PreferenceFragmentCompat screen(SettingsActivity settings) {
        return (PreferenceFragmentCompat) top(settings);
    }

    private static void click(SettingsActivity settings, String key) {
        // The key must belong to the page now on top, because findPreference only searches that
        // page.
        screen(settings).findPreference(key).performClick();
        // Idling commits the fragment transaction the click starts, so the next screen call sees
        // the new page.
        ShadowLooper.idleMainLooper();
    }

    private static void back(SettingsActivity settings) {
        settings.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    /** Picks a list entry or types a text in the page the preference opens. */
    private static void edit(SettingsActivity settings, Preference preference, String value) {
        preference.performClick();
        ShadowLooper.idleMainLooper();
        View page = top(settings).requireView();
        if (preference instanceof ListPreference) {
            ListView list = find(page, ListView.class);
            // For a list, clicks the row at findIndexOfValue(value); a value that is not in the
            // list gives -1.
            int position = ((ListPreference) preference).findIndexOfValue(value);
            list.performItemClick(list, position, position);
        } else {
            EditText text = find(page, EditText.class);
            text.setText(value);
            // After typing, sends the DONE editor action as the keyboard would, so that the page
            // takes the text.
            text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        ShadowLooper.idleMainLooper();
    }

    private static List<Preference> all(PreferenceGroup group) {
        List<Preference> out = new ArrayList<>();
        // Returns direct children only; preferences nested inside categories or sub-screens are
        // not included.
        for (int i = 0; i < group.getPreferenceCount(); i++) out.add(group.getPreference(i));
        return out;
    }

    private static List<String> screenKeys(SettingsActivity settings) {
        List<String> keys = new ArrayList<>();
        for (Preference p : all(screen(settings).getPreferenceScreen()))
            if (p instanceof PreferenceScreen) keys.add(p.getKey());
        return keys;
    }

    /** What a new process does: static state back to its start, MainApp started again. */
    private void restart() throws Exception {
        // Clears the theme and accent values that SettingsFragment caches in static fields,
        // because a new process would start without them. Reflection fails here if either field is
        // renamed.
        for (String name : new String[]{"themeColor", "accentColor"}) {
            Field field = SettingsFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, "");
        }
        // Running onCreate again redoes the app's start-up from the preferences stored so far.
        app.onCreate();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void everyScreenOpensFromTheSettingsCardAndItsValuesHoldAfterARestart() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment home = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        waitFor(() -> hasCard(home, "Settings"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, clickCard(main, home, "Settings")).setup().get();
        ShadowLooper.idleMainLooper();
        // Developer mode is off at first, so its screen is not listed.
        assertFalse(screenKeys(settings).contains("pref_developer"));

        // Every value the screens offer is changed through them.
        for (String key : screenKeys(settings)) {
            click(settings, key);
            assertEquals(key, screen(settings).getPreferenceScreen().getKey());
            // Each sub-screen must open as the page on top and show at least one row.
            assertTrue(key, ((RecyclerView) screen(settings).getListView()).getAdapter().getItemCount() > 0);
            for (Preference p : all(screen(settings).getPreferenceScreen())) {
                // isEnabled is read when the loop reaches each preference, so a toggle flipped
                // earlier in the loop can enable or disable the ones after it.
                if (!p.isEnabled()) continue;
                if (p instanceof TwoStatePreference) p.performClick();
                if (p instanceof ListPreference) {
                    CharSequence[] values = ((ListPreference) p).getEntryValues();
                    // Picks the last entry value of every list, so a list is changed unless its
                    // default is already last.
                    edit(settings, p, values[values.length - 1].toString());
                }
                if (p instanceof EditTextPreference) edit(settings, p, "changed");
            }
            back(settings);
        }
        // Takes a snapshot of all stored values after the edits; it is compared with the reloaded
        // screens after the restart.
        Map<String, ?> changed = prefs().getAll();
        // The theme list's last entry value is "9". The stream-preview switch reads false after
        // its single flip.
        assertEquals("9", changed.get("prefs_theme_color"));
        assertEquals(false, changed.get("pref_show_stream_preview"));
        assertEquals("changed", changed.get("pref_filter_words"));

        // Developer mode: six taps on the version code in app info.
        click(settings, "pref_app_info");
        assertEquals("1.5.9", screen(settings).findPreference("pref_version_name").getSummary());
        // Six taps on the version code turn developer mode on, which is stored in the default
        // preferences.
        for (int i = 0; i < 6; i++) click(settings, "pref_version_code");
        assertTrue(prefs().getBoolean("pref_developer_mode", false));
        for (int i = 0; i < 3; i++) click(settings, "pref_buildVariant");
        // Three taps on the build variant start DebugActivity, which is recorded on the
        // application's shadow rather than the activity's.
        assertEquals(DebugActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        restart();
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The developer screen now appears because the mode flag was stored before the restart.
        assertTrue(screenKeys(again).contains("pref_developer"));
        for (String key : screenKeys(again)) {
            click(again, key);
            for (Preference p : all(screen(again).getPreferenceScreen())) {
                // Compares only the keys in the snapshot; preferences that were never written are
                // skipped.
                Object stored = changed.get(p.getKey());
                if (p instanceof TwoStatePreference && stored != null) assertEquals(p.getKey(), stored, ((TwoStatePreference) p).isChecked());
                if (p instanceof ListPreference && stored != null) assertEquals(p.getKey(), stored, ((ListPreference) p).getValue());
                if (p instanceof EditTextPreference && stored != null) assertEquals(p.getKey(), stored, ((EditTextPreference) p).getText());
                if (p.getKey().equals("pref_check_for_updates")) assertEquals("Update checks are off", p.getSummary());
                if (p.getKey().equals("pref_filter_words")) assertEquals("changed", p.getSummary());
            }
            back(again);
        }
    }

    /** Catches the exit of the app's restart, so the test's JVM stays. */
    private static final class ExitTrap extends SecurityManager {
        /**
         * Counts the exit attempts; each attempt throws instead of ending the process.
         */
        int exits;

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // Throws SecurityException so that System.exit returns to its caller as an exception
            // instead of stopping the JVM.
            exits++;
            throw new SecurityException("exit " + status);
        }
    }

    private int themeColorOfMainActivity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so data holds the colour that
        // MainActivity's theme gives theme_color.
        main.getTheme().resolveAttribute(R.attr.theme_color, value, true);
        return value.data;
    }

    /** Picks the value on the Appearance screen, then waits for the app's restart and does it. */
    private void pickAndRestart(String key, String value) throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        click(settings, "pref_appearance");
        edit(settings, screen(settings).findPreference(key), value);
        // Installs the trap only while the clock moves one second, which runs the app's delayed
        // restart. finally removes it again so that later code exits normally.
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        } finally {
            System.setSecurityManager(null);
        }
        // A count above zero shows that the app tried to exit.
        assertTrue(trap.exits > 0);
        Intent restart = shadowOf(app).getNextStartedActivity();
        // Clears the queue so that a later getNextStartedActivity does not return this restart
        // intent.
        shadowOf(app).clearNextStartedActivities();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        restart();
    }

    @Test
    public void themeAndAccentChangeTheThemeMainActivityAppliesAfterTheRestart() throws Exception {
        // Before any change, MainActivity resolves theme_color to theme_red_bright.
        assertEquals(app.getColor(R.color.theme_red_bright), themeColorOfMainActivity());
        // Dark grey (the default theme) with a blue accent.
        pickAndRestart("prefs_accent_color", "1");
        assertEquals(app.getColor(R.color.theme_blue_bright), themeColorOfMainActivity());
        // The theme is changed while the accent keeps the value picked above; MainActivity then
        // resolves theme_color to theme_green.
        pickAndRestart("prefs_theme_color", "3");
        assertEquals(app.getColor(R.color.theme_green), themeColorOfMainActivity());
    }

    @Test
    public void screenActionsDoTheirWork() throws Exception {
        LiveStreamHistory.Companion.addToHistory(app, 1002);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // The history is stored as a string of channel ids in the default preferences; the test
        // waits until it reads "1002".
        waitFor(() -> prefs().getString("pref_live_stream_history_channel_ids", "").equals("1002"));
        click(settings, "pref_live_stream_history");
        click(settings, "pref_live_channel_history_clear_history");
        // Clearing the history empties the stored string.
        waitFor(() -> prefs().getString("pref_live_stream_history_channel_ids", "").isEmpty());
        back(settings);

        click(settings, "pref_Notifications");
        click(settings, "pref_notification_test");
        // The notification toast uses its own view, so its text is read from notification_text.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.notification_text);
        assertEquals("TestMessage is now LIVE", toast.getText().toString());
        back(settings);

        // The donation screen with its image.
        click(settings, "pref_extra1");
        // Moves the clock 100 ms so that the donation page can finish setting up before its title
        // and image are checked.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("Donation", screen(settings).getPreferenceScreen().getTitle());
        View image = screen(settings).requireView().findViewById(R.id.image);
        assertNotNull(image.getBackground());
        back(settings);

        // The experimental build: Remote Config's experimental_url from the in-app defaults.
        click(settings, "pref_Updates");
        click(settings, "pref_updates_experimental");
        // The service start is polled for because the update action records it only after its own
        // work.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(AutoUpdateService.class.getName(), update.getComponent().getClassName());
        // The APK extra carries the experimental download URL from Remote Config's in-app
        // defaults.
        assertEquals("https://github.com/example-dev/example-app/releases/download/experimental/app-release.apk", update.getStringExtra("APK"));
    }

    @Test
    public void aFilterWordsEditIsUsedByTheNextChatFilter() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        click(settings, "pref_filter_screen");
        Preference words = screen(settings).findPreference("pref_filter_words");
        edit(settings, words, "spoiler");
        // The filter-words summary shows the words entered.
        assertEquals("spoiler", words.getSummary());

        // The next chat: the player on bravo's live stream (logged out, anonymous chat).
        Broadcast stream = new Broadcast();
        stream.setType(PlayerUtils.StreamSource.STREAM);
        stream.setChannelId(1002);
        stream.setChannelLogin("bravo");
        stream.setChannelName("Bravo");
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra(app.getString(R.string.movie), stream)).setup().get();
        // Waits until exactly two JOINs of #bravo under a justinfan nick are recorded, so that the
        // messages below are sent to a channel already joined.
        waitFor(() -> TestMainApp.service.requests().stream().filter(r -> r.matches("IRC justinfan\\d+ JOIN #bravo")).count() == 2);
        TestMainApp.service.chatSend("bravo", "charlie", "big spoiler ahead");
        TestMainApp.service.chatSend("bravo", "charlie", "gg");
        RecyclerView chat = player.findViewById(R.id.chat_recycler);
        List<String> shown = new ArrayList<>();
        waitFor(() -> {
            shown.clear();
            RecyclerView.Adapter adapter = chat.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // Binds each item into a fresh holder of view type 0 to read its text, whichever
                // rows the RecyclerView has laid out.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(chat, 0);
                adapter.bindViewHolder(holder, i);
                shown.add(((TextView) holder.itemView.findViewById(R.id.txtMessage)).getText().toString());
            }
            // Stops once "gg" is shown. That line was sent after the spoiler line, so the test
            // treats the spoiler line as already handled by then.
            return shown.toString().contains("Charlie: gg");
        });
        assertFalse(shown.toString(), shown.toString().contains("spoiler"));
    }

    @Test
    public void clearVodHistoryEmptiesTheVodHistoryRow() throws Exception {
        // Turns on the preference that shows the VOD History row on the home screen.
        prefs().edit().putBoolean("pref_show_VodHistory", true).commit();
        VodInfo vod = new VodInfo();
        vod.setBroadcastId(2000000001L);
        vod.setChannelName("Bravo");
        vod.setChannelNameEnglish("bravo");
        vod.setTitle("Yesterday's record attempts");
        vod.setLastAccess(new DateTime(DateTimeZone.UTC).toString());
        // Room refuses database access on the main thread by default, and Robolectric runs the
        // test there. The insert therefore runs on its own thread, and join waits for it to
        // finish.
        Thread insert = new Thread(() -> AppDatabase.getInstance(app).vodDao().insert(vod));
        insert.start();
        insert.join();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment home = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        waitFor(() -> vodHistoryCards(home) == 1);

        Intent settingsIntent = clickCard(main, home, "Settings");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ShadowLooper.idleMainLooper();
        click(settings, "pref_vod");
        click(settings, "pref_clear_vod_history");
        ClearVODsDialogActivity dialog = Robolectric.buildActivity(ClearVODsDialogActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        GuidedStepSupportFragment step = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(dialog.getSupportFragmentManager());
        // Clicking the action with id 1 makes the dialog finish; the home row is then checked for
        // the effect.
        step.onGuidedActionClicked(step.findActionById(1));
        waitFor(dialog::isFinishing);
        // Handing the settings result back to MainActivity makes the home screen reload its rows.
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        waitFor(() -> vodHistoryCards(home) == 0);
    }

    // Counts the cards in the row headed "VOD History". It returns 0 when there is no adapter or
    // no such row, so both a removed row and an emptied row count as 0.
    private static int vodHistoryCards(MainFragment home) {
        ObjectAdapter rows = home.getAdapter();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            if (row.getHeaderItem().getName().equals("VOD History")) return row.getAdapter().size();
        }
        return 0;
    }
}

/*
 * Checks the screens that show information. The About, Changelog and Privacy policy cards on the
 * home screen open their pages. A release changelog is given as HTML data. The debug screen lists
 * build values. Onboarding steps through its pages and then opens the player with the same stream.
 * The tutorial and test screens start. The card helpers and waitFor come from LoginTest, and each
 * card click yields the intent that is then built into the activity under test.
 */
package com.zalneno.s0undtv.activities;

import static com.zalneno.s0undtv.activities.LoginTest.clickCard;
import static com.zalneno.s0undtv.activities.LoginTest.hasCard;
import static com.zalneno.s0undtv.activities.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.zalneno.s0undtv.MainApp;
import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.fragments.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.PlayerUtils;
import app.stream.Broadcast;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private final MainApp app = (MainApp) RuntimeEnvironment.getApplication();

    private String asset(String url) throws Exception {
        try (InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String loadedUrl(Activity activity) {
        // The shadow records the last URL given to loadUrl.
        return shadowOf((WebView) activity.findViewById(R.id.WebView)).getLastLoadedUrl();
    }

    @Test
    public void aboutChangelogAndPrivacyOpenFromTheHomeScreenWithTheirPages() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment home = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // The home rows fill in after setup, so the clicks wait until the About card exists.
        waitFor(() -> hasCard(home, "About"));

        String about = loadedUrl(Robolectric.buildActivity(AboutActivity.class, clickCard(main, home, "About")).setup().get());
        assertTrue(asset(about).contains("<h1>S0undTV</h1>"));
        String changelog = loadedUrl(Robolectric.buildActivity(ChangeLogActivity.class, clickCard(main, home, "Changelog")).setup().get());
        assertTrue(asset(changelog).contains("<h1>Changelog</h1>"));
        Activity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class, clickCard(main, home, "Privacy policy")).setup().get();
        // The privacy page loads a remote URL, not an asset, so only the URL is compared.
        assertEquals("https://privacy-policy.example/home", loadedUrl(privacy));

        // A release's changelog, as the update screen opens it.
        Intent release = new Intent(app, ChangeLogActivity.class)
                .putExtra("html", "https://github.com/example-dev/example-app/releases/download/1.5.9/changelog.html");
        // Given an "html" extra, the page comes through loadDataWithBaseURL rather than loadUrl,
        // so the data passed there is checked.
        WebView page = Robolectric.buildActivity(ChangeLogActivity.class, release).setup().get().findViewById(R.id.WebView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Chat history"));
    }

    @Test
    public void debugScreenListsTheDevicesBuildValues() {
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        ListAdapter device = ((ListView) debug.findViewById(R.id.LV_DeviceInfo)).getAdapter();
        List<Object> lines = new ArrayList<>();
        // Copies the adapter's items so that contains can be used on them.
        for (int i = 0; i < device.getCount(); i++) lines.add(device.getItem(i));
        assertTrue(lines.contains("Brand: " + Build.BRAND));
        assertTrue(lines.contains("Model: " + Build.MODEL));
        assertTrue(lines.contains("SDK: " + Build.VERSION.SDK_INT));
        // The build ID appears as a line of its own, without a label.
        assertTrue(lines.contains(Build.ID));
        // The first app line carries the version name 1.5.9.
        assertTrue(((ListView) debug.findViewById(R.id.LV_AppInfo)).getAdapter().getItem(0).toString().contains("1.5.9"));
    }

    @Test
    public void onboardingShowsItsPagesThenOpensThePlayer() {
        Broadcast stream = new Broadcast();
        stream.setType(PlayerUtils.StreamSource.STREAM);
        stream.setChannelLogin("bravo");
        // The stream travels under the key named by R.string.movie, the same key the player intent
        // is read with below.
        Intent intent = new Intent(app, OnboardingActivity.class).putExtra(app.getString(R.string.movie), stream);
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
        // Two seconds of looper time let the first page settle before any key is sent.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Fragment fragment = onboarding.getSupportFragmentManager().findFragmentById(R.id.onboarding_fragment);
        View view = fragment.requireView();
        // Five DPAD_RIGHT presses, each a down, an up and a second of looper time, reach the page
        // where the start button shows.
        for (int page = 1; page < 6; page++) {
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        View start = view.findViewById(androidx.leanback.R.id.button_start);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();

        Intent player = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("bravo", ((Broadcast) player.getSerializableExtra(app.getString(R.string.movie))).getChannelLogin());
        // Opening the player also finishes onboarding.
        assertTrue(onboarding.isFinishing());
        // The remote shortcuts flag ends up true once onboarding is done.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tut_5_remote_shortcuts", false));
    }

    @Test
    public void tutorialAndTestScreensStart() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertNotNull(((StyledPlayerView) tutorial.findViewById(R.id.ExoPlayer)).getPlayer());
        // Runs the test screen through its whole lifecycle to destroy, which must not throw.
        Robolectric.buildActivity(TestActivity.class).setup().pause().stop().destroy();
    }
}

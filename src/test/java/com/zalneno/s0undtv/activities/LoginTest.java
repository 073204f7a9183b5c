/*
 * Drives the app's login and logout screens under Robolectric and checks the token each one stores
 * in the "User" preferences. Robolectric only records the intents that clicks start, so each test
 * builds the started activities by hand. Results are handed back to MainActivity with
 * receiveResult so that the home screen reloads its rows. The static helpers poll the main looper,
 * read rows and cards, click cards, send plain HTTP requests and search view trees; SettingsTest
 * imports several of them. Network steps go to the login page on loopback port 13378 and to the
 * service held by TestMainApp.
 */
package com.zalneno.s0undtv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.TestMainApp;
import com.zalneno.s0undtv.fragments.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.ui.CardItem;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Polls up to 150 times with 50 ms sleeps, about 7.5 s in all. After each sleep it idles the
     * main looper so that callbacks posted by background work can run. The final assert fails the
     * test if the condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    static String token() {
        // Reads the stored login token, or "" when none was saved; the logged-out asserts compare
        // against that "".
        return RuntimeEnvironment.getApplication().getSharedPreferences("User", Context.MODE_PRIVATE).getString("TOKEN", "");
    }

    static boolean hasCard(MainFragment home, String title) {
        // Checks the adapter first because cardTitles reads its size without a null test, and the
        // home rows may not exist yet.
        return home.getAdapter() != null && MainActivityTest.cardTitles(home).contains(title);
    }

    static List<String> headers(MainFragment home) {
        List<String> out = new ArrayList<>();
        ObjectAdapter rows = home.getAdapter();
        // Returns the header names of the home rows in display order, casting every row to
        // ListRow; with no adapter yet the list is empty.
        for (int i = 0; rows != null && i < rows.size(); i++) out.add(((ListRow) rows.get(i)).getHeaderItem().getName());
        return out;
    }

    /** Clicks the home screen's action card with that title and returns the intent it started. */
    static Intent clickCard(MainActivity main, MainFragment fragment, String title) {
        ObjectAdapter rows = fragment.getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            for (int j = 0; j < row.getAdapter().size(); j++) {
                Object card = row.getAdapter().get(j);
                if (card instanceof CardItem && title.equals(((CardItem) card).getTitle())) {
                    // Calls the listener directly with null view holders, so the click handling
                    // may only use the item and the row. getNextStartedActivity takes the intent
                    // off Robolectric's queue, so a second call returns the next intent.
                    fragment.getOnItemViewClickedListener().onItemClicked(null, card, null, row);
                    return shadowOf(main).getNextStartedActivity();
                }
            }
        }
        // Reached only when no row holds a CardItem whose title is exactly equal to the one asked
        // for.
        throw new AssertionError("no card " + title);
    }

    static String http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With a null form this is a GET. With a form, setDoOutput turns the request into a POST
        // whose body is the URL-encoded form in UTF-8.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for HTTP error statuses, so a failed request fails the test
        // instead of returning a page.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** The first view of that type in the tree. */
    static <T extends View> T find(View view, Class<T> type) {
        // Searches depth first, parents before children and left to right, so the first match in
        // that order wins; returns null when nothing matches.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void preferredLoginThroughTheLoginPageThenLogout() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment home = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // The action cards appear only after setup has run, so the test waits for the login card
        // instead of reading the adapter at once.
        waitFor(() -> hasCard(home, "Login (Preferred)"));

        Intent loginIntent = clickCard(main, home, "Login (Preferred)");
        // Builds the login activity from the recorded intent so that it gets the same extras as a
        // real launch.
        AltLoginV2Activity login = Robolectric.buildActivity(AltLoginV2Activity.class, loginIntent).setup().get();
        TextView address = login.findViewById(R.id.tv_IP);
        // The first address is the device's own (or none, with a toast); the test never sends to it.
        waitFor(() -> address.getText().length() > 0 || ShadowToast.shownToastCount() > 0);
        // The app's own edit-IP dialog moves the server to loopback.
        login.findViewById(R.id.btn_edit_ip).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("127.0.0.1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The label switches to the loopback login URL once the dialog's positive button is
        // clicked. The QR image is checked next because it is drawn for that address.
        waitFor(() -> address.getText().toString().equals("http://127.0.0.1:13378/login"));
        waitFor(() -> ((ImageView) login.findViewById(R.id.iv_QRCode)).getDrawable() != null);

        String page = http("http://127.0.0.1:13378/login", null);
        // The served page's form must post back to the same URL that the next request uses.
        assertTrue(page.contains("action=\"http://127.0.0.1:13378/login\""));
        String alphaToken = TestMainApp.service.tokenOf("alpha");
        // Posting alpha's token in the form's token field makes the login screen store it and
        // finish.
        http("http://127.0.0.1:13378/login", "token=" + alphaToken);
        waitFor(login::isFinishing);
        assertEquals(alphaToken, token());

        // The login screen's result goes back as RESULT_CANCELED; the home screen then loads
        // alpha's rows anyway, as the wait below checks.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_CANCELED, null);
        // Alpha's rows, once all have loaded (empty ones are dropped at the end), and account card.
        waitFor(() -> headers(home).equals(List.of("Followed (3)", "Followed Games (2)", "Followed Channels (4)", "Top Games", "Top Streamers", "Settings")));
        assertTrue(hasCard(home, "Alpha") && hasCard(home, "Logout"));

        Intent logoutIntent = clickCard(main, home, "Logout");
        LogoutDialogActivity logout = Robolectric.buildActivity(LogoutDialogActivity.class, logoutIntent).setup().get();
        GuidedStepSupportFragment step = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(logout.getSupportFragmentManager());
        // Clicking the action with id 1 clears the token and finishes the dialog at once, as the
        // next two asserts check without idling the looper.
        step.onGuidedActionClicked(step.findActionById(1));
        assertTrue(logout.isFinishing());
        assertEquals("", token());
        shadowOf(main).receiveResult(logoutIntent, Activity.RESULT_CANCELED, null);
        waitFor(() -> hasCard(home, "Login (Preferred)"));
        assertFalse(hasCard(home, "Logout"));
        // Once logged out, only the Settings row is left.
        assertEquals(List.of("Settings"), headers(home));

        // Logging in again in the same session: the typed token of the preferred login.
        Intent again = clickCard(main, home, "Login (Preferred)");
        AltLoginV2Activity typed = Robolectric.buildActivity(AltLoginV2Activity.class, again).setup().get();
        ((EditText) typed.findViewById(R.id.direct_token_input)).setText(TestMainApp.service.tokenOf("bravo"));
        // Saving the typed token finishes the activity synchronously, so no wait is needed; the
        // home screen then shows bravo's account card.
        typed.findViewById(R.id.btn_save_token).performClick();
        assertTrue(typed.isFinishing());
        shadowOf(main).receiveResult(again, Activity.RESULT_CANCELED, null);
        waitFor(() -> hasCard(home, "Bravo"));
    }

    @Test
    public void typedTokensOfTheWrongLengthAreRefused() throws Exception {
        AltLoginActivity typed = Robolectric.buildActivity(AltLoginActivity.class).setup().get();
        ((EditText) typed.findViewById(R.id.ET_TokenField)).setText("tooshort");
        typed.findViewById(R.id.btnSaveToken).performClick();
        assertFalse(typed.isFinishing());
        assertEquals("The token is not 30 character long!", ShadowToast.getTextOfLatestToast());
        assertEquals("", token());

        String bravoToken = TestMainApp.service.tokenOf("bravo");
        ((EditText) typed.findViewById(R.id.ET_TokenField)).setText(bravoToken);
        typed.findViewById(R.id.btnSaveToken).performClick();
        assertTrue(typed.isFinishing());
        assertEquals(bravoToken, token());

        AltLoginV2Activity preferred = Robolectric.buildActivity(AltLoginV2Activity.class).setup().get();
        ((EditText) preferred.findViewById(R.id.direct_token_input)).setText(bravoToken + "x");
        preferred.findViewById(R.id.btn_save_token).performClick();
        assertFalse(preferred.isFinishing());
    }

    @Test
    public void webLoginStoresTheTokenOfTheRedirectAndFinishesWithoutOne() throws Exception {
        LoginActivity web = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView view = web.findViewById(R.id.WebView);
        // What the WebView meets: the service's authorize answer redirects to the token URL.
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
        // Redirects are turned off so that the Location header of the first answer can be read and
        // then fed to the WebView client by hand.
        authorize.setInstanceFollowRedirects(false);
        String redirect = authorize.getHeaderField("Location");
        // The client takes the token from the redirect URL, stores it and finishes the activity.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect);
        assertTrue(web.isFinishing());
        assertEquals(TestMainApp.service.tokenOf("alpha"), token());

        LoginActivity failed = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView failedView = failed.findViewById(R.id.WebView);
        // A redirect with an empty access_token still finishes the activity, but it shows the
        // failure toast and leaves alpha's stored token in place.
        shadowOf(failedView).getWebViewClient().shouldOverrideUrlLoading(failedView, "http://localhost/#access_token=&token_type=bearer");
        assertTrue(failed.isFinishing());
        assertEquals("Login failed, token not found!", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.notification_text)).getText().toString());
        assertEquals(TestMainApp.service.tokenOf("alpha"), token());

        LoginTurboActivity turbo = Robolectric.buildActivity(LoginTurboActivity.class).setup().get();
        WebView turboView = turbo.findViewById(R.id.WebView);
        String charlieToken = TestMainApp.service.tokenOf("charlie");
        // The site's cookies after signing in.
        CookieManager.getInstance().setCookie("https://www.twitch.tv", "auth-token=" + charlieToken);
        CookieManager.getInstance().setCookie("https://www.twitch.tv", "login=charlie");
        // When the page finishes, the turbo login reads the auth-token cookie set above and stores
        // it as the token.
        shadowOf(turboView).getWebViewClient().onPageFinished(turboView, "https://www.twitch.tv");
        assertTrue(turbo.isFinishing());
        assertEquals(charlieToken, token());
    }
}

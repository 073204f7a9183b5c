/*
 * Signs the user in through the Twitch OAuth implicit-grant page in a WebView and keeps the
 * returned access token. onCreate sets up fade transitions, inflates the shared webview layout,
 * paints its background with the theme colour and calls setupWebView. setupWebView wipes cookies,
 * form data and cache, sets a desktop-style user agent and loads the authorize URL. The
 * WebViewClient watches each navigation: when a URL carries access_token, it stores the token in
 * the "User" preferences and AppState, clears browser state and finishes. Failures in onCreate are
 * reported through ErrorReporter instead of being thrown.
 */
package com.zalneno.s0undtv.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.TransitionInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import app.core.AppState;
import app.core.PlayerUtils;
import app.core.ErrorReporter;
import app.core.ThemeHelper;

import com.zalneno.s0undtv.R;

import toast.ToastNotification;
import toast.ToastSettings;

public class LoginActivity extends Activity {

    private WebView webView;
    /**
     * Set to this activity in onCreate and used as the toast's context.
     */
    private Context context;

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Cookies and saved form data are cleared first so an earlier session cannot sign the page
        // in on its own.
        CookieManager.getInstance().removeAllCookie();
        WebViewDatabase.getInstance(this).clearFormData();

        WebSettings webSettings = webView.getSettings();

        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webView.clearCache(true);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(true);
        // Two rewrites: "Mobile Safari" becomes "Safari", and the first parenthesised group is
        // replaced by a Linux desktop platform. For example, "Mozilla/5.0 (Linux; Android 9; X)
        // ... Mobile Safari/537.36" becomes "Mozilla/5.0 (X11; Linux x86_64) ... Safari/537.36".
        String customUserAgent = webSettings.getUserAgentString().replaceFirst("Mobile Safari", "Safari").replaceFirst("\\(.+?\\)", "(X11; Linux x86_64)");
        webSettings.setUserAgentString(customUserAgent);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // With response_type=token the token comes back in the redirect URL, so any URL
                // containing access_token is taken as the result. The WebView is hidden at once so
                // the redirect page is not shown.
                if (url.contains("access_token")) {
                    webView.setVisibility(View.GONE);
                    String token = AltLoginV2Activity.extractToken(url);
                    try {
                        // extractToken gives null when the URL holds no 30-character token.
                        if (token != null && !token.isEmpty()) {
                            // Save the token
                            SharedPreferences prefs = getApplication().getSharedPreferences(
                                    "User", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("TOKEN", token);
                            editor.putBoolean("USER_LOGGED_OUT", false);
                            // apply writes in the background; AppState is set alongside so the
                            // rest of the app sees the token straight away.
                            editor.apply();
                            AppState.authToken = token;
                            AppState.userLoggedOut = false;
                        } else {
                            // Reached when the URL mentioned access_token but no usable token came
                            // out of it; the activity still finishes below.
                            new ToastNotification(context, "Login failed, token not found!",
                                    new ToastSettings(20.0F, 5, 4000L), 1);
                        }
                        // Browser state is wiped on both outcomes so the next sign-in starts from
                        // a blank session.
                        CookieManager.getInstance().removeAllCookie();
                        view.clearCache(true);
                        view.clearHistory();
                        view.clearFormData();
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (url.contains("The+user+denied+you+access")) {
                    // Returning true stops the WebView from loading the denial redirect, so the
                    // current page stays on screen.
                    return true;
                }
                // false lets the WebView load every other URL itself, including the token URL
                // after finish has been called.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

        });
        String CLIENTID = "YOUR_TWITCH_CLIENT_ID";
        String REDIRECT = "http://localhost";
        // The scopes ask for chat read and send rights and for reading the user's follows.
        String OAUTH_URL = "https://" + "id.twitch.tv/oauth2/authorize?client_id=" + CLIENTID + "&redirect_uri=" + REDIRECT + "&response_type=token&scope=chat:read+chat:edit+user:read:follows";
        webView.loadUrl(OAUTH_URL);
    }

    private void setupTransitions() {
        // fade transition
        Fade tSet = (Fade) TransitionInflater.from(this).inflateTransition(R.transition.activity_fade);
        getWindow().setExitTransition(tSet);
        getWindow().setEnterTransition(tSet);
        getWindow().setReenterTransition(tSet);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Window features must be requested before setContentView; the transitions are set
            // before it too, so the fade covers this activity's entry.
            getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            setupTransitions();
            setContentView(R.layout.fragment_webview);
            context = LoginActivity.this;
            // Apply accent color to background
            int accentColor = new ThemeHelper(getApplicationContext()).getThemeColor(PlayerUtils.ChatTheme.NORMAL);
            findViewById(R.id.background_layout).setBackgroundColor(accentColor);
            webView = findViewById(R.id.WebView);
            // Runs after findViewById because setupWebView uses the webView field.
            setupWebView();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }
}

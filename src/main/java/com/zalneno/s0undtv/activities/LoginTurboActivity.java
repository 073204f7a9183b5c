/*
 * Signs in by loading the Twitch website itself in a WebView and watching its cookies rather than
 * an OAuth redirect. onCreate inflates the shared webview layout, clears all cookies, and only in
 * that callback calls setupWebView, so the first load starts without an earlier session. After
 * each finished page the client reads that URL's cookies. Once they hold a login or twilight-user
 * entry, it pulls out the auth-token value, stores it in the "User" preferences and AppState when
 * found, and closes the activity.
 */
package com.zalneno.s0undtv.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.AppState;
import app.core.PlayerUtils;
import app.core.ErrorReporter;
import app.core.ThemeHelper;

import com.zalneno.s0undtv.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginTurboActivity extends Activity {
    private WebView webView;

    private void setupWebView() {
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // A fixed desktop browser user agent, so the site serves its desktop pages.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:73.0) Gecko/20100101 Firefox/73.0");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String myCookie = CookieManager.getInstance().getCookie(url);
                // Logs only whether a cookie string exists, never its content.
                Log.d("LoginActivity", "myCookie received: " + (myCookie != null));
                if (myCookie == null) {
                    // No cookies for this URL yet, so the page is left alone and the next load is
                    // checked.
                    return;
                }
                // When either of them is contained in the cookies, it means we have logged in properly
                if(myCookie.contains("login=") || myCookie.contains("twilight-user="))
				{
                    // finish() follows on any page load whose cookies contain either marker. A
                    // token found in the cookies is stored like the other logins store theirs.
                    String authToken = extractAuthToken(myCookie);
                    if (!authToken.isEmpty()) {
                        SharedPreferences.Editor editor = getSharedPreferences("User", Context.MODE_PRIVATE).edit();
                        editor.putString("TOKEN", authToken);
                        editor.putBoolean("USER_LOGGED_OUT", false);
                        editor.apply();
                        AppState.authToken = authToken;
                        AppState.userLoggedOut = false;
                    }
					finish();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

        });
        webView.loadUrl("https://www.twitch.tv");
    }

    private String extractAuthToken(String cookies) {
        String authToken = "";
        // Lookbehind and lookahead keep only the word characters between "auth-token=" and the
        // next ";". For example, "a=1; auth-token=abc123; b=2" gives "abc123". When auth-token is
        // the last cookie with no ";" after it, nothing matches and "" is returned.
        String pattern = "(?<=auth-token=)\\w+(?=;)";
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(cookies);

        // Only the first match is used.
        if (matcher.find()) {
            authToken = matcher.group();
        }
        return authToken;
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
            // Window features must be requested before setContentView, or the framework throws.
            getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            setupTransitions();
            setContentView(R.layout.fragment_webview);
            // Apply accent color to background
            int accentColor = new ThemeHelper(getApplicationContext()).getThemeColor(PlayerUtils.ChatTheme.NORMAL);
            findViewById(R.id.background_layout).setBackgroundColor(accentColor);
            webView = findViewById(R.id.WebView);
            // removeAllCookies runs asynchronously, so setupWebView starts from its callback,
            // after the cookie store is empty.
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    setupWebView();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

}

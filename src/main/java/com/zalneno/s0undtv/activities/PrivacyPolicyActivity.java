/*
 * Shows a fixed web page in a WebView over the theme-coloured background, with fade transitions on
 * enter, re-enter and exit. Any exception during setup is printed and reported through
 * ErrorReporter.
 */
package com.zalneno.s0undtv.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.TransitionInflater;
import android.view.Window;
import android.webkit.WebView;

import app.core.PlayerUtils;
import app.core.ErrorReporter;
import app.core.ThemeHelper;

import com.zalneno.s0undtv.R;

public class PrivacyPolicyActivity extends Activity {

    WebView webView;

    private void setupTransitions() {
        Fade tSet = (Fade) TransitionInflater.from(this).inflateTransition(R.transition.activity_fade);
        getWindow().setEnterTransition(tSet);
        getWindow().setReenterTransition(tSet);
        getWindow().setExitTransition(tSet);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Only content transitions are requested, and before setContentView as requestFeature
            // requires.
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            setupTransitions();
            setContentView(R.layout.fragment_webview);
            // Apply accent color to background
            int accentColor = new ThemeHelper(getApplicationContext()).getThemeColor(PlayerUtils.ChatTheme.NORMAL);
            findViewById(R.id.background_layout).setBackgroundColor(accentColor);
            webView = findViewById(R.id.WebView);
            // A transparent WebView lets the accent background show through wherever the page
            // draws none.
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.loadUrl("https://privacy-policy.example/home");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }
}

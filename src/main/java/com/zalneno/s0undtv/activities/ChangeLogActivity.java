/*
 * Shows a change log in a WebView: the bundled changelog page when the launching intent has no
 * html extra, otherwise the page downloaded from the URL in that extra. The layout, theme,
 * background color and fade transitions are set up the same way as on the about screen, and setup
 * errors are printed and reported.
 */
package com.zalneno.s0undtv.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.TransitionInflater;
import android.view.Window;
import android.webkit.WebView;

import com.zalneno.s0undtv.R;

import app.core.ErrorReporter;
import app.core.PlayerUtils;
import app.core.ThemeHelper;

import com.koushikdutta.ion.Ion;

public class ChangeLogActivity extends Activity {
    WebView webView;

    private void loadChangeLog(String url) {
        try {
            // get waits on Ion's future, so the calling thread blocks until the download finishes
            // or fails.
            String content = Ion.with(this).load(url).asString().get();

            // A null body closes the activity instead of showing an empty page.
            if (content == null) {
                finish();
                return;
            }
            // The downloaded HTML is loaded as UTF-8 with an empty base URL; a failed download is
            // reported and leaves the WebView blank.
            webView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    private void setupFadeTransitions() {
        Fade transition = (Fade) TransitionInflater.from(this).inflateTransition(R.transition.activity_fade);
        getWindow().setEnterTransition(transition);
        getWindow().setReenterTransition(transition);
        getWindow().setExitTransition(transition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Requested before super.onCreate and setContentView, since window features must be
            // requested before content is set.
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            super.onCreate(savedInstanceState);
            setupFadeTransitions();
            setTheme(ThemeHelper.getAppThemeResource());
            setContentView(R.layout.fragment_webview);
            int backgroundColor = (new ThemeHelper(getApplicationContext()).getThemeColor(PlayerUtils.ChatTheme.NORMAL));
            findViewById(R.id.background_layout).setBackgroundColor(backgroundColor);

            webView = findViewById(R.id.WebView);

            webView.setBackgroundColor(Color.TRANSPARENT);

            // The html extra is treated as a URL to download.
            String url = getIntent().getStringExtra("html");
            if (url == null) {
                webView.loadUrl("file:///android_asset/S0undTV_changelog.html");
            } else {
                loadChangeLog(url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
        }
    }
}

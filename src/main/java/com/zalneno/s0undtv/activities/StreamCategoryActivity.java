/*
 * Category screen with fade transitions, a fullscreen screen-on window and the current accent
 * theme, inflated from activity_steam_category. Key handling matches the search screen: the menu
 * key or a held back key posts a CONTEXT_MENU AppEvent on the default EventBus, and a short back
 * press goes back.
 */
package com.zalneno.s0undtv.activities;

import android.os.Bundle;
import android.transition.Fade;
import android.transition.TransitionInflater;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import app.core.ThemeHelper;

import com.zalneno.s0undtv.R;

import events.AppEvent;

import org.greenrobot.eventbus.EventBus;

public class StreamCategoryActivity extends FragmentActivity {

    private void setupTransitions() {
        Fade tSet = (Fade) TransitionInflater.from(this).inflateTransition(R.transition.activity_fade);
        // Only exit and enter transitions are set; re-entry keeps the window default.
        getWindow().setExitTransition(tSet);
        getWindow().setEnterTransition(tSet);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setupTransitions();
        // FLAG_FULLSCREEN hides the status bar; KEEP_SCREEN_ON keeps the display awake while this
        // screen is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Apply the current accent theme
        setTheme(ThemeHelper.getAppThemeResource());
        ThemeHelper.applyAccentTheme(this);
        setContentView(R.layout.activity_steam_category);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int action = event.getAction();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Tracking back lets the framework call onKeyLongPress when it is held.
            event.startTracking();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && action == KeyEvent.ACTION_DOWN) {
            // Only the ACTION_DOWN event posts, so one press opens the menu once.
            EventBus.getDefault().post(new AppEvent(AppEvent.EventType.CONTEXT_MENU));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A short back press completes here through the framework's normal back handling; after a
        // long press the key-up is cancelled and does not go back.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Holding back opens the same context menu as the menu key.
            EventBus.getDefault().post(new AppEvent(AppEvent.EventType.CONTEXT_MENU));
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }
}

/*
 * Search screen that applies the current accent theme and inflates activity_search. The menu key
 * or a held back key posts a CONTEXT_MENU AppEvent on the default EventBus, while a short back
 * press still goes back.
 */
package com.zalneno.s0undtv.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import app.core.ThemeHelper;

import com.zalneno.s0undtv.R;

import events.AppEvent;

import org.greenrobot.eventbus.EventBus;

public class SearchActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Apply the current accent theme
        setTheme(ThemeHelper.getAppThemeResource());
        ThemeHelper.applyAccentTheme(this);
        setContentView(R.layout.activity_search);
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

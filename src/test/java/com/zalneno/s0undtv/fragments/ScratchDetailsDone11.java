package com.zalneno.s0undtv.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.activities.ContextMenuActivity;
import com.zalneno.s0undtv.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Scratch run (not committed): issue 11's "Done when" through the MENU key. */
@RunWith(RobolectricTestRunner.class)
public class ScratchDetailsDone11 {
    static void idle(int rounds) throws Exception {
        for (int i = 0; i < rounds; i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }
    }

    @Test
    public void menuKeyOnAStreamCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("User", Context.MODE_PRIVATE).edit()
                .putString("TOKEN", com.zalneno.s0undtv.TestMainApp.service.tokenOf("alpha")).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(80);
        MainFragment main = (MainFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        ScratchDetailsHome.dump(main);
        int top = -1;
        for (int i = 0; i < main.getAdapter().size(); i++)
            if (((ListRow) main.getAdapter().get(i)).getHeaderItem().getName().startsWith("Top Streamers")) top = i;
        main.startHeadersTransition(false);
        idle(10);
        main.setSelectedPosition(top, false, new ListRowPresenter.SelectItemViewHolderTask(0));
        idle(10);
        System.out.println("showing headers: " + main.isShowingHeaders());
        home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle(5);
        Intent intent = shadowOf(home).getNextStartedActivity();
        System.out.println("Started: " + (intent == null ? null : intent.getComponent().getClassName() + " " + intent.getSerializableExtra("current_item")));
        ActivityController<ContextMenuActivity> c = Robolectric.buildActivity(ContextMenuActivity.class, intent).setup();
        idle(40);
        ContextMenuFragment.ContextMenuPrefs prefs = ContextMenuFragmentTest.prefs(c);
        PreferenceScreen screen = prefs.getPreferenceScreen();
        System.out.println("Menu: " + screen.getTitle());
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            System.out.println("    [" + p.getKey() + "] " + p.getTitle() + " / " + p.getSummary() + (p.getIcon() != null ? " (icon)" : ""));
        }
        prefs.findPreference("follow").performClick();
        Intent follow = shadowOf(c.get()).getNextStartedActivityForResult() == null ? null : null;
        System.out.println("Follow started: " + shadowOf(c.get()).getNextStartedActivity());
        prefs.findPreference("pref_filtering_use_filtering").performClick();
        prefs.findPreference("filterchannel").performClick();
        c.pause().stop().destroy();
        home.onKeyDown(KeyEvent.KEYCODE_R, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R));
        idle(80);
        System.out.println("--- home after filtering and refresh:");
        ScratchDetailsHome.dump(main);
    }
}

package com.zalneno.s0undtv.fragments;

import android.content.Context;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.stream.Broadcast;
import app.ui.CardItem;

/** Scratch run (not committed): the home screen logged in. */
@RunWith(RobolectricTestRunner.class)
public class ScratchDetailsHome {
    static void dump(MainFragment fragment) {
        System.out.println("Title: " + fragment.getTitle());
        ObjectAdapter rows = fragment.getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            System.out.println("Row: " + row.getHeaderItem().getName());
            ObjectAdapter cards = row.getAdapter();
            for (int j = 0; j < cards.size(); j++) {
                Object card = cards.get(j);
                String title = card instanceof CardItem ? ((CardItem) card).getTitle()
                        : ((Broadcast) card).getGamePrefix() + " | " + ((Broadcast) card).getDescription() + " | " + ((Broadcast) card).getType() + " | " + ((Broadcast) card).getGameName();
                System.out.println("    " + title);
            }
        }
    }

    @Test
    public void home() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("User", Context.MODE_PRIVATE).edit()
                .putString("TOKEN", com.zalneno.s0undtv.TestMainApp.service.tokenOf("alpha")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 80; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        dump(fragment);
    }
}

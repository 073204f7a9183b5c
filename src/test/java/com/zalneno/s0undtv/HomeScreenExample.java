package com.zalneno.s0undtv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.zalneno.s0undtv.activities.MainActivity;
import com.zalneno.s0undtv.fragments.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import app.data.local.FavoriteInfo;
import app.stream.Broadcast;
import app.ui.CardItem;

import com.zalneno.s0undtv.database.AppDatabase;

/**
 * The README's start: MainApp and MainActivity from the manifest, as a TV would start them, with the
 * stand-in service's user alpha logged in as the app stores a login ("User" preferences, TOKEN) and
 * one watched channel and one favourite stored as the app stores them; prints the home screen's rows
 * with their cards and writes a screenshot (target/home.png). Not one of the tests: run it with
 * mvn test -Dtest=HomeScreenExample.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class HomeScreenExample {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("TOKEN", TestMainApp.service.tokenOf("alpha")).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_live_stream_history_channel_ids", "1003,1002").commit();
        FavoriteInfo favorite = new FavoriteInfo();
        favorite.setChannelId("1002");
        Thread insert = new Thread(() -> AppDatabase.getInstance(app).favoriteDao().insert(favorite));
        insert.start();
        insert.join();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        printRows(fragment);
        View root = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");

        TestMainApp.service.clearRequests();
        activity.onKeyDown(KeyEvent.KEYCODE_R, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R));
        settle();
        System.out.println("Refresh key (R): " + TestMainApp.service.requests().size() + " requests to the stand-in");
        printRows(fragment);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Each row's header and cards, as the cards show them (channel, title; game; channel name). */
    private static void printRows(MainFragment fragment) {
        System.out.println("Title: " + fragment.getTitle());
        ObjectAdapter rows = fragment.getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            System.out.println("Row: " + row.getHeaderItem().getName());
            ObjectAdapter cards = row.getAdapter();
            for (int j = 0; j < cards.size(); j++) {
                Object card = cards.get(j);
                System.out.println("    " + (card instanceof CardItem ? ((CardItem) card).getTitle() : text((Broadcast) card)));
            }
        }
    }

    private static String text(Broadcast b) {
        switch (b.getType()) {
            case GAME: return b.getTitle();
            case CHANNEL: return b.getChannelName();
            default: return b.getChannelName() + ": " + b.getTitle();
        }
    }
}

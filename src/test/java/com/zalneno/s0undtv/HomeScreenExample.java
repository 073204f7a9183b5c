package com.zalneno.s0undtv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.zalneno.s0undtv.activities.MainActivity;
import com.zalneno.s0undtv.fragments.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import app.stream.Broadcast;
import app.ui.CardItem;

/**
 * The README's start: MainApp and MainActivity from the manifest, as a TV would start them; prints
 * the home screen's rows with their cards and writes a screenshot (target/home.png). Not one of the
 * tests: run it with mvn test -Dtest=HomeScreenExample.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class HomeScreenExample {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        System.out.println("Title: " + fragment.getTitle());
        ObjectAdapter rows = fragment.getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            System.out.println("Row: " + row.getHeaderItem().getName());
            ObjectAdapter cards = row.getAdapter();
            for (int j = 0; j < cards.size(); j++) {
                Object card = cards.get(j);
                String title = card instanceof CardItem ? ((CardItem) card).getTitle() : ((Broadcast) card).getDescription();
                System.out.println("    " + title);
            }
        }
        View root = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
    }
}

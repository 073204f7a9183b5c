/*
 * Checks that the home screen builds its action row with a Settings card, and provides the
 * cardTitles helper that LoginTest uses to search the cards.
 */
package com.zalneno.s0undtv.activities;

import static org.junit.Assert.assertTrue;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.fragments.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.ui.CardItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Collects the titles of every CardItem across all rows, row by row, and skips other card
     * types. The adapter must already be set, because it is read without a null check.
     */
    static List<String> cardTitles(MainFragment fragment) {
        List<String> titles = new ArrayList<>();
        ObjectAdapter rows = fragment.getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            ObjectAdapter cards = ((ListRow) rows.get(i)).getAdapter();
            for (int j = 0; j < cards.size(); j++) {
                Object card = cards.get(j);
                if (card instanceof CardItem) {
                    titles.add(((CardItem) card).getTitle());
                }
            }
        }
        return titles;
    }

    @Test
    public void homeScreenShowsTheActionRowSettingsCard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted work that fills the rows before the fragment's cards are read.
        ShadowLooper.idleMainLooper();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);

        assertTrue(cardTitles(fragment).contains("Settings"));
    }
}

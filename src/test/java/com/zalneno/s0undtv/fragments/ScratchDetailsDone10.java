package com.zalneno.s0undtv.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.activities.ChannelDetailsActivity;
import com.zalneno.s0undtv.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.stream.Broadcast;

/** Scratch run (not committed): issue 10's "Done when". */
@RunWith(RobolectricTestRunner.class)
public class ScratchDetailsDone10 {
    static void idle(int rounds) throws Exception {
        for (int i = 0; i < rounds; i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }
    }

    @Test
    public void channelCardToDetailsAndFavorite() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("User", Context.MODE_PRIVATE).edit()
                .putString("TOKEN", com.zalneno.s0undtv.TestMainApp.service.tokenOf("alpha")).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(80);
        MainFragment main = (MainFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        ScratchDetailsHome.dump(main);
        ListRow channels = null;
        for (int i = 0; i < main.getAdapter().size(); i++)
            if (((ListRow) main.getAdapter().get(i)).getHeaderItem().getName().startsWith("Followed Channels")) channels = (ListRow) main.getAdapter().get(i);
        Broadcast foxtrot = null;
        for (int j = 0; j < channels.getAdapter().size(); j++)
            if ("Foxtrot".equals(((Broadcast) channels.getAdapter().get(j)).getGamePrefix())) foxtrot = (Broadcast) channels.getAdapter().get(j);
        ((OnItemViewClickedListener) main.getOnItemViewClickedListener()).onItemClicked(null, foxtrot, null, channels);
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        System.out.println("Started: " + intent.getComponent().getClassName());

        ChannelDetailsActivity details = Robolectric.buildActivity(ChannelDetailsActivity.class, intent).setup().get();
        idle(100);
        ChannelDetailsFragment fragment = (ChannelDetailsFragment) details.getSupportFragmentManager().findFragmentById(android.R.id.content);
        System.out.println("Header: " + ((TextView) details.findViewById(R.id.primary_text)).getText()
                + " / " + ((TextView) details.findViewById(R.id.extra_text)).getText());
        ObjectAdapter actions = ((DetailsOverviewRow) fragment.getAdapter().get(0)).getActionsAdapter();
        for (int i = 0; i < actions.size(); i++) System.out.println("Action: " + ((Action) actions.get(i)).getLabel1());
        System.out.println("Overview image: " + ((DetailsOverviewRow) fragment.getAdapter().get(0)).getImageDrawable());
        for (int i = 1; i < fragment.getAdapter().size(); i++) {
            ListRow row = (ListRow) fragment.getAdapter().get(i);
            System.out.println("Row: " + row.getHeaderItem().getName());
            for (int j = 0; j < row.getAdapter().size(); j++) System.out.println("    " + ((Broadcast) row.getAdapter().get(j)).getDescription());
        }
        Action favorite = (Action) actions.get(2);
        ((OnItemViewClickedListener) fragment.getOnItemViewClickedListener()).onItemClicked(null, favorite, null, null);
        idle(60);
        System.out.println("Favorite icon after click: " + favorite.getIcon());
        details.finish();
        idle(60);
        System.out.println("--- home after the favourite:");
        ScratchDetailsHome.dump(main);
        for (int i = 0; i < main.getAdapter().size(); i++) {
            ListRow row = (ListRow) main.getAdapter().get(i);
            for (int j = 0; j < row.getAdapter().size(); j++)
                if (row.getAdapter().get(j) instanceof Broadcast && ((Broadcast) row.getAdapter().get(j)).isHighlighted())
                    System.out.println("Highlighted in " + row.getHeaderItem().getName() + ": " + ((Broadcast) row.getAdapter().get(j)).getGamePrefix());
        }
    }
}

package com.zalneno.s0undtv.fragments;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.google.gson.JsonObject;
import com.zalneno.s0undtv.TestMainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scratch run (not committed): a channel's highlights row pages on through RowAdapter. */
@RunWith(RobolectricTestRunner.class)
public class ScratchDetailsPaging {
    @Test
    public void pages() throws Exception {
        for (int i = 0; i < 70; i++) {
            JsonObject v = new JsonObject();
            v.addProperty("id", String.valueOf(3000000000L + i));
            v.addProperty("user_login", "foxtrot");
            v.addProperty("type", "highlight");
            v.addProperty("title", "Clip " + i);
            v.addProperty("duration", "1m0s");
            v.addProperty("created_at", String.format("2024-04-%02dT10:%02d:00Z", 1 + i / 60, i % 60));
            v.addProperty("view_count", i);
            v.addProperty("language", "fr");
            v.addProperty("game_id", "50002");
            TestMainApp.service.addVideo(v);
        }
        ChannelDetailsFragmentTest.logIn("alpha");
        ChannelDetailsFragment f = ChannelDetailsFragmentTest.open(1006, "foxtrot", "Foxtrot");
        ChannelDetailsFragmentTest.await(() -> ChannelDetailsFragmentTest.rowTitles(f, "Highlights") != null && !ChannelDetailsFragmentTest.rowTitles(f, "Highlights").isEmpty());
        ListRow row = null;
        for (int i = 1; i < f.getAdapter().size(); i++)
            if (((ListRow) f.getAdapter().get(i)).getHeaderItem().getName().equals("Highlights")) row = (ListRow) f.getAdapter().get(i);
        ObjectAdapter a = row.getAdapter();
        System.out.println("PAGING first page: " + a.size());
        for (int j = 0; j < a.size(); j++) a.get(j);
        ChannelDetailsFragmentTest.await(() -> true);
        for (int k = 0; k < 40 && a.size() < 70; k++) { Thread.sleep(100); org.robolectric.shadows.ShadowLooper.idleMainLooper(); }
        System.out.println("PAGING after scrolling to the end: " + a.size());
        System.out.println("PAGING requests: " + TestMainApp.service.requests().stream().filter(r -> r.contains("/videos")).toList());
    }
}

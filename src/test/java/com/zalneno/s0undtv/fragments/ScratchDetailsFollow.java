package com.zalneno.s0undtv.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.leanback.widget.Action;

import com.google.gson.JsonObject;
import com.zalneno.s0undtv.TestMainApp;
import com.zalneno.s0undtv.activities.FollowActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.stream.Broadcast;
import events.AppEvent;

/** Scratch run (not committed): follow/unfollow through FollowActivity, and the offline action. */
@RunWith(RobolectricTestRunner.class)
public class ScratchDetailsFollow {
    @Test
    public void follow() throws Exception {
        ChannelDetailsFragmentTest.logIn("alpha");
        ChannelDetailsFragment f = ChannelDetailsFragmentTest.open(1006, "foxtrot", "Foxtrot");
        Action follow = ChannelDetailsFragmentTest.action(f, 1);
        Action live = ChannelDetailsFragmentTest.action(f, 3);
        ChannelDetailsFragmentTest.await(() -> "UNFOLLOW".equals(String.valueOf(follow.getLabel1())) && "OFFLINE".equals(String.valueOf(live.getLabel1())));
        System.out.println("FOLLOW before: " + follow.getLabel1() + ", live: " + live.getLabel1());
        ChannelDetailsFragmentTest.click(f, follow);
        ShadowActivity.IntentForResult started = shadowOf(f.getActivity()).getNextStartedActivityForResult();
        System.out.println("FOLLOW started: " + started.intent.getComponent().getClassName() + " stream=" + ((Broadcast) started.intent.getSerializableExtra("Stream")).getChannelLogin());
        FollowActivity qr = Robolectric.buildActivity(FollowActivity.class, started.intent).setup().get();
        System.out.println("FOLLOW QR drawable: " + ((android.widget.ImageView) qr.findViewById(com.zalneno.s0undtv.R.id.Follow_QR_code)).getDrawable());
        TestMainApp.service.edit(d -> d.getAsJsonObject("follows").getAsJsonObject("alpha").remove("foxtrot"));
        EventBus.getDefault().removeAllStickyEvents();
        qr.onBackPressed();
        shadowOf(f.getActivity()).receiveResult(started.intent, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        ChannelDetailsFragmentTest.await(() -> "FOLLOW".equals(String.valueOf(follow.getLabel1())));
        System.out.println("FOLLOW after: " + follow.getLabel1() + " event=" + (EventBus.getDefault().getStickyEvent(AppEvent.class) == null ? null : EventBus.getDefault().getStickyEvent(AppEvent.class).getType()));
        ChannelDetailsFragmentTest.click(f, live);
        Intent player = shadowOf(f.getActivity()).getNextStartedActivity();
        Broadcast b = (Broadcast) player.getSerializableExtra(f.getString(com.zalneno.s0undtv.R.string.movie));
        System.out.println("OFFLINE started: " + player.getComponent().getClassName() + " " + b.getType() + " " + b.getChannelLogin() + " " + b.getFollowers() + " viewers=" + b.getFormattedViewerCount());
    }
}

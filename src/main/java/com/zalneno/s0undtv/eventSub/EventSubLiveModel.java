package com.zalneno.s0undtv.eventSub;

import java.util.List;

/**
 * Gson model of the Helix reply to POST eventsub/subscriptions: the created subscriptions.
 */
public class EventSubLiveModel {
    public List<Subscription> data;

    public static class Subscription {
        public String id;
    }
}

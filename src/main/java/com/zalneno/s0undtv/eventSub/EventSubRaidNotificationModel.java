/*
 * Holds only the fields a raid check reads. metadata.messageType and subscriptionType tell whether
 * the frame is a channel.raid notification, and payload.event names the raided channel. Gson
 * leaves a field null when a frame lacks its key.
 */
package com.zalneno.s0undtv.eventSub;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of an EventSub WebSocket frame read as a channel.raid notification.
 */
public class EventSubRaidNotificationModel {
    public Metadata metadata;
    public Payload payload;

    public static class Metadata {
        @SerializedName("message_type")
        public String messageType;
        @SerializedName("subscription_type")
        public String subscriptionType;
    }

    public static class Payload {
        public Event event;
    }

    public static class Event {
        @SerializedName("to_broadcaster_user_id")
        public String toBroadcasterUserId;
        @SerializedName("to_broadcaster_user_name")
        public String toBroadcasterUserName;
    }
}

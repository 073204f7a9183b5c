package com.zalneno.s0undtv.eventSub;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of an EventSub WebSocket frame read as a session_welcome message.
 */
public class EventSubWelcomeModel {
    public Metadata metadata;
    public Payload payload;

    public static class Metadata {
        @SerializedName("message_id")
        public String messageId;
        @SerializedName("message_type")
        public String messageType;
    }

    public static class Payload {
        public Session session;
    }

    public static class Session {
        public String id;
    }
}

package com.zalneno.s0undtv.eventSub;

import com.google.gson.JsonObject;

/**
 * Request bodies for Helix POST eventsub/subscriptions.
 */
public final class EventSubModels {

    /**
     * A channel.raid subscription for raids made by broadcasterId, delivered to the EventSub
     * WebSocket session sessionId.
     */
    public static String getRaidSub(String broadcasterId, String sessionId) {
        JsonObject condition = new JsonObject();
        condition.addProperty("from_broadcaster_user_id", broadcasterId);
        JsonObject transport = new JsonObject();
        transport.addProperty("method", "websocket");
        transport.addProperty("session_id", sessionId);
        JsonObject body = new JsonObject();
        body.addProperty("type", "channel.raid");
        body.addProperty("version", "1");
        body.add("condition", condition);
        body.add("transport", transport);
        return body.toString();
    }
}

package com.zalneno.s0undtv.eventSub

import android.content.Context
import app.feed.TwitchApi
import java.lang.ref.WeakReference

/**
 * Twitch EventSub (WebSocket transport) housekeeping for live chat. Each chat session opens a new
 * EventSub socket; subscriptions of earlier sockets that are no longer enabled would fill the
 * subscription quota, so they are deleted before the next connect.
 */
class EventSub {
    companion object {
        /**
         * Lists this user's subscriptions (Helix GET eventsub/subscriptions) and deletes every one
         * whose status is not "enabled", e.g. "websocket_disconnected". Blocks the calling thread.
         */
        fun DeleteDisconnectedEvents(contextRef: WeakReference<Context>) {
            try {
                val context = contextRef.get() ?: return
                val result = TwitchApi.getEventSubSubscriptions(context) ?: return
                val data = result.getAsJsonArray("data") ?: return
                for (element in data) {
                    val subscription = element.asJsonObject
                    val status = subscription.get("status")?.asString
                    val id = subscription.get("id")?.asString ?: continue
                    if (status != "enabled") {
                        TwitchApi.unsubscribe(context, id)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}

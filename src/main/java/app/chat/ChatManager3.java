/*
 * Runs one Twitch chat session: onReady loads emote sets in parallel, optionally requests recent
 * history, then connectAndListen opens three sockets. A reader IRC socket forwards each chat line
 * to the handler, a writer IRC socket is used only to send PRIVMSG, and an EventSub socket
 * subscribes to raid notifications and posts them as ChatEvents. A self-rescheduling ping keeps
 * both IRC sockets alive. The running flag, the two retry counters and subscriptionId are shared
 * between OkHttp listener callbacks and shutdown. shutdown clears running before anything else so
 * that failures caused by closing do not reconnect, and it sends PART before the sockets close.
 */
package app.chat;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalneno.s0undtv.eventSub.EventSub;
import com.zalneno.s0undtv.eventSub.EventSubLiveModel;
import com.zalneno.s0undtv.eventSub.EventSubModels;
import com.zalneno.s0undtv.eventSub.EventSubRaidNotificationModel;
import com.zalneno.s0undtv.eventSub.EventSubWelcomeModel;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.feed.TwitchApi;

import app.stream.ChatEvent;

import com.koushikdutta.ion.Ion;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.core.ErrorReporter;

import com.koushikdutta.ion.builder.Builders;

public class ChatManager3 extends ChatManager {
    private static String eventSubTag = "EventSub";
    /**
     * One cap shared by the reader and writer counters; the EventSub socket has no retry logic.
     */
    private final int maxRetries = 5;
    /**
     * Reset when the reader sees the 366 reply, which comes after JOIN, so repeated failures
     * before a join completes keep counting up.
     */
    private int readerRetries;
    /**
     * Reset on the 001 reply, which is earlier than the reader's reset point, because the writer
     * never handles 366.
     */
    private int writerRetries;
    private OkHttpClient readerClient;
    private OkHttpClient writerClient;
    private WebSocket readerSocket;
    private WebSocket writerSocket;
    private Handler pingHandler;
    private Runnable pingTask;
    ExecutorService executor;
    /**
     * Cleared only by shutdown; both onFailure handlers read it before reconnecting.
     */
    private boolean running = true;
    private OkHttpClient eventSubClient;
    private WebSocket eventSubSocket;
    /**
     * Holds the welcome message id until onSubscribeResponse replaces it with the id from the
     * subscribe reply; closeSockets passes whichever value is current to unsubscribe.
     */
    private String subscriptionId;

    ChatManager3(Builder builder) {
        super(builder);
    }

    /**
     * Attempts to send message to Twitch chat via socket
     */
    @Override
    public void sendMessage(String message) {
        try {
            // Before the writer exists the message is dropped without error; channelHash is used
            // as stored, with no extra prefix.
            if (writerSocket != null) {
                String messageToSend = "PRIVMSG " + channelHash + " :" + message;
                writerSocket.send(messageToSend);
            }
        } catch (Exception e) {
            ErrorReporter.reportException(e);
            e.printStackTrace();
        }
    }

    private void connectEventSub() {
        // Runs each time connectAndListen opens a fresh EventSub socket, including reconnects
        // after onDisconnect.
        EventSub.Companion.DeleteDisconnectedEvents(contextRef);
        String url = "wss://eventsub.wss.twitch.tv/ws";
        eventSubClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        WebSocketListener listener = new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                Log.d(eventSubTag, "onMessage: " + text);
                Gson gson = new Gson();
                // Every frame is parsed twice, once as a welcome and once as a raid notification;
                // only the messageType checks decide which branch acts.
                EventSubWelcomeModel welcome = gson.fromJson(text, EventSubWelcomeModel.class);
                if (welcome != null && welcome.metadata != null && welcome.metadata.messageType != null && welcome.metadata.messageType.equals("session_welcome")) {
                    // Welcome to eventsub, we've been confirmed by the server
                    // Time to subscribe to our raid event
                    String subTo = EventSubModels.getRaidSub(maxMessages + "", welcome.payload.session.id);
                    subscriptionId = welcome.metadata.messageId;
                    // The subscribe call is asynchronous; its reply reaches onSubscribeResponse
                    // later.
                    subscribeToEvent(subTo);
                }
                EventSubRaidNotificationModel notification = gson.fromJson(text, EventSubRaidNotificationModel.class);
                if (notification != null && notification.metadata != null && notification.metadata.messageType != null
                        && notification.metadata.messageType.equals("notification") && notification.metadata.subscriptionType != null
                        && notification.metadata.subscriptionType.equals("channel.raid") && notification.payload != null && notification.payload.event != null) {
                    // Both the target id and name are required; the event is built with roomId as
                    // the room being raided from.
                    if (notification.payload.event.toBroadcasterUserId != null && notification.payload.event.toBroadcasterUserName != null) {
                        ChatEvent rEvent = new ChatEvent(roomId, notification.payload.event.toBroadcasterUserName, notification.payload.event.toBroadcasterUserId);
                        postEvent(rEvent);
                    }
                }

            }
        };
        // Only onMessage is overridden, so a failure or close of this socket does not lead to a
        // reconnect.
        eventSubSocket = eventSubClient.newWebSocket(request, listener);
    }

    private void subscribeToEvent(String payload) {
        ChatManager3 manager = this;
        try {
            TwitchApi.subscribe(contextRef.get(), payload, (error, data) -> manager.onSubscribeResponse(error, data));
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    /**
     * The WebSocket object responsible for receiving messages.
     */
    private void connectReader() {
        String url = "wss://irc-ws.chat.twitch.tv:443";
        readerClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        WebSocketListener listener = new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                // PASS must precede NICK; the server answers a good login with a line starting
                // ":tmi.twitch.tv 001".
                webSocket.send("PASS " + token);
                webSocket.send("NICK " + nick);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (text.startsWith(":tmi.twitch.tv 001")) {
                    // authentication and auth ok, now join the channel
                    webSocket.send("CAP REQ :twitch.tv/membership");
                    webSocket.send("CAP REQ :twitch.tv/commands");
                    webSocket.send("CAP REQ :twitch.tv/tags");
                    webSocket.send("JOIN #" + channel);
                } else if (text.startsWith("PING")) {
                    webSocket.send("PONG :tmi.twitch.tv");
                } else if (text.contains("tmi.twitch.tv 366")) {
                    // 366 ends the names list that follows JOIN, which is taken as the point where
                    // the channel is joined.
                    markConnected();
                    readerRetries = 0;
                } else {
                    // Every other line, including capability acknowledgements and PRIVMSG, goes to
                    // the handler unfiltered.
                    postChatMessage(text);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                try {
                    // The counter starts at 0 and the test is <=, so up to 6 reconnects happen in a
                    // row; joining the channel again resets it. Once shutdown clears running, no
                    // reconnect happens at all.
                    if (readerRetries <= maxRetries && running){
                        Log.d("ChatManager", "onFailure: Reader reconnecting");
                        // Stops the old client's dispatcher before connectReader replaces
                        // readerClient and readerSocket with new instances.
                        closeClient(readerClient, readerSocket);
                        connectReader();
                        // Incremented after connectReader returns; the new socket connects
                        // asynchronously, and its own failure callback sees the increased count.
                        readerRetries++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.reportException(e);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                Log.d("ChatManager", "WS reader onClosing: ");
                // Answers the server's close with a normal close, then cancels so resources are
                // released without waiting for the handshake.
                webSocket.close(1000, null);
                webSocket.cancel();
            }
        };
        readerSocket = readerClient.newWebSocket(request, listener);
    }

    /**
     * The WebSocket object responsible for sending messages.
     */
    private void connectWriter() {
        String url = "wss://irc-ws.chat.twitch.tv:443";
        writerClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        WebSocketListener listener = new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                webSocket.send("PASS " + token);
                webSocket.send("NICK " + nick);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (text.startsWith(":tmi.twitch.tv 001")) {
                    // authentication and auth ok, now join the channel
                    writerRetries = 0;
                    webSocket.send("CAP REQ :twitch.tv/membership");
                    webSocket.send("CAP REQ :twitch.tv/commands");
                    webSocket.send("CAP REQ :twitch.tv/tags");
                    webSocket.send("JOIN #" + channel);
                } else if (text.startsWith("PING")) {
                    webSocket.send("PONG :tmi.twitch.tv");
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                try {
                    if (writerRetries <= maxRetries && running) {
                        Log.d("ChatManager", "onFailure: Writer reconnecting");
                        closeClient(writerClient, writerSocket);
                        connectWriter();
                        writerRetries++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.reportException(e);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                Log.d("ChatManager", "WS writer onClosing: ");
                webSocket.close(1000, null);
                webSocket.cancel();
            }
        };
        writerSocket = writerClient.newWebSocket(request, listener);
    }

    private void closeSockets() {
        closeClient(readerClient, readerSocket);
        closeClient(writerClient, writerSocket);
        // Unsubscribes between closing the IRC sockets and the EventSub socket, using the current
        // subscriptionId.
        deleteSubscription(subscriptionId);
        closeClient(eventSubClient, eventSubSocket);
    }

    /**
     * shutdown lets queued dispatcher work finish but accepts no new tasks. close sends what is
     * still queued (such as PART), then a normal 1000 close.
     */
    private void closeClient(OkHttpClient client, WebSocket socket) {
        // Either argument may be null, for example before the first connect, and each is handled
        // separately.
        if (client != null) {
            // Remove thread
             client.dispatcher().executorService().shutdown();
        }
        if (socket != null) {
            // Flush and close pipeline
            socket.close(1000, null);
        }
    }

    /**
     * Returns null only so the method reference fits Callable<String> for invokeAll.
     */
    private String loadGlobalEmotes() {
        emoteParser.loadGlobalEmotes();
        Log.d("ChatManager", "Global emotes Done");
        return null;
    }

    private String loadSubscriberEmotes() {
        // Assigned on an executor thread; onReady reads nothing from it until invokeAll has
        // returned.
        subIcons = emoteParser.fetchSubscriberBadges();
        Log.d("ChatManager", "SubEmote Done");
        return null;
    }

    private String loadBttvEmotes() {
        emoteParser.loadBttvChannelEmotes();
        Log.d("ChatManager", "BTTV Done");
        return null;
    }

    private String loadFfzEmotes() {
        emoteParser.loadFfzChannelEmotes();
        Log.d("ChatManager", "FFZ Done");
        return null;
    }

    private String load7tvEmotes() {
        emoteParser.load7tvChannelEmotes();
        Log.d("ChatManager", "7TV Done");
        return null;
    }

    /**
     * error is not inspected; a null result simply posts nothing.
     */
    private void onRecentMessages(Exception error, JsonObject result) {
        if (result != null) {
            JsonArray messages = result.getAsJsonArray("messages");
            if (messages != null && messages.size() > 0) {
                for (int i = 0; i < messages.size(); i++) {
                    // History lines follow the same handler path as live lines and keep the
                    // array's order.
                    postChatMessage(messages.get(i).getAsString());
                }
            }
        }
    }

    private void onSubscribeResponse(Exception error, JsonObject result) {
        Gson gson = new Gson();
        if (result != null) {
            Log.d(eventSubTag, "SubToEvent: " + result);
            EventSubLiveModel liveModel = gson.fromJson(result, EventSubLiveModel.class);
            // Only the first element of data is read for the subscription id.
            if (liveModel != null && liveModel.data != null && liveModel.data.get(0) != null) {
                subscriptionId = liveModel.data.get(0).id;
                Log.d(eventSubTag, "SubToEvent ID: " + subscriptionId);
            }
        }
    }

    /**
     * Sends a PING message to the reader and writer.
     */
    private void sendPing() {
        if (readerSocket != null){
            readerSocket.send("PING");
        }
        if (writerSocket != null) {
            writerSocket.send("PING");
        }
        // When pingHandler is null after shutdown, the PINGs are still sent once but the loop does
        // not reschedule.
        if (pingHandler != null) {
            // Reschedules itself every 300000 ms (5 minutes). The loop stops when shutdown clears
            // the handler's queue and nulls pingHandler.
            pingHandler.postDelayed(pingTask, 300000);
        }
    }

    private void postChatMessage(String message) {
        Message msg = Message.obtain();
        // The raw IRC line travels in obj; arg1 is set to 9 for every line, and nothing is sent
        // while handler is null.
        msg.arg1 = 9;
        msg.obj = message;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Shutdown threads and channel
     */
    @Override
    public void shutdown() {
        // Set first because closing the sockets below can fire onFailure, which must see running
        // as false.
        running = false;
        Log.d("ChatManager", "stopThread: " + channel);
        if (executor != null && !executor.isShutdown()) {
            shutdownExecutor();
        }
        if (readerSocket != null) {
            // Sent before closeSockets so the normal close sends it first.
            readerSocket.send("PART #" + channel);
        }
        closeSockets();
        if (dispatcher != null) {
            dispatcher.quit();
            dispatcher.interrupt();
        }
        if (pingHandler != null) {
            pingHandler.removeCallbacksAndMessages(null);
            pingHandler = null;
            pingTask = null;
        }
        // This manager's own thread is stopped last, after every socket and helper has been
        // released.
        this.quit();
        this.interrupt();
    }

    /**
     * Closes the old sockets and ping loop before handleLine reconnects through connectAndListen.
     */
    @Override
    void onDisconnect() {
        // running stays true here, so reconnecting after this call is allowed.
        closeSockets();
        if (pingHandler != null) {
            pingHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Starts the reader and writer socket connections.
     */
    @Override
    protected void connectAndListen() {
        connectReader();
        connectWriter();
        // sendPing runs as soon as the post is handled, usually before the sockets open; OkHttp
        // queues those PINGs until the connection is up.
        startPingTimer();
        connectEventSub();
    }

    @Override
    protected void onReady() {
        Thread.currentThread().setName("Thread ChatManager " + channel);
        Log.d("ChatManager", "Trying to start chat " + channelHash + " for user " + nick);
        // The pool is one thread smaller than the task count, 4 threads for 5 tasks or 3 for 4, so
        // one loader waits for a free thread.
        executor = Executors.newFixedThreadPool(ChatEmoteManager.globalEmotes.size() == 0 ? 4 : 3);
        Set<Callable<String>> collectors = new HashSet<>();
        if (ChatEmoteManager.globalEmotes.size() == 0) {
            // Global emotes are loaded only while none are cached
            collectors.add(this::loadGlobalEmotes);
        }
        collectors.add(this::loadSubscriberEmotes);
        collectors.add(this::loadBttvEmotes);
        collectors.add(this::loadFfzEmotes);
        collectors.add(this::load7tvEmotes);
        try {
            // Blocks until every loader ends; a loader's exception stays in its Future, so the
            // merge still runs with the sets that did load.
            executor.invokeAll(collectors);
            shutdownExecutor();
            // Runs after all loaders so the merged set includes every source.
            emoteParser.rebuildMergedEmotes();
            if (historyEnabled) {
                loadRecentMessages();
            }
            // History arrives asynchronously, so its lines may reach the handler before or after
            // the first live lines.
            connectAndListen();
        } catch (Exception e) {
            e.printStackTrace();
            if (executor != null) {
                executor.shutdown();
            }
        }
    }

    private void startPingTimer() {
        // Bound to the calling thread's Looper, so sendPing runs on the thread that called
        // connectAndListen.
        pingHandler = new Handler();
        pingTask = this::sendPing;
        pingHandler.post(pingTask);
    }

    private void shutdownExecutor() {
        if (executor != null) {
            executor.shutdown();
            // Nulled so that shutdown's isShutdown check skips an executor that is already
            // finished.
            executor = null;
        }
    }

    private void loadRecentMessages() {
        ChatManager3 manager = this;
        try {
            Builders.Any.B request = Ion.with(contextRef.get())
                    .load("https://recent-messages.robotty.de/api/v2/recent-messages/" + channel + "?limit=25");
            request
                    .asJsonObject()
                    .setCallback((error, json) -> manager.onRecentMessages(error, json));
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    private void deleteSubscription(String subId) {
        // Called from closeSockets, so it runs on every disconnect as well as on shutdown.
        TwitchApi.unsubscribe(contextRef.get(), subId);
    }
}

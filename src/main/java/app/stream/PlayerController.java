/*
 * Bundles the state of one player slot: its broadcast, ExoPlayer and view, chat adapter, manager
 * and list, view mode and session id. The state is assembled through the nested Builder and
 * changed later through setters. build() only copies the gathered values and wires nothing
 * together. The one behaviour kept here is attaching the analytics listener: setPlaybackListener
 * swaps it on the current player, and setPlayer adds it to a new one. An error counter and a room
 * state are held for callers; they start at 0 and null.
 */
package app.stream;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.zalneno.s0undtv.chat.ChatRecyclerView;

import java.util.UUID;

import app.chat.ChatAdapter;
import app.chat.ChatManager;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSource;

public class PlayerController {
    /**
     * Tags which layout the controller serves; it is stored here and not acted on.
     */
    public enum ViewMode { MAIN, MULTIVIEW }

    private AnalyticsListener playbackListener;
    private Broadcast broadcast;
    private ChatAdapter adapter;
    private ChatManager chatManager;
    private ChatRecyclerView chatRecycler;
    private ExoPlayer player;
    private StyledPlayerView playerView;
    private ViewMode viewMode;
    private String sessionId;
    /**
     * Raised by incrementErrorCount and cleared by resetErrorCount; any threshold is applied by
     * callers.
     */
    private int errorCount;
    private TrackInfo roomState;
    private MediaSource chatSource;

    /**
     * Copies each builder value. errorCount starts at 0 and roomState at null because the builder
     * has no slot for them. The listener is stored but not added to the player here.
     */
    private PlayerController(Builder b) {
        broadcast = b.broadcast;
        chatManager = b.chatManager;
        player = b.player;
        adapter = b.adapter;
        sessionId = b.sessionId;
        playerView = b.playerView;
        viewMode = b.viewMode;
        chatSource = b.chatSource;
        playbackListener = b.playbackListener;
        chatRecycler = b.chatRecycler;
    }

    /**
     * The previous listener is first removed from the player. Any exception from that is ignored, so
     * the new listener is still stored and added to the player. A null listener only clears the
     * field.
     */
    public void setPlaybackListener(AnalyticsListener playbackListener) {
        try {
            if (this.playbackListener != null && player != null) {
                player.removeAnalyticsListener(this.playbackListener);
            }
        } catch (Exception ignored) {}

        this.playbackListener = playbackListener;
        if (this.playbackListener != null && player != null) {
            player.addAnalyticsListener(this.playbackListener);
        }
    }


    /**
     * Only the new player receives the current listener.
     */
    public void setPlayer(ExoPlayer p) {
        this.player = p;
        if (player != null && playbackListener != null) {
            player.addAnalyticsListener(playbackListener);
        }
    }



    public void incrementErrorCount() {
        errorCount += 1;
    }

    public void resetErrorCount() {
        errorCount = 0;
    }

    public int getErrorCount() { return errorCount; }

    public ChatAdapter getAdapter() { return adapter; }
    public ChatManager getChatManager() { return chatManager; }

    public TrackInfo getRoomState() { return roomState; }

    public ChatRecyclerView getChatRecycler() { return chatRecycler; }

    public ExoPlayer getPlayer() { return player; }

    public StyledPlayerView getPlayerView() { return playerView; }

    public String getSessionId() { return sessionId; }

    public Broadcast getBroadcast() { return broadcast; }

    public ViewMode getViewMode() { return viewMode; }

    public static class Builder {
        private Broadcast broadcast;
        private ChatAdapter adapter;
        private ChatManager chatManager;
        private ChatRecyclerView chatRecycler;
        private ExoPlayer player;
        private StyledPlayerView playerView;
        private ViewMode viewMode;
        private String sessionId;
        private MediaSource chatSource;
        private AnalyticsListener playbackListener;

        public Builder withPlaybackListener(AnalyticsListener listener) {
            this.playbackListener = listener; return this;
        }

        /**
         * Each call also draws a fresh random UUID as sessionId, so every broadcast set through
         * the builder gets a new session id. By contrast, setBroadcast on the controller keeps the
         * existing id.
         */
        public Builder withBroadcast(Broadcast b) { this.broadcast = b;

            this.sessionId = UUID.randomUUID().toString();
            return this;
        }

        public Builder withAdapter(ChatAdapter a) { this.adapter = a; return this; }

        public Builder withChatManager(ChatManager e) { this.chatManager = e; return this; }

        public Builder withChatRecycler(ChatRecyclerView r) { this.chatRecycler = r; return this; }

        public Builder withViewMode(ViewMode vm) { this.viewMode = vm; return this; }


        /**
         * Works even if nothing was set; the unset fields are then null.
         */
        public PlayerController build() { return new PlayerController(this); }
    }

    public void setAdapter(ChatAdapter adapter) {
        this.adapter = adapter;
    }

    public void setChatManager(ChatManager chatManager) {
        this.chatManager = chatManager;
    }


    public void setRoomState(TrackInfo roomState) {
        this.roomState = roomState;
    }

    public void setChatRecycler(ChatRecyclerView chatRecycler) {
        this.chatRecycler = chatRecycler;
    }

    public void setPlayerView(StyledPlayerView playerView) {
        this.playerView = playerView;
    }



    /**
     * Replaces the broadcast without changing sessionId.
     */
    public void setBroadcast(Broadcast broadcast) {
        this.broadcast = broadcast;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

}

package app.stream;

/**
 * A raid seen in live chat (EventSub channel.raid): the channel of roomId raided the named
 * broadcaster. ChatManager posts it to the player's handler with arg1 = 2.
 */
public class ChatEvent {

    private String roomId;
    private String toBroadcasterUserName;
    private String toBroadcasterUserId;

    public ChatEvent(String roomId, String toBroadcasterUserName, String toBroadcasterUserId) {
        this.roomId = roomId;
        this.toBroadcasterUserName = toBroadcasterUserName;
        this.toBroadcasterUserId = toBroadcasterUserId;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getToBroadcasterUserName() {
        return toBroadcasterUserName;
    }

    public String getToBroadcasterUserId() {
        return toBroadcasterUserId;
    }
}

package events;

/**
 * An app-wide action posted on the EventBus (keys, refreshes, follow and favourite changes).
 */
public class AppEvent {

    public enum EventType {
        REFRESH, SETTINGS, CONTEXT_MENU, FOLLOW_CHANNEL_CHANGED, FAVORITE_CHANGED, FOLLOW_GAME_CHANGED,
        REFRESH_STREAMCATEGORY, TEST
    }

    private final EventType type;

    public AppEvent(EventType type) {
        this.type = type;
    }

    public EventType getType() {
        return type;
    }
}

package events;

/**
 * Posted by a card when it gains or loses focus; starts and stops the preview.
 */
public class FocusChangedEvent {

    private final boolean focus;

    public FocusChangedEvent(boolean focus) {
        this.focus = focus;
    }

    public boolean hasFocus() {
        return focus;
    }
}

package app.peek;

/**
 * How the peek row shows its stream cards: previewEnabled plays a preview in the focused card,
 * playerEnabled gives the cards a player view for it, and scaleOnFocus resizes the focused card
 * instead of animating it.
 */
public class ViewSettings {
    private final boolean previewEnabled;
    private final boolean playerEnabled;
    private final boolean scaleOnFocus;

    public ViewSettings(boolean previewEnabled, boolean playerEnabled, boolean scaleOnFocus) {
        this.previewEnabled = previewEnabled;
        this.playerEnabled = playerEnabled;
        this.scaleOnFocus = scaleOnFocus;
    }

    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public boolean isPlayerEnabled() {
        return playerEnabled;
    }

    public boolean isScaleOnFocus() {
        return scaleOnFocus;
    }
}

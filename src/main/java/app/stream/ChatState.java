package app.stream;

/**
 * Constructor argument order is text, limit, count. After construction only the active flag can
 * change; it starts false.
 */
public class ChatState {
    private boolean active = false;
    private String text;
    private String label;
    private String tag;
    private int index = 0;
    private int limit;
    private int count;


    public ChatState(String text, int limit, int count) {
        this.text = text;
        this.count = count;
        this.limit = limit;
    }

    public int getCount() {
        return count;
    }

    public int getIndex() {
        return this.index;
    }

    public String getTag() {
        return tag;
    }

    public String getText() {
        return text;
    }

    public String getLabel() {
        return label;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}

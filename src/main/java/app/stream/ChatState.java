/*
 * Holds one keyed entry with a numeric type, an image resource and a seen flag that callers set
 * once the entry has been viewed. Title, description and a second image resource can also be read
 * through getters.
 */
package app.stream;

/**
 * Constructor argument order is key, type, imageRes. After construction only the seen flag can
 * change; it starts false.
 */
public class ChatState {
    private boolean seen = false;
    private String key;
    private String title;
    private String description;
    private int secondImageRes = 0;
    private int type;
    private int imageRes;


    public ChatState(String key, int type, int imageRes) {
        this.key = key;
        this.imageRes = imageRes;
        this.type = type;
    }

    public int getImageRes() {
        return imageRes;
    }

    public int getSecondImageRes() {
        return this.secondImageRes;
    }

    public String getDescription() {
        return description;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public boolean isSeen() {
        return seen;
    }

    /**
     * The only mutator in the class, and it can set the flag back to false.
     */
    public void setSeen(boolean seen) {
        this.seen = seen;
    }
}

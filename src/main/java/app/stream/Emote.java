package app.stream;

import java.io.Serializable;

/**
 * One stream quality: its index, name and playlist URL. Serializable because Broadcast holds a
 * list of these and is itself Serializable.
 */
public class Emote implements Serializable {

    private final int index;
    private final String name;
    private final String url;

    public Emote(int index, String name, String url) {

        this.index = index;
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}

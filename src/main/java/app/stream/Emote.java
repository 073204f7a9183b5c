package app.stream;

import java.io.Serializable;

/**
 * Serializable because Broadcast holds a list of these and is itself Serializable.
 */
public class Emote implements Serializable {

    private final int emoteId;
    private final String code;
    private final String url;

    public Emote(int emoteId, String code, String url) {

        this.emoteId = emoteId;
        this.code = code;
        this.url = url;
    }

    public String getCode() {
        return code;
    }

    public String getUrl() {
        return url;
    }
}

package app.lorrerix;

import android.text.SpannableStringBuilder;

/**
 * The player's info bar content built by BottomBarInfo.fetchInfo: channel name, title (the stream's
 * type, live or rerun; null while offline) and the info line (game, uptime, viewers and the live
 * badge, or "Offline").
 */
public class ThemeSettings {
    private String channelName;
    private String title;
    private final SpannableStringBuilder text = new SpannableStringBuilder();

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public SpannableStringBuilder getText() {
        return text;
    }
}

package app.update;

import java.util.ArrayList;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.core.AppState;
import app.core.ErrorReporter;
import app.core.PlayerUtils;
import app.stream.Broadcast;

public final class VodParser {

    /**
     * With filtering off, the item is added unchecked, even if null. With filtering on, a null
     * list or item is dropped. The item is also skipped if its game prefix is a blocked channel,
     * its game name a blocked category, or its stream type counts as a rerun. Exceptions are reported,
     * never thrown.
     */
    public static void addIfAllowed(ArrayList<Broadcast> items, Broadcast item) {
        try {
            if (!AppState.useFiltering) {
                items.add(item);
            } else {
                // Filter channels
                if (items != null && item != null) {
                    if (FilterPrefs.isChannelFiltered(item.getChannelName())) return;

                    // Filter categories
                    if (FilterPrefs.isCategoryFiltered(item.getGameName())) return;

                    // Filter reruns
                    if (FilterPrefs.isRerunFiltered(item.getStreamType())) return;

                    items.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    /**
     * Only videos whose status is "recorded" are kept. A field falls back to "", 0 or -1
     * (channel id) where its v() check holds.
     */
    public static ArrayList<Broadcast> parseRecordings(JsonArray videos) {
        ArrayList<Broadcast> broadcasts = new ArrayList<>();
        try {
            for (int i = 0; i < videos.size(); i++) {
                JsonObject video = videos.get(i).getAsJsonObject();

                String status = video.get("status").getAsString();
                if (status.isEmpty() || !status.equals("recorded")) continue;

                JsonObject preview = video.get("preview").getAsJsonObject();
                JsonObject user = video.get("channel").getAsJsonObject();

                Broadcast broadcast = new Broadcast();
                broadcast.setType(PlayerUtils.StreamSource.VOD);
                broadcast.setSearchMode(PlayerUtils.BrowseSection.PAST_BROADCAST);
                broadcast.setChannelId(user.get("_id").isJsonNull() ? -1 : user.get("_id").getAsInt());
                broadcast.setTitle(video.get("title").isJsonNull() ? "" : video.get("title").getAsString());
                broadcast.parseVideoId(video.get("_id").isJsonNull() ? "" : video.get("_id").getAsString());
                // The channel display_name becomes the game prefix, which is the value
                // addIfAllowed checks against the channel filter.
                broadcast.setChannelName(user.get("display_name").isJsonNull() ? "" : user.get("display_name").getAsString());
                broadcast.setChannelLogin(user.get("name").isJsonNull() ? "" : user.get("name").getAsString());
                broadcast.setProfileImageUrl(user.get("logo").isJsonNull() ? "" : user.get("logo").getAsString());
                broadcast.setPlayCount(video.get("views").isJsonNull() ? 0 : video.get("views").getAsInt());
                broadcast.setLanguageCode(video.get("language").isJsonNull() ? "" : video.get("language").getAsString());
                broadcast.setVideoUrl(video.get("url").isJsonNull() ? "" : video.get("url").getAsString());
                broadcast.setPublishedAt(video.get("published_at").isJsonNull() ? "" : video.get("published_at").getAsString());
                broadcast.setDurationSeconds(video.get("length").isJsonNull() ? 0 : video.get("length").getAsInt());
                broadcast.setThumbnailUrl(preview.get("template").isJsonNull() ? "" : preview.get("template").getAsString());
                broadcast.setGameName(video.get("game").isJsonNull() ? "" : video.get("game").getAsString());

                addIfAllowed(broadcasts, broadcast);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return broadcasts;
    }
}

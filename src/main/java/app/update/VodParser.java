package app.update;

import java.util.ArrayList;

import x9.g_2;
import x9.m_2;

import app.core.AppState;
import app.core.ErrorReporter;
import app.core.PlayerUtils;
import app.stream.Broadcast;

public final class VodParser {

    /**
     * With filtering off, the item is added unchecked, even if null. With filtering on, a null
     * list or item is dropped. The item is also skipped if its game prefix is a blocked channel,
     * its game name a blocked category, or its title counts as a rerun. Exceptions are reported,
     * never thrown.
     */
    public static void addIfAllowed(ArrayList<Broadcast> items, Broadcast item) {
        try {
            if (!AppState.isAdFree) {
                items.add(item);
            } else {
                // Filter channels
                if (items != null && item != null) {
                    if (FilterPrefs.isChannelFiltered(item.getGamePrefix())) return;

                    // Filter categories
                    if (FilterPrefs.isCategoryFiltered(item.getGameName())) return;

                    // Filter reruns
                    if (FilterPrefs.isRerunFiltered(item.getTitle())) return;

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
     * (followers) where its v() check holds.
     */
    public static ArrayList<Broadcast> parseRecordings(g_2 videos) {
        ArrayList<Broadcast> broadcasts = new ArrayList<>();
        try {
            for (int i = 0; i < videos.size(); i++) {
                m_2 video = videos.C(i).i();

                String status = video.I("status").s();
                if (status.isEmpty() || !status.equals("recorded")) continue;

                m_2 preview = video.I("preview").i();
                m_2 user = video.I("channel").i();

                Broadcast broadcast = new Broadcast();
                broadcast.setType(PlayerUtils.StreamSource.VOD);
                broadcast.setSearchMode(PlayerUtils.BrowseSection.PAST_BROADCAST);
                broadcast.setFollowers(user.I("_id").v() ? -1 : user.I("_id").g());
                broadcast.setDescription(video.I("title").v() ? "" : video.I("title").s());
                broadcast.parseVideoId(video.I("_id").v() ? "" : video.I("_id").s());
                // The channel display_name becomes the game prefix, which is the value
                // addIfAllowed checks against the channel filter.
                broadcast.setGamePrefix(user.I("display_name").v() ? "" : user.I("display_name").s());
                broadcast.setChannelLogin(user.I("name").v() ? "" : user.I("name").s());
                broadcast.setUserId(user.I("logo").v() ? "" : user.I("logo").s());
                broadcast.setPlayCount(video.I("views").v() ? 0 : video.I("views").g());
                broadcast.setGameCode(video.I("language").v() ? "" : video.I("language").s());
                broadcast.setDisplayName(video.I("url").v() ? "" : video.I("url").s());
                broadcast.setPublishedAt(video.I("published_at").v() ? "" : video.I("published_at").s());
                broadcast.setDurationSeconds(video.I("length").v() ? 0 : video.I("length").g());
                broadcast.setThumbnailUrl(preview.I("template").v() ? "" : preview.I("template").s());
                broadcast.setGameName(video.I("game").v() ? "" : video.I("game").s());

                addIfAllowed(broadcasts, broadcast);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return broadcasts;
    }
}

package app.feed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import app.lorrerix.ApiHelper;
import app.core.AppState;
import app.core.ErrorReporter;
import app.core.PlayerUtils;
import app.stream.Broadcast;
import app.update.FilterPrefs;

import x9.g_2;
import x9.m_2;

public final class ItemParser {

    // Adds the item unless one of the filters matches it; filters apply only when the flag is set
    public static void addIfAllowed(ArrayList<Broadcast> broadcasts, Broadcast item) {
        try {
            // Without the flag no filter and no null check runs, so a null item is appended as it
            // is. A null list throws and is reported through the catch.
            if (AppState.isAdFree) {
                if ((broadcasts != null) && (item != null)) {
                    // The checks run in this order and the first match drops the item: the name
                    // from getGamePrefix, then the game name, then the title.
                    if (FilterPrefs.isChannelFiltered(item.getGamePrefix()))
                        return;
                    if (FilterPrefs.isCategoryFiltered(item.getGameName()))
                        return;
                    if (FilterPrefs.isRerunFiltered(item.getTitle()))
                        return;
                    broadcasts.add(item);
                }
            } else
                broadcasts.add(item);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    public static ArrayList<Broadcast> parseStreams(Context context, PlayerUtils.BrowseSection browseSection, g_2 jsonArray) {
        ArrayList<Broadcast> broadcasts = new ArrayList<>();
        try {
            // An exception on any entry stops the loop. Entries parsed before it are still stored
            // and returned, and this failure is only printed, not sent to ErrorReporter.
            for (int i = 0; i < jsonArray.size(); i++) {
                m_2 jsonObject = jsonArray.C(i).i();
                Broadcast broadcast = parseStream(jsonObject, browseSection);
                // Streams with an empty user_name are dropped before the filters run.
                if (!broadcast.getGamePrefix().isEmpty())
                    addIfAllowed(broadcasts, broadcast);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a context nothing is stored, but the list is returned either way. What gets
        // stored is the filtered list.
        if (context != null)
            ApiHelper.helper.store(context, broadcasts);
        return broadcasts;
    }

    public static String getNextCursor(m_2 jsonObject) {
        String nextCursor = "";
        try {
            // With no cursor, or if the lookup throws, the result stays "", so callers never get
            // null.
            if (jsonObject.K("pagination").I("cursor") != null)
                nextCursor = jsonObject.K("pagination").I("cursor").s();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
        return nextCursor;
    }

    //Internal
    // Picks a formatter matching the units present in a duration such as "1h2m3s"
    private static PeriodFormatter buildDurationFormatter(String raw) {
        PeriodFormatter hms = new PeriodFormatterBuilder()
                .appendHours().appendSeparator("h")
                .appendMinutes().appendSeparator("m")
                .appendSeconds().appendLiteral("s")
                .toFormatter();

        PeriodFormatter ms = new PeriodFormatterBuilder()
                .appendMinutes().appendSeparator("m")
                .appendSeconds().appendLiteral("s")
                .toFormatter();

        PeriodFormatter s = new PeriodFormatterBuilder()
                .appendSeconds().appendLiteral("s")
                .toFormatter();

        // Only which letters appear is checked, not their order. "1h2m3s" gets hms and parses to
        // 3723 seconds, and "4m5s" gets ms and parses to 245. "1h5s" or "2h" match no branch and
        // get null.
        if (raw.contains("h") && raw.contains("m") && raw.contains("s")) {
            return hms;
        } else if (!raw.contains("h") && raw.contains("m") && raw.contains("s")) {
            return ms;
        } else if (!raw.contains("h") && !raw.contains("m") && raw.contains("s")) {
            return s;
        }
        // Any other mix of units gives null, which parseDurationSeconds turns into -1.
        return null;
    }

    public static List<Broadcast> parseFollowedChannels(g_2 stream) {
        List<Broadcast> channels = new ArrayList<>();
        for (int i = 0; i < stream.size(); i++) {
            m_2 jsonObject = stream.C(i).i();
            // A null entry ends parsing and returns the channels collected so far, whereas
            // parseGames and parseChannels skip it and go on. There is no catch here, so
            // exceptions reach the caller.
            if (jsonObject == null)
                return channels;
            Broadcast item = new Broadcast();
            item.setSearchMode(PlayerUtils.BrowseSection.FOLLOWED_CHANNELS);
            item.setType(PlayerUtils.StreamSource.CHANNEL);
            item.setGameName("");
            item.setViewerCountText("0");
            // broadcaster_id is stored in the followers field with -1 as fallback, while
            // parseChannels and parseStream fall back to 0 for the same field.
            item.setFollowers(jsonObject.I("broadcaster_id").v() ? -1 : jsonObject.I("broadcaster_id").g());
            item.setChannelLogin(jsonObject.I("broadcaster_login").v() ? "" : jsonObject.I("broadcaster_login").s());
            item.setGamePrefix(jsonObject.I("broadcaster_name").v() ? "" : jsonObject.I("broadcaster_name").s());
            item.setCreatedAt(jsonObject.I("followed_at").v() ? "" : jsonObject.I("followed_at").s());
            item.setThumbnailUrl("");
            channels.add(item);
        }
        return channels;
    }

    public static ArrayList<Broadcast> parseGames(g_2 items, PlayerUtils.BrowseSection browseSection) {
        ArrayList<Broadcast> broadcasts = new ArrayList<>();
        try {
            for (int i = 0; i < items.size(); i++) {
                m_2 jsonObject = items.C(i).i();
                if (jsonObject == null)
                    continue;
                Broadcast item = new Broadcast();
                item.setSearchMode(browseSection);
                item.setType(PlayerUtils.StreamSource.GAME);
                // The game id goes into the last-updated field with -1 as fallback, and name fills
                // both description and game name.
                item.setLastUpdatedMillis(jsonObject.I("id").v() ? -1 : jsonObject.I("id").q());
                item.setDescription(jsonObject.I("name").v() ? "" : jsonObject.I("name").s());
                item.setLargeThumbnailUrl(jsonObject.I("box_art_url").v() ? "" : jsonObject.I("box_art_url").s());
                item.setGameName(jsonObject.I("name").v() ? "" : jsonObject.I("name").s());
                item.setTitle("");
                item.setUserId("");
                item.setGameCode("");
                item.setDisplayName("");
                addIfAllowed(broadcasts, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
        return broadcasts;
    }

    public static ArrayList<Broadcast> parseChannels(g_2 data, PlayerUtils.BrowseSection browseSection) {
        ArrayList<Broadcast> broadcasts = new ArrayList<>();
        try {
            for (int i = 0; i < data.size(); i++) {
                m_2 jsonObject = data.C(i).i();
                if (jsonObject == null)
                    continue;
                Broadcast item = new Broadcast();
                // Search mode and type are set only for channel search; every other section keeps
                // whatever a new Broadcast starts with.
                if (browseSection == PlayerUtils.BrowseSection.SEARCH_CHANNEL) {
                    item.setSearchMode(browseSection);
                    item.setType(PlayerUtils.StreamSource.CHANNEL);
                }
                item.setFollowers(jsonObject.I("id").v() ? 0 : jsonObject.I("id").g());
                item.setDescription(jsonObject.I("title").v() ? "" : jsonObject.I("title").s());
                item.setGamePrefix(jsonObject.I("display_name").v() ? "" : jsonObject.I("display_name").s());
                item.setChannelLogin(jsonObject.I("broadcaster_login").v() ? "" : jsonObject.I("broadcaster_login").s());
                item.setPinned(jsonObject.I("is_live").v() ? false : jsonObject.I("is_live").d());
                item.setGameName(jsonObject.I("game_name").v() ? "" : jsonObject.I("game_name").s());
                // An empty game_id string gets -1 just like a missing one, so q() is reached only
                // for a non-empty value.
                item.setLastUpdatedMillis((jsonObject.I("game_id").v() || jsonObject.I("game_id").s().equals("")) ? -1 : jsonObject.I("game_id").q());
                // Every channel gets the fixed title "rerun", and that title is what addIfAllowed
                // hands to the rerun filter when filtering is on.
                item.setTitle("rerun");
                item.setUserId(jsonObject.I("thumbnail_url").v() ? "" : jsonObject.I("thumbnail_url").s());
                item.setThumbnailUrl(jsonObject.I("thumbnail_url").v() ? "" : jsonObject.I("thumbnail_url").s());
                item.setGameCode(jsonObject.I("broadcaster_language").v() ? "" : jsonObject.I("broadcaster_language").s());
                item.setDisplayName("");
                addIfAllowed(broadcasts, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
        return broadcasts;
    }

    /**
     * There is no exception handling here, so a failure goes to the caller; in parseStreams that
     * ends the whole loop. The title comes from "type", and the viewer count is kept as text.
     */
    public static Broadcast parseStream(m_2 jsonObject, PlayerUtils.BrowseSection browseSection) {
        Broadcast item = new Broadcast();
        item.setType(PlayerUtils.StreamSource.STREAM);
        item.setSearchMode(browseSection);
        item.setFollowers(jsonObject.I("user_id").v() ? 0 : jsonObject.I("user_id").g());
        item.setDescription(jsonObject.I("title").v() ? "" : jsonObject.I("title").s());
        item.setChannelLogin(jsonObject.I("user_login").v() ? "" : jsonObject.I("user_login").s());
        item.setGamePrefix(jsonObject.I("user_name").v() ? "" : jsonObject.I("user_name").s());
        item.setGameName(jsonObject.I("game_name").v() ? "" : jsonObject.I("game_name").s());
        item.setLastUpdatedMillis((jsonObject.I("game_id").v() || jsonObject.I("game_id").s().equals("")) ? -1 : jsonObject.I("game_id").q());
        item.setThumbnailUrl(jsonObject.I("thumbnail_url").v() ? "" : jsonObject.I("thumbnail_url").s());
        item.setViewerCountText(jsonObject.I("viewer_count").v() ? "" : jsonObject.I("viewer_count").s());
        item.setTitle(jsonObject.I("type").v() ? "" : jsonObject.I("type").s());
        item.setGameCode(jsonObject.I("language").v() ? "" : jsonObject.I("language").s());
        item.setStartedAtText(jsonObject.I("started_at").v() ? "" : jsonObject.I("started_at").s());
        return item;
    }

    public static Broadcast parseChannelInfo(m_2 info) {
        Broadcast broadcast = null;
        try {
            g_2 jsonArray = info.I("data").h();
            if (jsonArray == null || jsonArray.size() == 0)
                return null;
            // Only the first entry of data is read; any further entries are ignored.
            m_2 data = jsonArray.C(0).i();
            if (data == null)
                return null;
            // Once this object exists, a later failure is caught and the partly filled object is
            // returned, not null. Null comes only from an empty data array or a null first entry.
            broadcast = new Broadcast();
            broadcast.setSearchMode(PlayerUtils.BrowseSection.FOLLOWED_CHANNELS);
            broadcast.setType(PlayerUtils.StreamSource.CHANNEL);
            broadcast.setGameName("");
            broadcast.setViewerCountText("0");
            broadcast.setTitle("");
            broadcast.setFollowers(data.I("id").v() ? -1 : data.I("id").g());
            broadcast.setDescription("");
            broadcast.setChannelLogin(data.I("login").v() ? "" : data.I("login").s());
            broadcast.setGamePrefix(data.I("display_name").v() ? "" : data.I("display_name").s());
            broadcast.setThumbnailUrl(data.I("profile_image_url").v() ? "" : data.I("profile_image_url").s());
            broadcast.setViewers(-1);
            broadcast.setGameCode("");
            broadcast.setSubtitle(data.I("description").v() ? "" : data.I("description").s());
            broadcast.setLogoUrl("");
            // profile_image_url fills both the thumbnail and the user id.
            broadcast.setUserId(data.I("profile_image_url").v() ? "" : data.I("profile_image_url").s());
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
        return broadcast;
    }

    public static List<Broadcast> parseUsers(m_2 info) {
        List<Broadcast> channels = new ArrayList<>();
        try {
            g_2 jsonArray = info.I("data").h();
            if (jsonArray == null || jsonArray.size() == 0)
                return channels;
            for (int i = 0; i < jsonArray.size(); i++) {
                m_2 user = jsonArray.C(i).i();
                // A null user ends the loop early and returns the users gathered before it.
                if (user == null)
                    return channels;
                Broadcast item = new Broadcast();
                item.setSearchMode(PlayerUtils.BrowseSection.FOLLOWED_CHANNELS);
                item.setType(PlayerUtils.StreamSource.CHANNEL);
                item.setGameName("");
                item.setViewerCountText("0");
                item.setTitle("");
                item.setFollowers(user.I("id").v() ? -1 : user.I("id").g());
                item.setDescription("");
                item.setChannelLogin(user.I("login").v() ? "" : user.I("login").s());
                item.setGamePrefix(user.I("display_name").v() ? "" : user.I("display_name").s());
                item.setThumbnailUrl(user.I("profile_image_url").v() ? "" : user.I("profile_image_url").s());
                item.setViewers(-1);
                item.setGameCode("");
                item.setSubtitle(user.I("description").v() ? "" : user.I("description").s());
                item.setLogoUrl("");
                item.setUserId(user.I("profile_image_url").v() ? "" : user.I("profile_image_url").s());
                channels.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
        return channels;
    }

    private static int parseDurationSeconds(String raw) {
        try {
            PeriodFormatter formatter = buildDurationFormatter(raw);
            if (formatter == null)
                return -1;
            // A null formatter and a parse failure both return -1, so -1 means the duration could
            // not be read, not that it is zero.
            return Period.parse(raw, formatter).toStandardSeconds().getSeconds();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
        return -1;
    }

    public static ArrayList<Broadcast> parseVideos(g_2 jsonArray, PlayerUtils.BrowseSection browseSection, String channelLogin) {
        ArrayList<String> types = new ArrayList<>();
        types.add("recorded");
        types.add("recording");
        ArrayList<Broadcast> videos = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            // The try is inside the loop, so a failing entry is reported and skipped while later
            // entries still parse. The other list parsers stop at the first exception and return
            // only what they already have.
            try {
                m_2 jsonObject = jsonArray.C(i).i();
                Broadcast item = new Broadcast();
                item.setType(PlayerUtils.StreamSource.VOD);
                item.setSearchMode(browseSection);
                item.setGameName("");
                item.setFollowers(jsonObject.I("user_id").v() ? 0 : jsonObject.I("user_id").g());
                item.setGamePrefix(jsonObject.I("user_name").v() ? "" : jsonObject.I("user_name").s());
                item.setChannelLogin(jsonObject.I("user_login").v() ? "" : jsonObject.I("user_login").s());
                // The channelLogin argument becomes the user id of every video, whatever user the
                // entry itself names.
                item.setUserId(channelLogin);
                item.setDescription(jsonObject.I("title").v() ? "" : jsonObject.I("title").s());
                item.parseVideoId(jsonObject.I("id").v() ? "" : jsonObject.I("id").s());
                item.setPlayCount(jsonObject.I("view_count").v() ? 0 : jsonObject.I("view_count").g());
                item.setDisplayName(jsonObject.I("url").v() ? "" : jsonObject.I("url").s());
                item.setPublishedAt(jsonObject.I("published_at").v() ? "" : jsonObject.I("published_at").s());
                item.setThumbnailUrlPercent(jsonObject.I("thumbnail_url").v() ? "" : jsonObject.I("thumbnail_url").s());
                String rawDuration = jsonObject.I("duration").v() ? "" : jsonObject.I("duration").s();
                // An empty or absent duration never calls the setter, so the item keeps whatever
                // default Broadcast has instead of -1.
                if (!rawDuration.isEmpty()) {
                    item.setDurationSeconds(parseDurationSeconds(rawDuration));
                }
                videos.add(item);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.reportException(e);
            }
        }
        return videos;
    }
}

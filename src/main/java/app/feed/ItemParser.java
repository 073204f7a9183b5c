/*
 * Turns Gson JSON from an API response into Broadcast items for streams, games, channels, followed
 * channels, users and videos, and reads the next page cursor. Each parser builds a new Broadcast
 * per entry from fixed keys and maps JSON null to "", 0, -1 or false. parseStreams, parseGames and
 * parseChannels send each item through addIfAllowed, which applies the FilterPrefs checks while
 * AppState.useFiltering is set; the other parsers add items directly. parseStreams also passes its
 * result to ApiHelper.helper.store when given a context. parseVideos turns duration text into
 * seconds through parseDurationSeconds and buildDurationFormatter.
 */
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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * A final class with only static methods and no fields of its own; the only shared state it reads
 * is AppState.useFiltering and the FilterPrefs lookups.
 */
public final class ItemParser {

    // Adds the item unless one of the filters matches it; filters apply only when the flag is set
    public static void addIfAllowed(ArrayList<Broadcast> broadcasts, Broadcast item) {
        try {
            if (AppState.useFiltering) {
                // With filtering on, a null list or null item is skipped without a change. With
                // filtering off, this check is not made, so a null item goes into the list as it
                // is.
                if ((broadcasts != null) && (item != null)) {
                    // The checks run in this order and the first match drops the item: the name
                    // from getChannelName, then the game name, then the stream type.
                    if (FilterPrefs.isChannelFiltered(item.getChannelName()))
                        return;
                    if (FilterPrefs.isCategoryFiltered(item.getGameName()))
                        return;
                    if (FilterPrefs.isRerunFiltered(item.getStreamType()))
                        return;
                    // Reached only when none of the three filter checks matched.
                    broadcasts.add(item);
                }
            } else
                broadcasts.add(item);
        } catch (Exception e) {
            // A failure in a filter lookup or in add is printed and reported, and the item is left
            // out. The caller's loop goes on to the next entry.
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    /**
     * Parses every entry with parseStream, keeps those with a channel name, filters them through
     * addIfAllowed, then stores the result when a context is given.
     */
    public static ArrayList<Broadcast> parseStreams(Context context, PlayerUtils.BrowseSection browseSection, JsonArray jsonArray) {
        ArrayList<Broadcast> broadcasts = new ArrayList<>();
        // One try covers the whole loop, so an entry that throws ends parsing. Items added before
        // it are kept, stored and returned. This catch only prints the error and does not report
        // it.
        try {
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                Broadcast broadcast = parseStream(jsonObject, browseSection);
                // parseStream maps a null user_name to "", so entries with a null or empty
                // user_name are dropped here before any filter runs.
                if (!broadcast.getChannelName().isEmpty())
                    addIfAllowed(broadcasts, broadcast);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Storing also runs when the list is empty or parsing stopped early. A null context skips
        // storing, but the list is still returned.
        if (context != null)
            ApiHelper.helper.store(context, broadcasts);
        return broadcasts;
    }

    /**
     * Returns "" when there is no cursor key. If "pagination" is absent, getAsJsonObject gives
     * null and the call throws. If the cursor is JSON null, getAsString throws. Both cases are
     * caught and reported, and "" is returned, so callers cannot tell a last page from a failure.
     */
    public static String getNextCursor(JsonObject jsonObject) {
        String nextCursor = "";
        try {
            if (jsonObject.getAsJsonObject("pagination").get("cursor") != null)
                nextCursor = jsonObject.getAsJsonObject("pagination").get("cursor").getAsString();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
        return nextCursor;
    }

    //Internal
    // Picks a formatter matching the units present in a duration such as "1h2m3s"
    private static PeriodFormatter buildDurationFormatter(String raw) {
        // All three formatters are built on every call, and only one is returned.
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

        // The choice is made only from which letters appear anywhere in the text, not from their
        // order. For example, "1h2m3s" gives hms, "2m3s" gives ms and "45s" gives s. "1h3s", "1h"
        // and "5m" match no branch.
        if (raw.contains("h") && raw.contains("m") && raw.contains("s")) {
            return hms;
        } else if (!raw.contains("h") && raw.contains("m") && raw.contains("s")) {
            return ms;
        } else if (!raw.contains("h") && !raw.contains("m") && raw.contains("s")) {
            return s;
        }
        // A null result makes parseDurationSeconds return -1.
        return null;
    }

    /**
     * Has no try, so a missing key or a non-object entry throws to the caller and no list is
     * returned.
     */
    public static List<Broadcast> parseFollowedChannels(JsonArray stream) {
        List<Broadcast> channels = new ArrayList<>();
        for (int i = 0; i < stream.size(); i++) {
            JsonObject jsonObject = stream.get(i).getAsJsonObject();
            // A null entry ends the loop and returns the channels built so far, rather than
            // skipping that entry.
            if (jsonObject == null)
                return channels;
            Broadcast item = new Broadcast();
            item.setSearchMode(PlayerUtils.BrowseSection.FOLLOWED_CHANNELS);
            item.setType(PlayerUtils.StreamSource.CHANNEL);
            item.setGameName("");
            // Follow entries supply only broadcaster fields and followed_at, so the game name,
            // viewer count text and thumbnail get fixed values.
            item.setViewerCountText("0");
            // broadcaster_id is stored as the channel id with -1 as fallback, while
            // parseChannels and parseStream fall back to 0 for the same field.
            item.setChannelId(jsonObject.get("broadcaster_id").isJsonNull() ? -1 : jsonObject.get("broadcaster_id").getAsInt());
            item.setChannelLogin(jsonObject.get("broadcaster_login").isJsonNull() ? "" : jsonObject.get("broadcaster_login").getAsString());
            item.setChannelName(jsonObject.get("broadcaster_name").isJsonNull() ? "" : jsonObject.get("broadcaster_name").getAsString());
            // The follow time is stored through setCreatedAt as the raw text.
            item.setCreatedAt(jsonObject.get("followed_at").isJsonNull() ? "" : jsonObject.get("followed_at").getAsString());
            item.setThumbnailUrl("");
            // Added directly, so the channel, category and rerun filters never apply to followed
            // channels.
            channels.add(item);
        }
        return channels;
    }

    public static ArrayList<Broadcast> parseGames(JsonArray items, PlayerUtils.BrowseSection browseSection) {
        ArrayList<Broadcast> broadcasts = new ArrayList<>();
        // One try covers the loop, so a failing entry ends parsing. Games added so far are
        // returned, and the error is reported.
        try {
            for (int i = 0; i < items.size(); i++) {
                JsonObject jsonObject = items.get(i).getAsJsonObject();
                if (jsonObject == null)
                    continue;
                Broadcast item = new Broadcast();
                item.setSearchMode(browseSection);
                item.setType(PlayerUtils.StreamSource.GAME);
                // The game id goes into the game id with -1 as fallback, and name fills both title
                // and game name.
                item.setGameId(jsonObject.get("id").isJsonNull() ? -1 : jsonObject.get("id").getAsLong());
                item.setTitle(jsonObject.get("name").isJsonNull() ? "" : jsonObject.get("name").getAsString());
                // box_art_url is stored unchanged as the large thumbnail.
                item.setLargeThumbnailUrl(jsonObject.get("box_art_url").isJsonNull() ? "" : jsonObject.get("box_art_url").getAsString());
                item.setGameName(jsonObject.get("name").isJsonNull() ? "" : jsonObject.get("name").getAsString());
                item.setStreamType("");
                item.setProfileImageUrl("");
                item.setLanguageCode("");
                item.setVideoUrl("");
                // The game name was set from name, so the category filter in addIfAllowed can drop
                // a game.
                addIfAllowed(broadcasts, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
        return broadcasts;
    }

    public static ArrayList<Broadcast> parseChannels(JsonArray data, PlayerUtils.BrowseSection browseSection) {
        ArrayList<Broadcast> broadcasts = new ArrayList<>();
        try {
            for (int i = 0; i < data.size(); i++) {
                JsonObject jsonObject = data.get(i).getAsJsonObject();
                if (jsonObject == null)
                    continue;
                Broadcast item = new Broadcast();
                // Only SEARCH_CHANNEL sets the search mode and type. For other sections, both keep
                // whatever a new Broadcast holds.
                if (browseSection == PlayerUtils.BrowseSection.SEARCH_CHANNEL) {
                    item.setSearchMode(browseSection);
                    item.setType(PlayerUtils.StreamSource.CHANNEL);
                }
                // A null id gives channel id 0, which differs from the -1 used by parseChannelInfo
                // and parseUsers.
                item.setChannelId(jsonObject.get("id").isJsonNull() ? 0 : jsonObject.get("id").getAsInt());
                item.setTitle(jsonObject.get("title").isJsonNull() ? "" : jsonObject.get("title").getAsString());
                item.setChannelName(jsonObject.get("display_name").isJsonNull() ? "" : jsonObject.get("display_name").getAsString());
                item.setChannelLogin(jsonObject.get("broadcaster_login").isJsonNull() ? "" : jsonObject.get("broadcaster_login").getAsString());
                // A null is_live counts as not live.
                item.setLive(jsonObject.get("is_live").isJsonNull() ? false : jsonObject.get("is_live").getAsBoolean());
                item.setGameName(jsonObject.get("game_name").isJsonNull() ? "" : jsonObject.get("game_name").getAsString());
                // A null or empty game_id gives -1; otherwise the text is read as a long, for
                // example "509658" gives 509658. Non-numeric text throws, and the outer catch ends
                // the loop.
                item.setGameId((jsonObject.get("game_id").isJsonNull() || jsonObject.get("game_id").getAsString().equals("")) ? -1 : jsonObject.get("game_id").getAsLong());
                // Channels carry no stream type, so it stays empty, as in parseUsers, and
                // the rerun filter in addIfAllowed never drops a channel.
                item.setStreamType("");
                // thumbnail_url fills both the profile image and the thumbnail.
                item.setProfileImageUrl(jsonObject.get("thumbnail_url").isJsonNull() ? "" : jsonObject.get("thumbnail_url").getAsString());
                item.setThumbnailUrl(jsonObject.get("thumbnail_url").isJsonNull() ? "" : jsonObject.get("thumbnail_url").getAsString());
                item.setLanguageCode(jsonObject.get("broadcaster_language").isJsonNull() ? "" : jsonObject.get("broadcaster_language").getAsString());
                item.setVideoUrl("");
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
     * ends the whole loop. The stream type comes from "type", and the viewer count is kept as text.
     */
    public static Broadcast parseStream(JsonObject jsonObject, PlayerUtils.BrowseSection browseSection) {
        Broadcast item = new Broadcast();
        item.setType(PlayerUtils.StreamSource.STREAM);
        item.setSearchMode(browseSection);
        // A null user_id gives channel id 0.
        item.setChannelId(jsonObject.get("user_id").isJsonNull() ? 0 : jsonObject.get("user_id").getAsInt());
        item.setTitle(jsonObject.get("title").isJsonNull() ? "" : jsonObject.get("title").getAsString());
        item.setChannelLogin(jsonObject.get("user_login").isJsonNull() ? "" : jsonObject.get("user_login").getAsString());
        item.setChannelName(jsonObject.get("user_name").isJsonNull() ? "" : jsonObject.get("user_name").getAsString());
        item.setGameName(jsonObject.get("game_name").isJsonNull() ? "" : jsonObject.get("game_name").getAsString());
        // Same game_id rule as parseChannels: null or "" gives -1. Any other text must be numeric,
        // or the exception reaches the caller.
        item.setGameId((jsonObject.get("game_id").isJsonNull() || jsonObject.get("game_id").getAsString().equals("")) ? -1 : jsonObject.get("game_id").getAsLong());
        item.setThumbnailUrl(jsonObject.get("thumbnail_url").isJsonNull() ? "" : jsonObject.get("thumbnail_url").getAsString());
        // The count is kept as text, so a number such as 1234 becomes "1234"; null gives "".
        item.setViewerCountText(jsonObject.get("viewer_count").isJsonNull() ? "" : jsonObject.get("viewer_count").getAsString());
        item.setStreamType(jsonObject.get("type").isJsonNull() ? "" : jsonObject.get("type").getAsString());
        item.setLanguageCode(jsonObject.get("language").isJsonNull() ? "" : jsonObject.get("language").getAsString());
        // started_at is stored as raw text with no date parsing.
        item.setStartedAtText(jsonObject.get("started_at").isJsonNull() ? "" : jsonObject.get("started_at").getAsString());
        return item;
    }

    /**
     * Reads only the first element of "data". It returns null when that array is empty, when the
     * first element is null, or when reading "data" fails.
     */
    public static Broadcast parseChannelInfo(JsonObject info) {
        Broadcast broadcast = null;
        try {
            // A missing "data" key makes get return null, so getAsJsonArray throws. The catch
            // reports it, and null is returned because broadcast is still null.
            JsonArray jsonArray = info.get("data").getAsJsonArray();
            if (jsonArray == null || jsonArray.size() == 0)
                return null;
            JsonObject data = jsonArray.get(0).getAsJsonObject();
            if (data == null)
                return null;
            // If a later field read throws, the catch still returns this partly filled broadcast,
            // not null.
            broadcast = new Broadcast();
            broadcast.setSearchMode(PlayerUtils.BrowseSection.FOLLOWED_CHANNELS);
            broadcast.setType(PlayerUtils.StreamSource.CHANNEL);
            broadcast.setGameName("");
            broadcast.setViewerCountText("0");
            broadcast.setStreamType("");
            broadcast.setChannelId(data.get("id").isJsonNull() ? -1 : data.get("id").getAsInt());
            broadcast.setTitle("");
            broadcast.setChannelLogin(data.get("login").isJsonNull() ? "" : data.get("login").getAsString());
            broadcast.setChannelName(data.get("display_name").isJsonNull() ? "" : data.get("display_name").getAsString());
            broadcast.setThumbnailUrl(data.get("profile_image_url").isJsonNull() ? "" : data.get("profile_image_url").getAsString());
            // Followers is fixed at -1, and the title, language and banner are fixed at "", for
            // every channel built here.
            broadcast.setFollowers(-1);
            broadcast.setLanguageCode("");
            broadcast.setSubtitle(data.get("description").isJsonNull() ? "" : data.get("description").getAsString());
            broadcast.setBannerUrl("");
            // profile_image_url fills both the thumbnail and the profile image URL.
            broadcast.setProfileImageUrl(data.get("profile_image_url").isJsonNull() ? "" : data.get("profile_image_url").getAsString());
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
        return broadcast;
    }

    /**
     * Applies the same field mapping as parseChannelInfo, but to every element of "data" instead
     * of only the first.
     */
    public static List<Broadcast> parseUsers(JsonObject info) {
        List<Broadcast> channels = new ArrayList<>();
        try {
            // A missing "data" key throws here, and the catch returns the still empty list.
            JsonArray jsonArray = info.get("data").getAsJsonArray();
            if (jsonArray == null || jsonArray.size() == 0)
                return channels;
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject user = jsonArray.get(i).getAsJsonObject();
                // A null element ends the loop early and returns the users built so far.
                if (user == null)
                    return channels;
                Broadcast item = new Broadcast();
                item.setSearchMode(PlayerUtils.BrowseSection.FOLLOWED_CHANNELS);
                item.setType(PlayerUtils.StreamSource.CHANNEL);
                item.setGameName("");
                item.setViewerCountText("0");
                item.setStreamType("");
                item.setChannelId(user.get("id").isJsonNull() ? -1 : user.get("id").getAsInt());
                item.setTitle("");
                item.setChannelLogin(user.get("login").isJsonNull() ? "" : user.get("login").getAsString());
                item.setChannelName(user.get("display_name").isJsonNull() ? "" : user.get("display_name").getAsString());
                item.setThumbnailUrl(user.get("profile_image_url").isJsonNull() ? "" : user.get("profile_image_url").getAsString());
                item.setFollowers(-1);
                item.setLanguageCode("");
                item.setSubtitle(user.get("description").isJsonNull() ? "" : user.get("description").getAsString());
                item.setBannerUrl("");
                item.setProfileImageUrl(user.get("profile_image_url").isJsonNull() ? "" : user.get("profile_image_url").getAsString());
                // Added without addIfAllowed, so filters never apply to users.
                channels.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
        return channels;
    }

    /**
     * Gives the total seconds of a duration text, for example "1h2m3s" gives 3600 + 120 + 3 = 3723
     * and "2m3s" gives 123. It returns -1 when no formatter fits or when parsing throws.
     */
    private static int parseDurationSeconds(String raw) {
        try {
            PeriodFormatter formatter = buildDurationFormatter(raw);
            if (formatter == null)
                return -1;
            return Period.parse(raw, formatter).toStandardSeconds().getSeconds();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
        return -1;
    }

    public static ArrayList<Broadcast> parseVideos(JsonArray jsonArray, PlayerUtils.BrowseSection browseSection, String channelLogin) {
        ArrayList<String> types = new ArrayList<>();
        types.add("recorded");
        types.add("recording");
        ArrayList<Broadcast> videos = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            // Each entry has its own try, so a failing video is reported and skipped while later
            // entries are still parsed.
            try {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                Broadcast item = new Broadcast();
                item.setType(PlayerUtils.StreamSource.VOD);
                item.setSearchMode(browseSection);
                item.setGameName("");
                // A null user_id gives 0, as in parseStream.
                item.setChannelId(jsonObject.get("user_id").isJsonNull() ? 0 : jsonObject.get("user_id").getAsInt());
                item.setChannelName(jsonObject.get("user_name").isJsonNull() ? "" : jsonObject.get("user_name").getAsString());
                item.setChannelLogin(jsonObject.get("user_login").isJsonNull() ? "" : jsonObject.get("user_login").getAsString());
                // The channelLogin argument becomes the profile image URL of every video, whatever user the
                // entry itself names.
                item.setProfileImageUrl(channelLogin);
                item.setTitle(jsonObject.get("title").isJsonNull() ? "" : jsonObject.get("title").getAsString());
                // The id text, or "" when null, goes to parseVideoId; how it is stored depends on
                // that method.
                item.parseVideoId(jsonObject.get("id").isJsonNull() ? "" : jsonObject.get("id").getAsString());
                // A null view_count gives a play count of 0.
                item.setPlayCount(jsonObject.get("view_count").isJsonNull() ? 0 : jsonObject.get("view_count").getAsInt());
                item.setVideoUrl(jsonObject.get("url").isJsonNull() ? "" : jsonObject.get("url").getAsString());
                item.setPublishedAt(jsonObject.get("published_at").isJsonNull() ? "" : jsonObject.get("published_at").getAsString());
                // thumbnail_url is passed to setThumbnailUrlPercent rather than setThumbnailUrl.
                item.setThumbnailUrlPercent(jsonObject.get("thumbnail_url").isJsonNull() ? "" : jsonObject.get("thumbnail_url").getAsString());
                String rawDuration = jsonObject.get("duration").isJsonNull() ? "" : jsonObject.get("duration").getAsString();
                // A null or empty duration leaves the duration unset. Text that cannot be parsed
                // sets it to -1.
                if (!rawDuration.isEmpty()) {
                    item.setDurationSeconds(parseDurationSeconds(rawDuration));
                }
                // Videos are added without addIfAllowed, so no filter applies to them.
                videos.add(item);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.reportException(e);
            }
        }
        return videos;
    }
}

/*
 * start moves the whole lookup onto the shared background pool. There masterPlaylistUrl posts one
 * GQL query and builds the master playlist URL on the host picked by the static edgeRegion, Ion
 * downloads that playlist, and parseQualities turns it into entries. The list and URL are then
 * posted back to the main thread, where an empty result may raise a toast before the callback
 * runs. The callback's second argument receives the master playlist URL, or null when no token was
 * obtained. Any exception on the way ends in an empty list.
 */
package tasks;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import app.core.ErrorReporter;
import app.core.PlayerUtils;
import app.stream.Emote;
import app.twitch.GqlRequests;

/**
 * Looks up a stream's or a VOD's playable qualities: its playback access token over GQL, then its
 * master playlist from the playback host that the edge region chooses. Hands back one Emote per
 * quality (name and media playlist URL), "Auto" first with the master playlist itself, and the
 * master playlist URL; on a failure the list is empty.
 */
public class ItemLoadTask {

    public interface Callback {
        void onResult(ArrayList<Emote> items, String game);
    }

    /**
     * Static, so a region set once through setEdgeRegion applies to every later task; NONE, the
     * start value, maps to the default host.
     */
    private static PlayerUtils.EdgeRegion edgeRegion = PlayerUtils.EdgeRegion.NONE;

    private final Context context;
    private final String identifier;
    private final PlayerUtils.ContentType kind;
    private final Callback callback;
    /**
     * Only controls the "not available" toast; the callback is called either way.
     */
    private boolean showMessages = true;

    public ItemLoadTask(Context context, String identifier, PlayerUtils.ContentType kind, Callback callback) {
        this.context = context;
        this.identifier = identifier;
        this.kind = kind;
        this.callback = callback;
    }

    public static void setEdgeRegion(PlayerUtils.EdgeRegion region) {
        edgeRegion = region;
    }

    /** The playback host: the Tokyo edge when that region is chosen, else the default one. */
    static String playbackHost() {
        return edgeRegion == PlayerUtils.EdgeRegion.TOKYO ? "usher-tokyo.ttvnw.net" : "usher.ttvnw.net";
    }

    public void setShowMessages(boolean showMessages) {
        this.showMessages = showMessages;
    }

    public void start() {
        BackgroundTasks.runInBackground(() -> {
            // Starts empty so that every failure below reaches the callback as an empty list,
            // never as null.
            ArrayList<Emote> items = new ArrayList<>();
            String master = null;
            try {
                master = masterPlaylistUrl();
                // A null URL means no token was obtained; nothing is downloaded and the list stays
                // empty.
                if (master != null) {
                    // get() blocks until the download ends, which is why this runs on the
                    // background thread.
                    String playlist = Ion.with(context).load(master).asString().get();
                    items = parseQualities(master, playlist);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.reportException(e);
            }
            // Effectively final copies, so the main-thread lambda can capture the values reached
            // above.
            ArrayList<Emote> result = items;
            String url = master;
            BackgroundTasks.runOnMainThread(() -> {
                // Empty covers a failed token lookup, a thrown exception and a playlist that does
                // not start with #EXTM3U.
                if (result.isEmpty() && showMessages) {
                    Toast.makeText(context, "Stream is not available", Toast.LENGTH_SHORT).show();
                }
                callback.onResult(result, url);
            });
        });
    }

    private String masterPlaylistUrl() {
        boolean vod = kind == PlayerUtils.ContentType.VOD;
        // One query serves both kinds: the isLive and isVod flags decide which @include'd field
        // comes back, and the variable of the other kind is sent as an empty string.
        String query = "{\"operationName\":\"PlaybackAccessToken\",\"query\":\"query PlaybackAccessToken($login: String!, $isLive: Boolean!, $vodID: ID!, $isVod: Boolean!) "
                + "{ streamPlaybackAccessToken(channelName: $login) @include(if: $isLive) { value signature } "
                + "videoPlaybackAccessToken(id: $vodID) @include(if: $isVod) { value signature } }\","
                + "\"variables\":{\"login\":\"" + (vod ? "" : identifier) + "\",\"isLive\":" + !vod
                + ",\"vodID\":\"" + (vod ? identifier : "") + "\",\"isVod\":" + vod + "}}";
        JsonObject response = GqlRequests.postQuery(context, query);
        // No response or no "data" object yields null, and start then reports an empty list.
        if (response == null || !response.has("data")) {
            return null;
        }
        JsonObject data = response.getAsJsonObject("data");
        String field = vod ? "videoPlaybackAccessToken" : "streamPlaybackAccessToken";
        // The field can be present but JSON null; that is treated like a missing token.
        if (!data.has(field) || data.get(field).isJsonNull()) {
            return null;
        }
        JsonObject token = data.getAsJsonObject(field);
        // Live streams are addressed by channel login, VODs by id; for a VOD "123" the path is
        // /vod/123.m3u8.
        String path = vod ? "/vod/" + identifier + ".m3u8" : "/api/channel/hls/" + identifier + ".m3u8";
        // The token's value and signature travel as query parameters, and Uri.Builder encodes
        // them.
        return new Uri.Builder().scheme("https").authority(playbackHost()).path(path)
                .appendQueryParameter("token", token.get("value").getAsString())
                .appendQueryParameter("sig", token.get("signature").getAsString())
                .appendQueryParameter("allow_source", "true")
                .build().toString();
    }

    /**
     * Each #EXT-X-STREAM-INF line is followed by its URL; its quality is named by the #EXT-X-MEDIA
     * line before it (NAME, e.g. "1080p60 (source)"), else by its own VIDEO or RESOLUTION.
     */
    static ArrayList<Emote> parseQualities(String master, String playlist) {
        ArrayList<Emote> qualities = new ArrayList<>();
        // Input that is not an M3U playlist, such as an error page, gives an empty list without
        // even the Auto entry.
        if (playlist == null || !playlist.startsWith("#EXTM3U")) {
            return qualities;
        }
        // Auto has index 0 and plays the master playlist itself rather than one variant.
        qualities.add(new Emote(0, "Auto", master));
        String[] lines = playlist.split("\n");
        String mediaName = null;
        // The loop stops one line early because each STREAM-INF reads the following line as its
        // URL; a STREAM-INF on the very last line is skipped.
        for (int i = 0; i < lines.length - 1; i++) {
            String line = lines[i].trim();
            if (line.startsWith("#EXT-X-MEDIA:")) {
                mediaName = attribute(line, "NAME");
                continue;
            }
            if (!line.startsWith("#EXT-X-STREAM-INF:")) {
                continue;
            }
            // The pending MEDIA name is cleared after use, so it names only the STREAM-INF right
            // after it.
            String name = mediaName != null ? mediaName : attribute(line, "VIDEO");
            mediaName = null;
            if (name == null) {
                name = attribute(line, "RESOLUTION");
            }
            String url = lines[i + 1].trim();
            // The index is the list size before adding, so entries run 0 (Auto), 1, 2 and so on; a
            // variant with no name at index 2 becomes "Quality 2".
            qualities.add(new Emote(qualities.size(), name != null ? name : "Quality " + qualities.size(),
                    resolve(master, url)));
        }
        return qualities;
    }

    private static String attribute(String line, String key) {
        // Quoted values run to the closing quote and bare ones to the next comma or the line end;
        // in "RESOLUTION=1280x720,CODECS=..." the value of RESOLUTION is "1280x720".
        int start = line.indexOf(key + "=");
        if (start < 0) {
            return null;
        }
        start += key.length() + 1;
        if (line.charAt(start) == '"') {
            return line.substring(start + 1, line.indexOf('"', start + 1));
        }
        int end = line.indexOf(',', start);
        return end < 0 ? line.substring(start) : line.substring(start, end);
    }

    /**
     * URLs starting with "http" are kept as they are. A relative URL replaces the last path
     * segment of the master, and the master's query is dropped: master path
     * /api/channel/hls/x.m3u8 with "chunked/index.m3u8" gives /api/channel/hls/chunked/index.m3u8.
     */
    private static String resolve(String master, String url) {
        return url.startsWith("http") ? url : Uri.parse(master).buildUpon().encodedPath(
                Uri.parse(master).getPath().replaceAll("[^/]*$", "") + url).clearQuery().build().toString();
    }
}

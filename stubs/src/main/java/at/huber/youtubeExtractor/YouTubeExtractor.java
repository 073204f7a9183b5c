/*
 * Fetches a watch page with HttpURLConnection and cuts the embedded player response out by
 * matching braces outside strings. It parses that response with Gson and turns its format lists
 * into a SparseArray of YtFile plus a VideoMeta, on a new worker thread for each extract call.
 */
package at.huber.youtubeExtractor;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in (stubs/) for the YouTube extractor library, which no registry serves. extract() loads
 * the video's watch page off the main thread, reads the player response embedded in it and
 * reports every stream that carries a direct URL, keyed by itag, through onExtractionComplete on
 * the main thread. Streams whose URL needs a signature are skipped. On any failure the streams
 * are null.
 */
public abstract class YouTubeExtractor {

    private static final String PLAYER_RESPONSE = "ytInitialPlayerResponse";

    /** The context is not needed: the page is fetched with the platform's own HTTP client. */
    public YouTubeExtractor(Context context) {
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    /**
     * parseDashManifest also reports the separate audio and video (adaptive) streams;
     * includeWebM keeps WebM streams.
     */
    public void extract(String youtubeLink, boolean parseDashManifest, boolean includeWebM) {
        Handler main = new Handler(Looper.getMainLooper());
        // Each call starts its own thread, so one instance can extract again, unlike the library's
        // AsyncTask-based extractor, which can run only once per instance.
        new Thread(() -> {
            SparseArray<YtFile> files = null;
            VideoMeta meta = null;
            try {
                String videoId = videoIdOf(youtubeLink);
                JsonObject player = readPlayerResponse(videoId);
                JsonObject details = player.getAsJsonObject("videoDetails");
                if (details != null) {
                    meta = new VideoMeta(videoId, text(details, "title"), text(details, "author"),
                            details.has("lengthSeconds") ? details.get("lengthSeconds").getAsLong() : 0);
                }
                JsonObject streaming = player.getAsJsonObject("streamingData");
                if (streaming != null) {
                    files = new SparseArray<>();
                    addStreams(files, streaming.getAsJsonArray("formats"), includeWebM);
                    if (parseDashManifest) {
                        addStreams(files, streaming.getAsJsonArray("adaptiveFormats"), includeWebM);
                    }
                }
            } catch (Exception e) {
                files = null;
            }
            SparseArray<YtFile> result = files;
            VideoMeta resultMeta = meta;
            main.post(() -> onExtractionComplete(result, resultMeta));
        }, "YouTubeExtractor").start();
    }

    private static String videoIdOf(String link) {
        Uri uri = Uri.parse(link);
        String id = uri.getQueryParameter("v");
        if (id == null) id = uri.getLastPathSegment();
        if (id == null || id.isEmpty()) throw new IllegalArgumentException("No video id: " + link);
        return id;
    }

    private static JsonObject readPlayerResponse(String videoId) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)
                new URL("https://www.youtube.com/watch?v=" + Uri.encode(videoId)).openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64)");
        connection.setRequestProperty("Accept-Language", "en");
        String page;
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            page = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
        int name = page.indexOf(PLAYER_RESPONSE);
        int start = name < 0 ? -1 : page.indexOf('{', name);
        if (start < 0) throw new IOException("No player response in the watch page");
        return JsonParser.parseString(page.substring(start, endOfObject(page, start))).getAsJsonObject();
    }

    /** Index after the brace that closes the JSON object starting at start. */
    private static int endOfObject(String text, int start) throws IOException {
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i + 1;
            }
        }
        throw new IOException("Unterminated player response");
    }

    private static void addStreams(SparseArray<YtFile> files, JsonArray formats, boolean includeWebM) {
        if (formats == null) return;
        for (JsonElement element : formats) {
            JsonObject format = element.getAsJsonObject();
            if (!format.has("itag") || !format.has("url")) continue;
            if (!includeWebM && text(format, "mimeType").contains("webm")) continue;
            int itag = format.get("itag").getAsInt();
            files.put(itag, new YtFile(itag, format.get("url").getAsString()));
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}

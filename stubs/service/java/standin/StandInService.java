/*
 * Every Helix answer here comes without the Ratelimit-Limit, Ratelimit-Remaining and
 * Ratelimit-Reset headers that Twitch sends, and no request is ever refused for exceeding a rate
 * limit. The images and segments served are generated, not media.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the live-streaming service the app talks to (Twitch and the services around it), for tests and the
 * example run: the Helix API (api.twitch.tv/helix), GQL (gql.twitch.tv/gql: followed games, games page, user info,
 * VOD moments, VOD comments, playback access tokens), playback (usher.ttvnw.net master and media playlists and
 * segments), chat (irc-ws.chat.twitch.tv IRC over WebSocket, eventsub.wss.twitch.tv EventSub WebSocket,
 * recent-messages.robotty.de), emotes and badges (BTTV, FFZ, 7TV, static-cdn.jtvnw.net images), id.twitch.tv's
 * token authorize redirect and the update files (update.json on raw.githubusercontent.com, release files on
 * github.com and updates.example). Every answer is computed from the data file (stubs/service/data.json) and the
 * request. It serves HTTPS on 127.0.0.1:443 with a certificate made at run time (StandInTls); the app keeps its URLs
 * and the run maps the hosts with -Djdk.net.hosts.file=stubs/service/hosts.
 */
public final class StandInService {

    static final String COMMENTS_HASH = "b70a3591ff0f4e0313d126c6a1502d79a1c02baebb288227c582044aa76adf6a";
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());
    private static final Pattern SIZE = Pattern.compile("(\\d+)x(\\d+)");

    final JsonObject data;
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in timer");
        t.setDaemon(true);
        return t;
    });
    private final MockWebServer server = new MockWebServer();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final byte[] secret = new byte[32];
    private final StandInChat chat;

    private final Path dataFile;

    private StandInService(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        this.data = new JsonObject();
        new SecureRandom().nextBytes(secret);
        load();
        chat = new StandInChat(this);
    }

    /** (Re)reads the data file: every answer is computed from it. */
    private void load() throws IOException {
        JsonObject fresh = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        for (String key : new ArrayList<>(data.keySet())) data.remove(key);
        for (String key : fresh.keySet()) data.add(key, fresh.get(key));
        for (JsonElement e : data.getAsJsonArray("streams")) {
            JsonObject s = e.getAsJsonObject();
            if (!s.has("started_at"))
                s.addProperty("started_at", iso(System.currentTimeMillis() - 60_000L * s.get("uptime_minutes").getAsLong()));
        }
    }

    /** Back to the data file's state, with no chat connections and no recorded requests (between tests). */
    public synchronized void reset() throws IOException {
        chat.closeAll();
        load();
        requests.clear();
    }

    /** Loads the data file and serves it on port 443 of the hosts file's address (127.0.0.1) over TLS; the JVM trusts its certificate from then on. */
    public static StandInService start(Path dataFile) throws IOException {
        return start(dataFile, 443);
    }

    public static StandInService start(Path dataFile, int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        SERVER_LOG.setLevel(Level.WARNING);
        StandInService service = new StandInService(dataFile);
        service.server.useHttps(StandInTls.serverSocketFactory(), false);
        service.server.setProtocols(List.of(Protocol.HTTP_1_1));
        service.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return service.dispatch(request);
            }
        });
        // binds where the hosts file (jdk.net.hosts.file) sends the service's names: a loopback address
        service.server.start(InetAddress.getByName("api.twitch.tv"), port);
        return service;
    }

    public void shutdown() throws IOException {
        timer.shutdownNow();
        synchronized (this) {
            chat.closeAll();
        }
        server.shutdown();
    }

    /**
     * Every request so far, as "METHOD https://host/path?query" plus " body" when there is one, and every chat line a
     * client sent, as "IRC nick line" (nick is null before NICK).
     */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    synchronized void record(String line) {
        requests.add(line);
    }

    public synchronized void clearRequests() {
        requests.clear();
    }

    /** Changes the data between checks (the whole data file's object, as loaded). */
    public synchronized void edit(Consumer<JsonObject> change) {
        change.accept(data);
    }

    public synchronized String tokenOf(String login) {
        return s(user(login), "token");
    }

    /** Takes a channel live (from now, with its stream entry's game and title) or offline. */
    public synchronized void setLive(String login, boolean live) {
        JsonObject s = stream(login);
        if (s == null) {
            s = obj("user_login", login, "game_id", "", "title", "", "viewer_count", 1, "language", "en", "type", "live");
            data.getAsJsonArray("streams").add(s);
        }
        if (live && !bool(s, "live")) s.addProperty("started_at", iso(System.currentTimeMillis()));
        s.addProperty("live", live);
    }

    /** Adds a video entry shaped like the data file's "videos" entries. */
    public synchronized void addVideo(JsonObject video) {
        data.getAsJsonArray("videos").add(video);
    }

    /** Adds a release entry shaped like the data file's update.releases entries (the update.json fields). */
    public synchronized void addRelease(JsonObject release) {
        data.getAsJsonObject("update").getAsJsonArray("releases").add(release);
    }

    /** The file served for a release's APK name (github.com release download and updates.example). */
    public synchronized void setApkFile(String name, Path file) {
        data.getAsJsonObject("update").getAsJsonObject("apk_files").addProperty(name, file.toAbsolutePath().toString());
    }

    // Chat, acting as the service and as other chatters.

    /** Sends a chat message from fromLogin to every connection joined to channel; returns the message id. */
    public synchronized String chatSend(String channel, String fromLogin, String text) {
        return chat.post(channel, user(fromLogin), text, null);
    }

    /** The messages sent to channel so far (by connections and by chatSend), as "login: text". */
    public synchronized List<String> chatLog(String channel) {
        return chat.log(channel);
    }

    /** CLEARMSG: a moderator deleted one message. */
    public synchronized void chatDelete(String channel, String messageId) {
        chat.clearMessage(channel, messageId);
    }

    /** CLEARCHAT: bans login in channel (its later messages get the banned NOTICE). */
    public synchronized void chatBan(String channel, String login) {
        chat.ban(channel, login);
    }

    /** ROOMSTATE change, e.g. ("slow", 30) or ("emote-only", 1). */
    public synchronized void chatRoomState(String channel, String key, int value) {
        chat.roomState(channel, key, value);
    }

    /** USERNOTICE sub (months 1) or resub. */
    public synchronized void chatSub(String channel, String login, int months) {
        chat.sub(channel, login, months);
    }

    /** A raid: USERNOTICE raid in the target's chat and EventSub channel.raid to the matching subscriptions. */
    public synchronized void raid(String fromLogin, String toLogin, int viewers) {
        chat.raid(fromLogin, toLogin, viewers);
    }

    // Dispatch

    private synchronized MockResponse dispatch(RecordedRequest r) {
        String host = r.getHeader("Host") == null ? "" : r.getHeader("Host").replaceFirst(":\\d+$", "").toLowerCase();
        String body = r.getBody().readUtf8();
        requests.add(r.getMethod() + " https://" + host + r.getPath() + (body.isEmpty() ? "" : " " + body));
        HttpUrl url = r.getRequestUrl();
        String path = url.encodedPath();
        try {
            switch (host) {
                case "api.twitch.tv":
                    if (path.startsWith("/kraken/")) return error(410, "Gone", "The v5 API has been shut down");
                    return path.startsWith("/helix/") ? helix(r, url, path.substring(6), body) : notFound();
                case "gql.twitch.tv":
                    return path.equals("/gql") && r.getMethod().equals("POST") ? gql(r, body) : notFound();
                case "id.twitch.tv":
                    return path.equals("/oauth2/authorize") ? authorize(url) : notFound();
                case "irc-ws.chat.twitch.tv":
                    return isUpgrade(r) ? chat.irc() : notFound();
                case "eventsub.wss.twitch.tv":
                    return isUpgrade(r) && path.equals("/ws") ? chat.eventSub() : notFound();
                case "recent-messages.robotty.de":
                    return path.startsWith("/api/v2/recent-messages/") ? json(200, chat.recentMessages(
                            path.substring(24).toLowerCase(), intParam(url, "limit", 800))) : notFound();
                case "usher.ttvnw.net":
                case "usher-tokyo.ttvnw.net":
                    return usher(url, path);
                case "api.betterttv.net":
                case "api.frankerfacez.com":
                case "7tv.io":
                    return StandInEmotes.api(this, host, path);
                case "static-cdn.jtvnw.net":
                case "cdn.betterttv.net":
                case "cdn.frankerfacez.com":
                case "cdn.7tv.app":
                    return image(path);
                case "raw.githubusercontent.com":
                case "github.com":
                case "updates.example":
                    return update(host, path);
                default:
                    return notFound();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return error(500, "Internal Server Error", String.valueOf(e));
        }
    }

    // Helix

    private MockResponse helix(RecordedRequest r, HttpUrl url, String path, String body) {
        // Only checks that the Client-ID is one of the data file's client_ids and that the token
        // belongs to some user. Twitch also rejects a token that was issued to a different client
        // ID.
        if (!clientOk(r)) return error(401, "Unauthorized", "Client ID is missing or invalid");
        JsonObject me = userByToken(token(r.getHeader("Authorization"), "Bearer "));
        if (me == null) return error(401, "Unauthorized", "Invalid OAuth token");
        switch (r.getMethod() + " " + path) {
            case "GET /users": {
                List<String> ids = url.queryParameterValues("id"), logins = url.queryParameterValues("login");
                if (ids.contains("") || ids.contains(null) || logins.contains("") || logins.contains(null))
                    return error(400, "Bad Request", "Invalid id or login");
                List<JsonElement> out = new ArrayList<>();
                for (JsonObject u : users())
                    if (ids.isEmpty() && logins.isEmpty() ? u == me : ids.contains(s(u, "id")) || logins.contains(s(u, "login")))
                        out.add(userJson(u));
                return json(200, obj("data", out));
            }
            case "GET /streams": {
                List<String> ids = url.queryParameterValues("user_id"), logins = url.queryParameterValues("user_login"),
                        games = url.queryParameterValues("game_id"), langs = nonEmpty(url.queryParameterValues("language"));
                String type = param(url, "type", "all");
                List<JsonElement> out = new ArrayList<>();
                for (JsonObject s : liveStreams()) {
                    JsonObject u = user(s(s, "user_login"));
                    if ((ids.isEmpty() || ids.contains(s(u, "id"))) && (logins.isEmpty() || logins.contains(s(u, "login")))
                            && (games.isEmpty() || games.contains(s(s, "game_id")))
                            && (langs.isEmpty() || langs.contains(s(s, "language")))
                            && (type.equals("all") || type.equals(s(s, "type"))))
                        out.add(streamJson(s));
                }
                return page(url, out, 20, null);
            }
            case "GET /streams/followed": {
                if (!s(me, "id").equals(param(url, "user_id", "")))
                    return error(401, "Unauthorized", "The ID in user_id must match the user ID found in the request's OAuth token.");
                JsonObject follows = follows(s(me, "login"));
                List<JsonElement> out = new ArrayList<>();
                for (JsonObject s : liveStreams())
                    if (follows.has(s(s, "user_login"))) out.add(streamJson(s));
                return page(url, out, 100, null);
            }
            case "GET /channels/followed": {
                if (!s(me, "id").equals(param(url, "user_id", "")))
                    return error(401, "Unauthorized", "The ID in user_id must match the user ID found in the request's OAuth token.");
                String broadcaster = param(url, "broadcaster_id", null);
                List<Map.Entry<String, JsonElement>> follows = new ArrayList<>(follows(s(me, "login")).entrySet());
                follows.sort(Comparator.comparing((Map.Entry<String, JsonElement> e) -> e.getValue().getAsString()).reversed());
                List<JsonElement> out = new ArrayList<>();
                for (Map.Entry<String, JsonElement> f : follows) {
                    JsonObject b = user(f.getKey());
                    if (broadcaster == null || broadcaster.equals(s(b, "id")))
                        out.add(obj("broadcaster_id", s(b, "id"), "broadcaster_login", s(b, "login"),
                                "broadcaster_name", s(b, "display_name"), "followed_at", f.getValue()));
                }
                return page(url, out, 20, out.size());
            }
            case "GET /videos": {
                List<String> ids = url.queryParameterValues("id");
                String userId = param(url, "user_id", null), gameId = param(url, "game_id", null);
                if ((ids.isEmpty() ? 0 : 1) + (userId == null ? 0 : 1) + (gameId == null ? 0 : 1) != 1)
                    return error(400, "Bad Request", "Exactly one of id, user_id or game_id is required");
                String type = param(url, "type", "all");
                if (!List.of("", "all", "archive", "highlight", "upload").contains(type))
                    return error(400, "Bad Request", "Invalid type");
                List<JsonObject> videos = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray("videos")) {
                    JsonObject v = e.getAsJsonObject();
                    if ((ids.isEmpty() || ids.contains(s(v, "id"))) && (userId == null || userId.equals(s(user(s(v, "user_login")), "id")))
                            && (gameId == null || gameId.equals(s(v, "game_id")))
                            && (type.isEmpty() || type.equals("all") || type.equals(s(v, "type"))))
                        videos.add(v);
                }
                videos.sort(Comparator.comparing((JsonObject v) -> s(v, "created_at")).reversed());
                List<JsonElement> out = new ArrayList<>();
                for (JsonObject v : videos) out.add(videoJson(v));
                return ids.isEmpty() ? page(url, out, 20, null) : json(200, obj("data", out, "pagination", new JsonObject()));
            }
            case "GET /chat/badges": {
                JsonObject b = userById(param(url, "broadcaster_id", ""));
                if (b == null) return error(400, "Bad Request", "Missing or invalid broadcaster_id");
                String scope = s(b, "login");
                List<JsonElement> out = new ArrayList<>();
                JsonObject sets = data.getAsJsonObject("badges").getAsJsonObject(scope);
                if (sets != null) for (Map.Entry<String, JsonElement> set : sets.entrySet()) {
                    List<JsonElement> versions = new ArrayList<>();
                    for (JsonElement v : set.getValue().getAsJsonArray()) {
                        String base = "https://static-cdn.jtvnw.net/badges/v1/" + scope + "-" + set.getKey() + "-" + v.getAsString() + "/";
                        // Each badge's title and description are just its set id, and the image
                        // URLs are built from scope, set and version. Twitch gives readable titles
                        // and its own image URLs.
                        versions.add(obj("id", v.getAsString(), "image_url_1x", base + "1", "image_url_2x", base + "2",
                                "image_url_4x", base + "3", "title", set.getKey(), "description", set.getKey(),
                                "click_action", null, "click_url", null));
                    }
                    out.add(obj("set_id", set.getKey(), "versions", versions));
                }
                return json(200, obj("data", out));
            }
            case "GET /search/categories": {
                String query = param(url, "query", "").toLowerCase();
                if (query.isEmpty()) return error(400, "Bad Request", "Missing required parameter \"query\"");
                List<JsonElement> out = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray("games")) {
                    JsonObject g = e.getAsJsonObject();
                    if (s(g, "name").toLowerCase().contains(query))
                        out.add(obj("id", s(g, "id"), "name", s(g, "name"), "box_art_url", boxArt(s(g, "id"), "52", "72"),
                                "igdb_id", s(g, "igdb_id")));
                }
                return page(url, out, 20, null);
            }
            case "GET /search/channels": {
                String query = param(url, "query", "").toLowerCase();
                if (query.isEmpty()) return error(400, "Bad Request", "Missing required parameter \"query\"");
                boolean liveOnly = "true".equals(param(url, "live_only", "false"));
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject u : users()) {
                    JsonObject s = stream(s(u, "login"));
                    boolean live = s != null && bool(s, "live");
                    if ((s(u, "login").contains(query) || s(u, "display_name").toLowerCase().contains(query)) && (live || !liveOnly))
                        found.add(u);
                }
                found.sort(Comparator.comparingLong((JsonObject u) -> -viewers(s(u, "login"))).thenComparing(u -> s(u, "login")));
                List<JsonElement> out = new ArrayList<>();
                for (JsonObject u : found) {
                    JsonObject s = stream(s(u, "login"));
                    boolean live = s != null && bool(s, "live");
                    String gameId = s == null ? "" : s(s, "game_id");
                    out.add(obj("broadcaster_language", s == null ? "" : s(s, "language"), "broadcaster_login", s(u, "login"),
                            "display_name", s(u, "display_name"), "game_id", gameId, "game_name", gameName(gameId),
                            "id", s(u, "id"), "is_live", live, "tag_ids", new JsonArray(), "tags", new JsonArray(),
                            "thumbnail_url", profileImage(u), "title", s == null ? "" : s(s, "title"),
                            "started_at", live ? s(s, "started_at") : ""));
                }
                return page(url, out, 20, null);
            }
            case "POST /eventsub/subscriptions":
                return chat.subscribe(me, body);
            case "GET /eventsub/subscriptions":
                return json(200, chat.subscriptions(me));
            case "DELETE /eventsub/subscriptions":
                return chat.unsubscribe(me, param(url, "id", ""));
            default:
                return notFound();
        }
    }

    /** One page of a list: first (1..100) items after the cursor; the cursor of the next page when there is one. */
    private MockResponse page(HttpUrl url, List<JsonElement> all, int first, Integer total) {
        first = intParam(url, "first", first);
        if (first < 1 || first > 100) return error(400, "Bad Request", "The parameter \"first\" must be between 1 and 100");
        int from = 0;
        String after = param(url, "after", "");
        if (!after.isEmpty()) {
            try {
                JsonObject c = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(after), StandardCharsets.UTF_8)).getAsJsonObject();
                from = c.getAsJsonObject("a").get("Offset").getAsInt();
            } catch (RuntimeException e) {
                return error(400, "Bad Request", "Invalid cursor");
            }
        }
        JsonObject pagination = new JsonObject();
        if (from + first < all.size()) pagination.addProperty("cursor", cursor(from + first));
        JsonObject out = obj("data", all.subList(Math.min(from, all.size()), Math.min(from + first, all.size())));
        if (total != null) out.addProperty("total", total);
        out.add("pagination", pagination);
        return json(200, out);
    }

    static String cursor(int offset) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"a\":{\"Offset\":" + offset + "}}").getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject userJson(JsonObject u) {
        return obj("id", s(u, "id"), "login", s(u, "login"), "display_name", s(u, "display_name"), "type", "",
                "broadcaster_type", s(u, "broadcaster_type"), "description", s(u, "description"),
                "profile_image_url", profileImage(u), "offline_image_url", offlineImage(u), "view_count", 0,
                "created_at", s(u, "created_at"));
    }

    private JsonObject streamJson(JsonObject s) {
        JsonObject u = user(s(s, "user_login"));
        // The stream id is built from the user id and the start time in epoch seconds, and
        // is_mature is always false, whereas Twitch assigns its own stream ids and reports the
        // channel's mature setting.
        return obj("id", s(u, "id") + Instant.parse(s(s, "started_at")).getEpochSecond(), "user_id", s(u, "id"),
                "user_login", s(u, "login"), "user_name", s(u, "display_name"), "game_id", s(s, "game_id"),
                "game_name", gameName(s(s, "game_id")), "type", s(s, "type"), "title", s(s, "title"),
                "tags", new JsonArray(), "viewer_count", s.get("viewer_count").getAsInt(), "started_at", s(s, "started_at"),
                "language", s(s, "language"),
                "thumbnail_url", "https://static-cdn.jtvnw.net/previews-ttv/live_user_" + s(u, "login") + "-{width}x{height}.jpg",
                "tag_ids", new JsonArray(), "is_mature", false);
    }

    private JsonObject videoJson(JsonObject v) {
        JsonObject u = user(s(v, "user_login"));
        boolean archive = "archive".equals(s(v, "type"));
        // The description is always empty here, where Twitch returns the video's own description.
        return obj("id", s(v, "id"), "stream_id", archive ? s(u, "id") + Instant.parse(s(v, "created_at")).getEpochSecond() : null,
                "user_id", s(u, "id"), "user_login", s(u, "login"), "user_name", s(u, "display_name"),
                "title", s(v, "title"), "description", "", "created_at", s(v, "created_at"), "published_at", s(v, "created_at"),
                "url", "https://www.twitch.tv/videos/" + s(v, "id"),
                "thumbnail_url", bool(v, "recording") ? "" : "https://static-cdn.jtvnw.net/cf_vods/" + s(u, "login") + "/" + s(v, "id") + "/thumb/thumb0-%{width}x%{height}.jpg",
                "viewable", "public", "view_count", v.get("view_count").getAsInt(), "language", s(v, "language"),
                "type", s(v, "type"), "duration", s(v, "duration"), "muted_segments", null);
    }

    // GQL

    private MockResponse gql(RecordedRequest r, String body) {
        if (!clientOk(r))
            return json(400, obj("error", "Bad Request", "status", 400, "message", "The \"Client-ID\" header is missing from the request."));
        JsonObject me = null;
        if (r.getHeader("Authorization") != null) {
            me = userByToken(token(r.getHeader("Authorization"), "OAuth "));
            if (me == null) return error(401, "Unauthorized", "The \"Authorization\" token is invalid.");
        }
        JsonElement request;
        try {
            request = JsonParser.parseString(body);
        } catch (RuntimeException e) {
            return error(400, "Bad Request", "Invalid JSON body");
        }
        if (!request.isJsonArray()) return json(200, StandInGql.answer(this, request.getAsJsonObject(), me));
        JsonArray out = new JsonArray();
        for (JsonElement one : request.getAsJsonArray()) out.add(StandInGql.answer(this, one.getAsJsonObject(), me));
        return json(200, out);
    }

    /** The playback access token value and its signature (HMAC-SHA1 of the value with this run's secret). */
    JsonObject playbackToken(JsonObject value) {
        String v = value.toString();
        return obj("value", v, "signature", sign(v), "__typename", "PlaybackAccessToken");
    }

    private String sign(String value) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(value.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Playback: usher master playlists (signed token), media playlists and segments

    private MockResponse usher(HttpUrl url, String path) {
        Matcher live = Pattern.compile("/api/channel/hls/([a-z0-9_]+)\\.m3u8").matcher(path);
        Matcher vod = Pattern.compile("/vod/(\\d+)\\.m3u8").matcher(path);
        Matcher media = Pattern.compile("/hls/(live|vod)/([a-z0-9_]+)/([a-z0-9_]+)\\.m3u8").matcher(path);
        Matcher segment = Pattern.compile("/hls/(live|vod)/([a-z0-9_]+)/([a-z0-9_]+)/(\\d+)\\.ts").matcher(path);
        if (live.matches() || vod.matches()) {
            String token = param(url, "token", param(url, "nauth", "")), sig = param(url, "sig", param(url, "nauthsig", ""));
            JsonObject value;
            try {
                value = JsonParser.parseString(token).getAsJsonObject();
            } catch (RuntimeException e) {
                value = null;
            }
            String name = live.matches() ? live.group(1) : vod.group(1);
            if (value == null || !sign(token).equals(sig) || value.get("expires").getAsLong() < System.currentTimeMillis() / 1000
                    || !name.equals(s(value, live.matches() ? "channel" : "vod_id")))
                return usherError(403, url, "Unauthorized", "unauthorized_entitlements");
            if (live.matches() ? !isLive(name) : video(name) == null)
                return usherError(404, url, "twirp error not_found: transcode does not exist", "transcode_does_not_exist");
            return text(200, "application/vnd.apple.mpegurl", master(live.matches() ? "live" : "vod", name));
        }
        if (media.matches()) {
            String kind = media.group(1), name = media.group(2);
            if (kind.equals("live") ? !isLive(name) : video(name) == null) return notFound();
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
            String base = "https://usher.ttvnw.net/hls/" + kind + "/" + name + "/" + media.group(3) + "/";
            if (kind.equals("live")) {
                long seq = (System.currentTimeMillis() - Instant.parse(s(stream(name), "started_at")).toEpochMilli()) / 2000;
                m3u8.append("#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:").append(Math.max(0, seq - 2)).append('\n');
                for (long i = Math.max(0, seq - 2); i <= seq; i++) m3u8.append("#EXTINF:2.000,live\n").append(base).append(i).append(".ts\n");
            } else {
                long seconds = durationSeconds(s(video(name), "duration"));
                m3u8.append("#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA-SEQUENCE:0\n");
                for (long i = 0; i * 10 < seconds; i++)
                    m3u8.append(String.format("#EXTINF:%.3f,\n", (double) Math.min(10, seconds - i * 10))).append(base).append(i).append(".ts\n");
                m3u8.append("#EXT-X-ENDLIST\n");
            }
            return text(200, "application/vnd.apple.mpegurl", m3u8.toString());
        }
        if (segment.matches()) {
            // MPEG-TS null packets: a well-formed, small segment (decoding video is not the stand-in's part)
            byte[] ts = new byte[188 * 8];
            for (int p = 0; p < ts.length; p += 188) {
                java.util.Arrays.fill(ts, p, p + 188, (byte) 0xFF);
                ts[p] = 0x47; ts[p + 1] = 0x1F; ts[p + 2] = (byte) 0xFF; ts[p + 3] = 0x10;
            }
            return new MockResponse().setHeader("Content-Type", "video/mp2t").setBody(new Buffer().write(ts));
        }
        return notFound();
    }

    private String master(String kind, String name) {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-TWITCH-INFO:NODE=\"stand-in\",SERVER-TIME=\"")
                .append(System.currentTimeMillis() / 1000).append(".00\",USER-IP=\"127.0.0.1\"\n");
        boolean first = true;
        for (JsonElement e : data.getAsJsonArray("qualities")) {
            JsonObject q = e.getAsJsonObject();
            String group = s(q, "group");
            boolean audio = group.equals("audio_only");
            m3u8.append("#EXT-X-MEDIA:TYPE=VIDEO,GROUP-ID=\"").append(group).append("\",NAME=\"").append(s(q, "name"))
                    .append(first ? " (source)" : "").append("\",AUTOSELECT=").append(audio ? "NO" : "YES")
                    .append(",DEFAULT=").append(audio ? "NO" : "YES").append('\n')
                    .append("#EXT-X-STREAM-INF:BANDWIDTH=").append(q.get("bandwidth").getAsInt());
            if (!audio) m3u8.append(",RESOLUTION=").append(q.get("width").getAsInt()).append('x').append(q.get("height").getAsInt());
            m3u8.append(audio ? ",CODECS=\"mp4a.40.2\"" : ",CODECS=\"avc1.64002A,mp4a.40.2\"").append(",VIDEO=\"").append(group).append('"');
            if (!audio) m3u8.append(",FRAME-RATE=").append(q.get("fps").getAsInt()).append(".000");
            m3u8.append("\nhttps://usher.ttvnw.net/hls/").append(kind).append('/').append(name).append('/').append(group).append(".m3u8\n");
            first = false;
        }
        return m3u8.toString();
    }

    private MockResponse usherError(int code, HttpUrl url, String error, String errorCode) {
        JsonArray out = new JsonArray();
        out.add(obj("url", url.newBuilder().host("usher.ttvnw.net").build().toString(), "error", error, "error_code", errorCode, "type", "error"));
        return json(code, out);
    }

    // Images: a solid PNG (GIF for animated emotes) of the size the URL names, coloured by the URL

    private MockResponse image(String path) {
        byte[] bytes = images.computeIfAbsent(path, p -> {
            Matcher m = SIZE.matcher(p);
            int w = 56, h = 56;
            if (m.find()) {
                w = Math.max(1, Math.min(1920, Integer.parseInt(m.group(1))));
                h = Math.max(1, Math.min(1080, Integer.parseInt(m.group(2))));
            }
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(Color.getHSBColor((p.hashCode() & 0xFFFF) / 65535f, 0.6f, 0.8f));
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, StandInEmotes.isAnimated(data.get("emotes"), p) ? "gif" : "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
        boolean gif = bytes[0] == 'G';
        return new MockResponse().setHeader("Content-Type", gif ? "image/gif" : "image/png").setBody(new Buffer().write(bytes));
    }

    // id.twitch.tv: the implicit-grant authorize step, signed in as the data's web_login user

    private MockResponse authorize(HttpUrl url) {
        // Twitch shows a sign-in and consent page before redirecting, but here the 302 comes at
        // once for the web_login user, and the scope returned is whatever the request asked for.
        if (!strings(data.getAsJsonArray("client_ids")).contains(param(url, "client_id", "")))
            return text(400, "text/plain", "invalid client");
        String redirect = param(url, "redirect_uri", "");
        if (!"token".equals(param(url, "response_type", "")) || redirect.isEmpty())
            return text(400, "text/plain", "unsupported response_type or missing redirect_uri");
        JsonObject u = user(s(data, "web_login"));
        String location = u == null || s(u, "token") == null
                ? redirect + "?error=access_denied&error_description=The+user+denied+you+access"
                : redirect + "#access_token=" + s(u, "token") + "&scope=" + param(url, "scope", "").replace(" ", "+") + "&token_type=bearer";
        return new MockResponse().setResponseCode(302).setHeader("Location", location);
    }

    // Update: update.json from the releases, release files from apk_files, changelog pages from the releases

    private MockResponse update(String host, String path) {
        JsonObject update = data.getAsJsonObject("update");
        String repo = "/" + s(update, "repo");
        if (host.equals("raw.githubusercontent.com"))
            return path.equals(repo + "/master/update.json") ? text(200, "text/plain; charset=utf-8", update.get("releases").toString()) : notFound();
        String file;
        if (host.equals("github.com")) {
            Matcher m = Pattern.compile(Pattern.quote(repo) + "/releases/download/([^/]+)/([^/]+)").matcher(path);
            if (!m.matches()) return notFound();
            JsonObject release = null;
            for (JsonElement e : update.getAsJsonArray("releases")) {
                JsonObject rel = e.getAsJsonObject();
                int type = rel.get("ReleaseType").getAsInt();
                if (type == 0 ? m.group(1).equals(s(rel, "VersionName")) : type == 1 && m.group(1).equals("beta")) release = rel;
            }
            if (release == null) return text(404, "text/plain", "Not Found");
            if (m.group(2).equals("changelog.html")) {
                if (!bool(release, "hasChangeLog")) return text(404, "text/plain", "Not Found");
                StringBuilder html = new StringBuilder("<html><body><h2>").append(s(release, "VersionName")).append("</h2><ul>");
                if (release.has("changes")) for (String c : strings(release.getAsJsonArray("changes"))) html.append("<li>").append(c).append("</li>");
                return text(200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString());
            }
            if (!m.group(2).equals(s(release, "APK"))) return text(404, "text/plain", "Not Found");
            file = m.group(2);
        } else {
            file = path.substring(1);
        }
        String local = s(update.getAsJsonObject("apk_files"), file);
        if (local == null || !Files.isRegularFile(Path.of(local))) return text(404, "text/plain", "Not Found");
        try {
            return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(new Buffer().write(Files.readAllBytes(Path.of(local))));
        } catch (IOException e) {
            return text(500, "text/plain", e.toString());
        }
    }

    // Data lookups (callers hold the lock)

    List<JsonObject> users() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("users")) out.add(e.getAsJsonObject());
        return out;
    }

    JsonObject user(String login) {
        for (JsonObject u : users()) if (s(u, "login").equals(login)) return u;
        return null;
    }

    JsonObject userById(String id) {
        for (JsonObject u : users()) if (s(u, "id").equals(id)) return u;
        return null;
    }

    JsonObject userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (JsonObject u : users()) if (token.equals(s(u, "token"))) return u;
        return null;
    }

    JsonObject stream(String login) {
        for (JsonElement e : data.getAsJsonArray("streams"))
            if (s(e.getAsJsonObject(), "user_login").equals(login)) return e.getAsJsonObject();
        return null;
    }

    boolean isLive(String login) {
        JsonObject s = stream(login);
        return s != null && bool(s, "live");
    }

    List<JsonObject> liveStreams() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("streams"))
            if (bool(e.getAsJsonObject(), "live")) out.add(e.getAsJsonObject());
        out.sort(Comparator.comparingLong((JsonObject s) -> -s.get("viewer_count").getAsLong()));
        return out;
    }

    long viewers(String login) {
        JsonObject s = stream(login);
        return s != null && bool(s, "live") ? s.get("viewer_count").getAsLong() : -1;
    }

    JsonObject follows(String login) {
        JsonObject f = data.getAsJsonObject("follows").getAsJsonObject(login);
        return f == null ? new JsonObject() : f;
    }

    JsonObject game(String id) {
        for (JsonElement e : data.getAsJsonArray("games"))
            if (s(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    String gameName(String id) {
        JsonObject g = game(id);
        return g == null ? "" : s(g, "name");
    }

    JsonObject video(String id) {
        for (JsonElement e : data.getAsJsonArray("videos"))
            if (s(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    static String boxArt(String gameId, String width, String height) {
        return "https://static-cdn.jtvnw.net/ttv-boxart/" + gameId + "-" + width + "x" + height + ".jpg";
    }

    static String profileImage(JsonObject u) {
        return "https://static-cdn.jtvnw.net/jtv_user_pictures/" + s(u, "login") + "-profile_image-300x300.png";
    }

    static String offlineImage(JsonObject u) {
        return "https://static-cdn.jtvnw.net/jtv_user_pictures/" + s(u, "login") + "-channel_offline_image-1920x1080.png";
    }

    static long durationSeconds(String duration) {
        Matcher m = Pattern.compile("(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+)s)?").matcher(duration);
        if (!m.matches()) return 0;
        long s = 0;
        for (int i = 1; i <= 3; i++) s = s * 60 + (m.group(i) == null ? 0 : Long.parseLong(m.group(i)));
        return s;
    }

    private boolean clientOk(RecordedRequest r) {
        return strings(data.getAsJsonArray("client_ids")).contains(r.getHeader("Client-ID"));
    }

    private static String token(String header, String scheme) {
        return header != null && header.regionMatches(true, 0, scheme, 0, scheme.length()) ? header.substring(scheme.length()).trim() : null;
    }

    private static boolean isUpgrade(RecordedRequest r) {
        return "websocket".equalsIgnoreCase(r.getHeader("Upgrade"));
    }

    // JSON and response helpers

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.add((String) keysAndValues[i], el(keysAndValues[i + 1]));
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        JsonArray a = new JsonArray();
        for (Object item : (Collection<?>) v) a.add(el(item));
        return a;
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    static String iso(long millis) {
        return Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String param(HttpUrl url, String name, String fallback) {
        String v = url.queryParameter(name);
        return v == null ? fallback : v;
    }

    private static int intParam(HttpUrl url, String name, int fallback) {
        try {
            return Integer.parseInt(param(url, name, String.valueOf(fallback)));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static List<String> nonEmpty(List<String> values) {
        List<String> out = new ArrayList<>();
        for (String v : values) if (v != null && !v.isEmpty()) out.add(v);
        return out;
    }

    static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    static MockResponse error(int code, String error, String message) {
        return json(code, obj("error", error, "status", code, "message", message));
    }

    static MockResponse text(int code, String type, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", type).setBody(body);
    }

    private static MockResponse notFound() {
        return error(404, "Not Found", "Not Found");
    }
}

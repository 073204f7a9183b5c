/*
 * Matches GQL requests by operation name, persisted-query hash or regex patterns over the query
 * text, and builds fixed answer shapes from the data file. Twitch's GQL instead runs the query
 * against its schema. Here, any text that fits none of the patterns gets an error, and the fields
 * in each answer do not depend on what the query selects.
 */
package standin;

import static standin.StandInService.boxArt;
import static standin.StandInService.obj;
import static standin.StandInService.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in's GQL operations (gql.twitch.tv/gql), told apart the way the app's requests differ: the persisted
 * VideoCommentsByOffsetOrCursor query (by its hash), PlaybackAccessToken (by operation name or the token fields in the
 * query text, variables login/isLive/vodID/isVod or inline arguments) and the query texts for followed games, the
 * games page, user info and VOD moments. Answers use the field names the app's parsers read.
 */
final class StandInGql {

    private StandInGql() {}

    static JsonObject answer(StandInService svc, JsonObject q, JsonObject me) {
        String op = s(q, "operationName");
        String query = s(q, "query") == null ? "" : s(q, "query");
        JsonObject vars = q.has("variables") && q.get("variables").isJsonObject() ? q.getAsJsonObject("variables") : new JsonObject();
        if ("VideoCommentsByOffsetOrCursor".equals(op)) {
            JsonObject pq = q.has("extensions") ? q.getAsJsonObject("extensions").getAsJsonObject("persistedQuery") : null;
            if (query.isEmpty() && (pq == null || !StandInService.COMMENTS_HASH.equals(s(pq, "sha256Hash"))))
                return error("PersistedQueryNotFound");
            return comments(svc, vars);
        }
        if ((op != null && op.startsWith("PlaybackAccessToken")) || query.contains("PlaybackAccessToken("))
            return playbackAccessToken(svc, vars, query, me);
        Matcher m;
        if ((m = find("user\\(login:\\s*\"([^\"]*)\"\\)\\s*\\{\\s*followedGames", query)) != null) {
            JsonObject u = svc.user(m.group(1));
            if (u == null) return data(obj("user", null));
            List<JsonElement> nodes = new ArrayList<>();
            JsonArray followed = svc.data.getAsJsonObject("followed_games").getAsJsonArray(s(u, "login"));
            if (followed != null) for (JsonElement id : followed) {
                JsonObject g = svc.game(id.getAsString());
                if (g != null) nodes.add(obj("id", s(g, "id"), "displayName", s(g, "name"),
                        "boxArtURL", boxArt(s(g, "id"), "{width}", "{height}"), "viewersCount", gameViewers(svc, s(g, "id"))));
            }
            return data(obj("user", obj("followedGames", obj("nodes", nodes))));
        }
        if ((m = find("games\\(first:\\s*(\\d+)(?:,\\s*after:\\s*\"([^\"]*)\")?", query)) != null) {
            int first = Integer.parseInt(m.group(1)), from = 0;
            if (m.group(2) != null && !m.group(2).isEmpty()) {
                try {
                    from = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(m.group(2)), StandardCharsets.UTF_8))
                            .getAsJsonObject().getAsJsonObject("a").get("Offset").getAsInt();
                } catch (RuntimeException e) {
                    return error("invalid cursor");
                }
            }
            Matcher size = Pattern.compile("boxArtURL\\(width:\\s*(\\d+),\\s*height:\\s*(\\d+)\\)").matcher(query);
            boolean sized = size.find();
            List<JsonObject> games = new ArrayList<>();
            for (JsonElement e : svc.data.getAsJsonArray("games")) games.add(e.getAsJsonObject());
            games.sort(Comparator.comparingLong((JsonObject g) -> -gameViewers(svc, s(g, "id"))).thenComparing(g -> s(g, "name")));
            List<JsonElement> edges = new ArrayList<>();
            for (int i = from; i < Math.min(games.size(), from + first); i++) {
                JsonObject g = games.get(i);
                edges.add(obj("node", obj("id", s(g, "id"), "displayName", s(g, "name"), "viewersCount", gameViewers(svc, s(g, "id")),
                        "boxArtURL", boxArt(s(g, "id"), sized ? size.group(1) : "{width}", sized ? size.group(2) : "{height}")),
                        "cursor", StandInService.cursor(i + 1)));
            }
            return data(obj("games", obj("edges", edges, "pageInfo", obj("hasNextPage", from + first < games.size()))));
        }
        if ((m = find("user\\(id:\\s*\"?(\\d+)\"?\\)", query)) != null) {
            JsonObject u = svc.userById(m.group(1));
            if (u == null) return data(obj("user", null));
            int followers = 0;
            for (Map.Entry<String, JsonElement> f : svc.data.getAsJsonObject("follows").entrySet())
                if (f.getValue().getAsJsonObject().has(s(u, "login"))) followers++;
            return data(obj("user", obj("id", s(u, "id"), "login", s(u, "login"), "displayName", s(u, "display_name"),
                    "description", s(u, "description"), "profileImageURL", StandInService.profileImage(u),
                    "bannerImageURL", StandInService.offlineImage(u), "followers", obj("totalCount", followers))));
        }
        if (query.contains("moments(") && (m = find("video\\(id:\\s*\"(\\d+)\"\\)", query)) != null) {
            JsonObject v = svc.video(m.group(1));
            if (v == null) return data(obj("video", null));
            List<JsonElement> edges = new ArrayList<>();
            JsonArray chapters = svc.data.getAsJsonObject("chapters").getAsJsonArray(s(v, "id"));
            if (chapters != null) for (JsonElement e : chapters) {
                JsonObject c = e.getAsJsonObject();
                JsonObject g = svc.game(s(c, "game_id"));
                String description = s(c, "description") != null ? s(c, "description") : g == null ? "" : s(g, "name");
                edges.add(obj("node", obj("id", s(v, "id") + "-" + c.get("position_ms").getAsLong(), "description", description,
                        "type", "GAME_CHANGE", "positionMilliseconds", c.get("position_ms").getAsLong(),
                        "durationMilliseconds", c.get("duration_ms").getAsLong(),
                        "details", obj("game", g == null ? null : obj("id", s(g, "id"), "displayName", s(g, "name"),
                                "boxArtURL", boxArt(s(g, "id"), "245", "342"))))));
            }
            return data(obj("video", obj("id", s(v, "id"), "moments", obj("edges", edges))));
        }
        return error("Unknown operation: the stand-in answers followedGames, games, user(id), video(id) moments, "
                + "PlaybackAccessToken and VideoCommentsByOffsetOrCursor");
    }

    /** Comments from contentOffsetSeconds (or after a cursor), 20 per page; each edge's cursor resumes after it. */
    private static JsonObject comments(StandInService svc, JsonObject vars) {
        JsonObject v = svc.video(s(vars, "videoID"));
        if (v == null) return data(obj("video", null));
        List<JsonObject> all = new ArrayList<>();
        JsonArray list = svc.data.getAsJsonObject("comments").getAsJsonArray(s(v, "id"));
        if (list != null) for (JsonElement e : list) all.add(e.getAsJsonObject());
        all.sort(Comparator.comparingInt(c -> c.get("offset").getAsInt()));
        int from = 0;
        if (vars.has("cursor") && !vars.get("cursor").isJsonNull()) {
            try {
                from = Integer.parseInt(new String(Base64.getUrlDecoder().decode(s(vars, "cursor")), StandardCharsets.UTF_8).split(":")[1]);
            } catch (RuntimeException e) {
                return error("invalid cursor");
            }
        } else if (vars.has("contentOffsetSeconds")) {
            int offset = vars.get("contentOffsetSeconds").getAsInt();
            while (from < all.size() && all.get(from).get("offset").getAsInt() < offset) from++;
        }
        List<JsonElement> edges = new ArrayList<>();
        String owner = s(v, "user_login");
        for (int i = from; i < Math.min(all.size(), from + 20); i++) {
            JsonObject c = all.get(i);
            JsonObject u = svc.user(s(c, "from"));
            String text = s(c, "text");
            List<JsonElement> fragments = new ArrayList<>();
            Map<String, String> codes = StandInChat.twitchEmoteCodes(svc, owner, u);
            int pos = 0;
            StringBuilder plain = new StringBuilder();
            String[] words = text.split(" ", -1);
            for (int w = 0; w < words.length; w++) {
                String word = words[w], gap = w < words.length - 1 ? " " : "";
                int len = word.codePointCount(0, word.length());
                String id = codes.get(word);
                if (id != null) {
                    if (plain.length() > 0) fragments.add(obj("text", plain.toString(), "emote", null));
                    plain.setLength(0);
                    fragments.add(obj("text", word, "emote", obj("id", id + ";" + pos + ";" + (pos + len - 1), "emoteID", id, "from", pos)));
                    plain.append(gap);
                } else {
                    plain.append(word).append(gap);
                }
                pos += len + 1;
            }
            if (plain.length() > 0) fragments.add(obj("text", plain.toString(), "emote", null));
            List<JsonElement> badges = new ArrayList<>();
            Map<String, String> userBadges = u == null ? new LinkedHashMap<>() : StandInChat.badges(svc, owner, u);
            for (Map.Entry<String, String> b : userBadges.entrySet())
                badges.add(obj("id", Base64.getEncoder().encodeToString((b.getKey() + ";" + b.getValue() + ";").getBytes(StandardCharsets.UTF_8)),
                        "setID", b.getKey(), "version", b.getValue()));
            JsonObject node = obj("id", s(v, "id") + "-comment-" + i,
                    "commenter", u == null ? null : obj("id", s(u, "id"), "login", s(u, "login"), "displayName", s(u, "display_name")),
                    "contentOffsetSeconds", c.get("offset").getAsInt(),
                    "createdAt", StandInService.iso(java.time.Instant.parse(s(v, "created_at")).toEpochMilli() + 1000L * c.get("offset").getAsInt()),
                    "message", obj("fragments", fragments, "userBadges", badges,
                            "userColor", u == null || s(u, "color").isEmpty() ? null : s(u, "color")));
            edges.add(obj("cursor", Base64.getUrlEncoder().withoutPadding().encodeToString((s(v, "id") + ":" + (i + 1)).getBytes(StandardCharsets.UTF_8)),
                    "node", node));
        }
        JsonObject pageInfo = obj("hasNextPage", from + 20 < all.size(), "hasPreviousPage", from > 0);
        return data(obj("video", obj("id", s(v, "id"), "creator", obj("id", s(svc.user(owner), "id")),
                "comments", obj("edges", edges, "pageInfo", pageInfo))));
    }

    /** A signed token for a live channel (login) or a VOD (vodID): the value usher checks. */
    private static JsonObject playbackAccessToken(StandInService svc, JsonObject vars, String query, JsonObject me) {
        String login = s(vars, "login") != null ? s(vars, "login") : s(vars, "channelName");
        String vodId = s(vars, "vodID") != null ? s(vars, "vodID") : s(vars, "id");
        Matcher m;
        if (login == null && (m = find("streamPlaybackAccessToken\\(\\s*channelName:\\s*\"([^\"]+)\"", query)) != null) login = m.group(1);
        if (vodId == null && (m = find("videoPlaybackAccessToken\\(\\s*id:\\s*\"(\\d+)\"", query)) != null) vodId = m.group(1);
        boolean live = vars.has("isLive") ? vars.get("isLive").getAsBoolean() : login != null && !login.isEmpty();
        boolean vod = vars.has("isVod") ? vars.get("isVod").getAsBoolean() : vodId != null && !vodId.isEmpty();
        long expires = System.currentTimeMillis() / 1000 + 20 * 60;
        JsonObject out = new JsonObject();
        JsonObject auth = obj("forbidden", false, "reason", "");
        if (live) {
            JsonObject u = login == null ? null : svc.user(login.toLowerCase());
            out.add("streamPlaybackAccessToken", u == null ? null : svc.playbackToken(obj("authorization", auth,
                    "channel", s(u, "login"), "channel_id", Long.parseLong(s(u, "id")), "expires", expires,
                    "https_required", true, "user_id", me == null ? null : Long.parseLong(s(me, "id")),
                    "user_ip", "127.0.0.1", "version", 2)));
        }
        if (vod) {
            JsonObject v = vodId == null ? null : svc.video(vodId);
            out.add("videoPlaybackAccessToken", v == null ? null : svc.playbackToken(obj("authorization", auth,
                    "vod_id", s(v, "id"), "expires", expires, "https_required", true,
                    "user_id", me == null ? null : Long.parseLong(s(me, "id")), "version", 2)));
        }
        return data(out);
    }

    /** A game's viewers: the sum over its live streams. */
    static long gameViewers(StandInService svc, String gameId) {
        long sum = 0;
        for (JsonObject s : svc.liveStreams()) if (gameId.equals(s(s, "game_id"))) sum += s.get("viewer_count").getAsLong();
        return sum;
    }

    private static Matcher find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m : null;
    }

    private static JsonObject data(JsonObject data) {
        // The durationMilliseconds extension is always 1 here, while Twitch reports the time the
        // request took.
        return obj("data", data, "extensions", obj("durationMilliseconds", 1));
    }

    private static JsonObject error(String message) {
        JsonArray errors = new JsonArray();
        errors.add(obj("message", message));
        return obj("errors", errors);
    }
}

package standin;

import static standin.StandInService.bool;
import static standin.StandInService.error;
import static standin.StandInService.iso;
import static standin.StandInService.json;
import static standin.StandInService.obj;
import static standin.StandInService.s;
import static standin.StandInService.strings;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

/**
 * The stand-in's chat: IRC over WebSocket as irc-ws.chat.twitch.tv speaks it (PASS/NICK login with a user's token or
 * anonymous justinfan, CAP REQ, JOIN/PART, PING/PONG, PRIVMSG relayed to the other connections of the channel with
 * the tags computed from the data: badges, color, display-name, emotes, id, room-id, user-id, tmi-sent-ts; USERSTATE,
 * ROOMSTATE, CLEARMSG, CLEARCHAT, USERNOTICE and NOTICE), the channels' recent messages (recent-messages.robotty.de)
 * and EventSub over WebSocket (eventsub.wss.twitch.tv/ws) with its Helix subscriptions, for channel.raid.
 */
final class StandInChat {

    private static final String TAGS = "twitch.tv/tags", COMMANDS = "twitch.tv/commands", MEMBERSHIP = "twitch.tv/membership";

    private static final class Conn {
        WebSocket ws;
        String pass = "", nick;
        JsonObject user;
        boolean in;
        final Set<String> caps = new LinkedHashSet<>(), channels = new LinkedHashSet<>();
    }

    private record Sub(String owner, JsonObject json) {}

    private final StandInService svc;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final Map<String, List<String>> history = new HashMap<>(), log = new HashMap<>();
    private final Map<String, WebSocket> sessions = new HashMap<>();
    private final List<Sub> subs = new ArrayList<>();

    StandInChat(StandInService svc) {
        this.svc = svc;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, JsonElement> c : svc.data.getAsJsonObject("chat").entrySet())
            for (JsonElement h : c.getValue().getAsJsonObject().getAsJsonArray("history")) {
                JsonObject m = h.getAsJsonObject();
                privmsgLine(c.getKey(), svc.user(s(m, "from")), s(m, "text"), UUID.randomUUID().toString(),
                        now - 1000L * m.get("seconds_ago").getAsLong(), true);
            }
    }

    // IRC

    MockResponse irc() {
        Conn c = new Conn();
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                c.ws = ws;
                conns.add(c);
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                synchronized (svc) {
                    for (String line : text.split("\r?\n"))
                        if (!line.isBlank()) {
                            svc.record("IRC " + c.nick + " " + line.trim());
                            command(c, line.trim());
                        }
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
                conns.remove(c);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                conns.remove(c);
            }
        });
    }

    private void command(Conn c, String line) {
        if (line.startsWith("@")) line = line.substring(line.indexOf(' ') + 1);
        String[] p = line.split(" ", 2);
        String cmd = p[0].toUpperCase(), arg = p.length > 1 ? p[1] : "";
        switch (cmd) {
            case "PASS" -> c.pass = arg;
            case "NICK" -> login(c, arg.trim().toLowerCase());
            case "CAP" -> {
                String caps = arg.substring(arg.indexOf(':') + 1);
                if (arg.startsWith("REQ")) {
                    c.caps.addAll(List.of(caps.split(" ")));
                    send(c, ":tmi.twitch.tv CAP * ACK :" + caps);
                } else if (arg.startsWith("LS")) {
                    send(c, ":tmi.twitch.tv CAP * LS :" + TAGS + " " + COMMANDS + " " + MEMBERSHIP);
                }
            }
            case "PING" -> send(c, ":tmi.twitch.tv PONG tmi.twitch.tv :" + (arg.isEmpty() ? "tmi.twitch.tv" : arg.replaceFirst("^:", "")));
            case "PONG", "USER" -> { }
            case "JOIN" -> {
                if (c.in) for (String ch : arg.split(",")) join(c, ch.trim().replaceFirst("^#", "").toLowerCase());
            }
            case "PART" -> {
                String ch = arg.trim().replaceFirst("^#", "").toLowerCase();
                if (c.in && c.channels.remove(ch)) {
                    send(c, ":" + c.nick + "!" + c.nick + "@" + c.nick + ".tmi.twitch.tv PART #" + ch);
                    membership(c, ch, "PART");
                }
            }
            case "PRIVMSG" -> {
                int colon = arg.indexOf(" :");
                if (!c.in || c.user == null || colon < 0) return; // anonymous connections can't chat
                String ch = arg.substring(0, colon).trim().replaceFirst("^#", "").toLowerCase();
                if (strings(room(ch).getAsJsonArray("banned")).contains(c.nick))
                    send(c, "@msg-id=msg_banned :tmi.twitch.tv NOTICE #" + ch + " :You are permanently banned from talking in " + ch + ".");
                else
                    post(ch, c.user, arg.substring(colon + 2), c);
            }
            default -> {
                if (c.in) send(c, ":tmi.twitch.tv 421 " + c.nick + " " + cmd + " :Unknown command");
            }
        }
    }

    private void login(Conn c, String nick) {
        c.nick = nick;
        if (!nick.startsWith("justinfan")) {
            JsonObject u = svc.userByToken(c.pass.startsWith("oauth:") ? c.pass.substring(6) : c.pass);
            if (u == null || !nick.equals(s(u, "login"))) {
                send(c, ":tmi.twitch.tv NOTICE * :Login authentication failed");
                c.ws.close(1000, null);
                return;
            }
            c.user = u;
        }
        c.in = true;
        String[] welcome = {"001 %s :Welcome, GLHF!", "002 %s :Your host is tmi.twitch.tv", "003 %s :This server is rather new",
                "004 %s :-", "375 %s :-", "372 %s :This is the stand-in chat.", "376 %s :>"};
        StringBuilder frame = new StringBuilder();
        for (String w : welcome) frame.append(":tmi.twitch.tv ").append(String.format(w, nick)).append("\r\n");
        c.ws.send(frame.toString());
    }

    private void join(Conn c, String ch) {
        c.channels.add(ch);
        String n = c.nick;
        send(c, ":" + n + "!" + n + "@" + n + ".tmi.twitch.tv JOIN #" + ch + "\r\n:" + n + ".tmi.twitch.tv 353 " + n + " = #" + ch
                + " :" + n + "\r\n:" + n + ".tmi.twitch.tv 366 " + n + " #" + ch + " :End of /NAMES list");
        if (!c.caps.contains(COMMANDS)) return;
        if (c.user != null) {
            Map<String, String> badges = badges(svc, ch, c.user);
            String tags = "@badge-info=" + badgeInfo(ch, c.user) + ";badges=" + badgeList(badges) + ";color=" + s(c.user, "color")
                    + ";display-name=" + s(c.user, "display_name") + ";emote-sets=0;mod=" + (badges.containsKey("moderator") ? 1 : 0)
                    + ";subscriber=" + (badges.containsKey("subscriber") ? 1 : 0) + ";user-type=" + (badges.containsKey("moderator") ? "mod" : "");
            send(c, tagged(c, tags + " :tmi.twitch.tv USERSTATE #" + ch));
        }
        TreeMap<String, String> state = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : room(ch).getAsJsonObject("room").entrySet()) state.put(e.getKey(), e.getValue().getAsString());
        state.put("room-id", roomId(ch));
        StringBuilder tags = new StringBuilder();
        for (Map.Entry<String, String> e : state.entrySet()) tags.append(tags.length() == 0 ? "@" : ";").append(e.getKey()).append('=').append(e.getValue());
        send(c, tagged(c, tags + " :tmi.twitch.tv ROOMSTATE #" + ch));
        membership(c, ch, "JOIN");
    }

    private void membership(Conn c, String ch, String what) {
        if (c.user == null) return;
        for (Conn o : conns)
            if (o != c && o.in && o.channels.contains(ch) && o.caps.contains(MEMBERSHIP))
                send(o, ":" + c.nick + "!" + c.nick + "@" + c.nick + ".tmi.twitch.tv " + what + " #" + ch);
    }

    /** A chat message from user in channel, to every other connection joined there; returns its id. */
    String post(String ch, JsonObject user, String text, Conn from) {
        if (user == null) throw new IllegalArgumentException("unknown user");
        String id = UUID.randomUUID().toString();
        String line = privmsgLine(ch, user, text, id, System.currentTimeMillis(), false);
        for (Conn o : conns)
            if (o != from && o.in && o.channels.contains(ch)) send(o, tagged(o, line));
        return id;
    }

    private String privmsgLine(String ch, JsonObject u, String text, String id, long ts, boolean historyOnly) {
        String login = s(u, "login");
        Map<String, String> badges = badges(svc, ch, u);
        String body = text.startsWith("\u0001ACTION ") ? text.substring(8, text.length() - 1) : text;
        Map<String, List<String>> ranges = new LinkedHashMap<>();
        Map<String, String> codes = twitchEmoteCodes(svc, ch, u);
        int pos = 0;
        for (String word : body.split(" ", -1)) {
            int len = word.codePointCount(0, word.length());
            if (codes.containsKey(word)) ranges.computeIfAbsent(codes.get(word), k -> new ArrayList<>()).add(pos + "-" + (pos + len - 1));
            pos += len + 1;
        }
        StringBuilder emotes = new StringBuilder();
        for (Map.Entry<String, List<String>> e : ranges.entrySet())
            emotes.append(emotes.length() == 0 ? "" : "/").append(e.getKey()).append(':').append(String.join(",", e.getValue()));
        boolean mod = badges.containsKey("moderator");
        String line = "@badge-info=" + badgeInfo(ch, u) + ";badges=" + badgeList(badges) + ";color=" + s(u, "color")
                + ";display-name=" + s(u, "display_name") + ";emotes=" + emotes + ";first-msg=0;flags=;id=" + id
                + ";mod=" + (mod ? 1 : 0) + ";returning-chatter=0;room-id=" + roomId(ch) + ";subscriber=" + (badges.containsKey("subscriber") ? 1 : 0)
                + ";tmi-sent-ts=" + ts + ";turbo=0;user-id=" + s(u, "id") + ";user-type=" + (mod ? "mod" : "")
                + " :" + login + "!" + login + "@" + login + ".tmi.twitch.tv PRIVMSG #" + ch + " :" + text;
        remember(ch, line);
        log.computeIfAbsent(ch, k -> new ArrayList<>()).add(login + ": " + text);
        return line;
    }

    void clearMessage(String ch, String msgId) {
        String login = "", text = "";
        for (String line : history.getOrDefault(ch, List.of()))
            if (line.contains(";id=" + msgId + ";") && line.contains(" PRIVMSG ")) {
                login = line.substring(line.indexOf(" :") + 2, line.indexOf('!'));
                text = line.substring(line.indexOf(" PRIVMSG #" + ch + " :") + ch.length() + 12);
            }
        broadcast(ch, "@login=" + login + ";room-id=" + roomId(ch) + ";target-msg-id=" + msgId + ";tmi-sent-ts=" + System.currentTimeMillis()
                + " :tmi.twitch.tv CLEARMSG #" + ch + " :" + text);
    }

    void ban(String ch, String login) {
        JsonArray banned = room(ch).getAsJsonArray("banned");
        if (!strings(banned).contains(login)) banned.add(login);
        broadcast(ch, "@room-id=" + roomId(ch) + ";target-user-id=" + s(svc.user(login), "id") + ";tmi-sent-ts=" + System.currentTimeMillis()
                + " :tmi.twitch.tv CLEARCHAT #" + ch + " :" + login);
    }

    void roomState(String ch, String key, int value) {
        room(ch).getAsJsonObject("room").addProperty(key, value);
        broadcast(ch, "@" + key + "=" + value + ";room-id=" + roomId(ch) + " :tmi.twitch.tv ROOMSTATE #" + ch);
    }

    void sub(String ch, String login, int months) {
        JsonObject u = svc.user(login);
        room(ch).getAsJsonObject("subscribers").addProperty(login, months);
        String system = s(u, "display_name") + " subscribed at Tier 1." + (months > 1 ? " They've subscribed for " + months + " months!" : "");
        broadcast(ch, userNotice(ch, u, months > 1 ? "resub" : "sub", "msg-param-cumulative-months=" + months
                + ";msg-param-sub-plan=1000", system));
    }

    void raid(String fromLogin, String toLogin, int viewers) {
        JsonObject from = svc.user(fromLogin), to = svc.user(toLogin);
        broadcast(toLogin, userNotice(toLogin, from, "raid", "msg-param-displayName=" + s(from, "display_name") + ";msg-param-login="
                + fromLogin + ";msg-param-viewerCount=" + viewers, viewers + " raiders from " + s(from, "display_name") + " have joined!"));
        JsonObject event = obj("from_broadcaster_user_id", s(from, "id"), "from_broadcaster_user_login", fromLogin,
                "from_broadcaster_user_name", s(from, "display_name"), "to_broadcaster_user_id", s(to, "id"),
                "to_broadcaster_user_login", toLogin, "to_broadcaster_user_name", s(to, "display_name"), "viewers", viewers);
        for (Sub sub : subs) {
            JsonObject cond = sub.json().getAsJsonObject("condition");
            WebSocket ws = sessions.get(s(sub.json().getAsJsonObject("transport"), "session_id"));
            if (ws != null && (s(from, "id").equals(s(cond, "from_broadcaster_user_id")) || s(to, "id").equals(s(cond, "to_broadcaster_user_id"))))
                ws.send(obj("metadata", obj("message_id", UUID.randomUUID().toString(), "message_type", "notification",
                        "message_timestamp", iso(System.currentTimeMillis()), "subscription_type", "channel.raid", "subscription_version", "1"),
                        "payload", obj("subscription", sub.json(), "event", event)).toString());
        }
    }

    private String userNotice(String ch, JsonObject u, String msgId, String params, String systemMsg) {
        Map<String, String> badges = badges(svc, ch, u);
        return "@badge-info=" + badgeInfo(ch, u) + ";badges=" + badgeList(badges) + ";color=" + s(u, "color") + ";display-name="
                + s(u, "display_name") + ";emotes=;flags=;id=" + UUID.randomUUID() + ";login=" + s(u, "login") + ";mod="
                + (badges.containsKey("moderator") ? 1 : 0) + ";msg-id=" + msgId + ";" + params + ";room-id=" + roomId(ch)
                + ";subscriber=" + (badges.containsKey("subscriber") ? 1 : 0) + ";system-msg=" + systemMsg.replace("\\", "\\\\")
                .replace(" ", "\\s").replace(";", "\\:") + ";tmi-sent-ts=" + System.currentTimeMillis() + ";user-id=" + s(u, "id")
                + ";user-type= :tmi.twitch.tv USERNOTICE #" + ch;
    }

    /** A command line (CLEARMSG, CLEARCHAT, ROOMSTATE, USERNOTICE) to the channel's connections that asked for commands. */
    private void broadcast(String ch, String line) {
        remember(ch, line);
        for (Conn o : conns)
            if (o.in && o.channels.contains(ch) && o.caps.contains(COMMANDS)) send(o, tagged(o, line));
    }

    private void remember(String ch, String line) {
        List<String> lines = history.computeIfAbsent(ch, k -> new ArrayList<>());
        lines.add(line);
        if (lines.size() > 800) lines.remove(0);
    }

    private static String tagged(Conn c, String line) {
        return c.caps.contains(TAGS) || !line.startsWith("@") ? line : line.substring(line.indexOf(' ') + 1);
    }

    private static void send(Conn c, String line) {
        c.ws.send(line + "\r\n");
    }

    List<String> log(String ch) {
        return new ArrayList<>(log.getOrDefault(ch, List.of()));
    }

    JsonObject recentMessages(String ch, int limit) {
        List<String> lines = history.getOrDefault(ch, List.of());
        List<String> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (String line : lines.subList(Math.max(0, lines.size() - Math.max(0, limit)), lines.size()))
            out.add("@historical=1;rm-received-ts=" + now + ";" + line.substring(1));
        return obj("messages", out, "error", null, "error_code", null);
    }

    // Data for the tags

    private JsonObject room(String ch) {
        JsonObject chat = svc.data.getAsJsonObject("chat");
        if (!chat.has(ch)) chat.add(ch, JsonParser.parseString("{\"moderators\":[],\"vips\":[],\"subscribers\":{},\"banned\":[],"
                + "\"room\":{\"emote-only\":0,\"followers-only\":-1,\"r9k\":0,\"slow\":0,\"subs-only\":0},\"history\":[]}"));
        return chat.getAsJsonObject(ch);
    }

    private String roomId(String ch) {
        JsonObject u = svc.user(ch);
        return u == null ? "0" : s(u, "id");
    }

    private String badgeInfo(String ch, JsonObject u) {
        JsonElement months = room(ch).getAsJsonObject("subscribers").get(s(u, "login"));
        return months == null ? "" : "subscriber/" + months.getAsInt();
    }

    private static String badgeList(Map<String, String> badges) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> b : badges.entrySet()) out.append(out.length() == 0 ? "" : ",").append(b.getKey()).append('/').append(b.getValue());
        return out.toString();
    }

    /** A user's badges in a channel (set -> version): broadcaster, moderator, vip, subscriber (tier by months), partner, premium. */
    static Map<String, String> badges(StandInService svc, String ch, JsonObject u) {
        Map<String, String> out = new LinkedHashMap<>();
        JsonObject room = svc.data.getAsJsonObject("chat").getAsJsonObject(ch);
        String login = s(u, "login");
        if (login.equals(ch)) out.put("broadcaster", "1");
        if (room != null && strings(room.getAsJsonArray("moderators")).contains(login)) out.put("moderator", "1");
        if (room != null && strings(room.getAsJsonArray("vips")).contains(login)) out.put("vip", "1");
        JsonElement months = room == null ? null : room.getAsJsonObject("subscribers").get(login);
        if (months != null) {
            JsonObject channelBadges = svc.data.getAsJsonObject("badges").getAsJsonObject(ch);
            JsonArray versions = channelBadges != null && channelBadges.has("subscriber") ? channelBadges.getAsJsonArray("subscriber")
                    : svc.data.getAsJsonObject("badges").getAsJsonObject("global").getAsJsonArray("subscriber");
            String tier = "0";
            for (String v : strings(versions)) if (Integer.parseInt(v) % 1000 <= months.getAsInt() && Integer.parseInt(v) < 1000) tier = v;
            out.put("subscriber", tier);
        }
        if ("partner".equals(s(u, "broadcaster_type"))) out.put("partner", "1");
        if (bool(u, "premium")) out.put("premium", "1");
        return out;
    }

    /** Twitch emote codes a user can use in a channel: the global ones, and the channel's own for its broadcaster and subscribers. */
    static Map<String, String> twitchEmoteCodes(StandInService svc, String ch, JsonObject u) {
        Map<String, String> codes = new HashMap<>();
        JsonObject twitch = svc.data.getAsJsonObject("emotes").getAsJsonObject("twitch");
        for (JsonElement e : twitch.getAsJsonArray("global")) codes.put(s(e.getAsJsonObject(), "code"), s(e.getAsJsonObject(), "id"));
        Map<String, String> badges = u == null ? Map.of() : badges(svc, ch, u);
        if (twitch.has(ch) && (badges.containsKey("broadcaster") || badges.containsKey("subscriber")))
            for (JsonElement e : twitch.getAsJsonArray(ch)) codes.put(s(e.getAsJsonObject(), "code"), s(e.getAsJsonObject(), "id"));
        return codes;
    }

    // EventSub

    MockResponse eventSub() {
        String session = UUID.randomUUID().toString();
        Future<?>[] keepalive = new Future<?>[1];
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                synchronized (svc) {
                    sessions.put(session, ws);
                    ws.send(obj("metadata", meta("session_welcome"), "payload", obj("session", obj("id", session, "status", "connected",
                            "connected_at", iso(System.currentTimeMillis()), "keepalive_timeout_seconds", 10, "reconnect_url", null))).toString());
                    keepalive[0] = svc.timer.scheduleAtFixedRate(() -> ws.send(obj("metadata", meta("session_keepalive"),
                            "payload", new JsonObject()).toString()), 10, 10, TimeUnit.SECONDS);
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
                closed();
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                closed();
            }

            private void closed() {
                synchronized (svc) {
                    sessions.remove(session);
                    if (keepalive[0] != null) keepalive[0].cancel(false);
                }
            }
        });
    }

    private static JsonObject meta(String type) {
        return obj("message_id", UUID.randomUUID().toString(), "message_type", type, "message_timestamp", iso(System.currentTimeMillis()));
    }

    MockResponse subscribe(JsonObject me, String body) {
        JsonObject b, cond, transport;
        try {
            b = JsonParser.parseString(body).getAsJsonObject();
            cond = b.getAsJsonObject("condition");
            transport = b.getAsJsonObject("transport");
        } catch (RuntimeException e) {
            return error(400, "Bad Request", "Invalid JSON body");
        }
        if (!"channel.raid".equals(s(b, "type")) || !"1".equals(s(b, "version")))
            return error(400, "Bad Request", "The stand-in supports the channel.raid subscription type, version 1");
        if (cond == null || (s(cond, "from_broadcaster_user_id") == null) == (s(cond, "to_broadcaster_user_id") == null))
            return error(400, "Bad Request", "condition needs exactly one of from_broadcaster_user_id and to_broadcaster_user_id");
        if (transport == null || !"websocket".equals(s(transport, "method")) || !sessions.containsKey(s(transport, "session_id")))
            return error(400, "Bad Request", "websocket transport session does not exist or has already disconnected");
        for (Sub sub : subs)
            if (sub.json().get("condition").equals(cond) && sub.json().get("transport").getAsJsonObject().get("session_id").equals(transport.get("session_id")))
                return error(409, "Conflict", "subscription already exists");
        String created = iso(System.currentTimeMillis());
        JsonObject sub = obj("id", UUID.randomUUID().toString(), "status", "enabled", "type", "channel.raid", "version", "1",
                "condition", cond, "created_at", created,
                "transport", obj("method", "websocket", "session_id", s(transport, "session_id"), "connected_at", created), "cost", 0);
        subs.add(new Sub(s(me, "id"), sub));
        for (JsonElement e : svc.data.getAsJsonArray("raids")) {
            JsonObject raid = e.getAsJsonObject();
            if (s(svc.user(s(raid, "from")), "id").equals(s(cond, "from_broadcaster_user_id"))
                    || s(svc.user(s(raid, "to")), "id").equals(s(cond, "to_broadcaster_user_id")))
                svc.timer.schedule(() -> svc.raid(s(raid, "from"), s(raid, "to"), raid.get("viewers").getAsInt()),
                        raid.get("after_seconds").getAsLong(), TimeUnit.SECONDS);
        }
        return json(202, obj("data", List.of(sub), "total", count(me), "total_cost", 0, "max_total_cost", 10));
    }

    JsonObject subscriptions(JsonObject me) {
        List<JsonElement> out = new ArrayList<>();
        for (Sub sub : subs)
            if (sub.owner().equals(s(me, "id"))) {
                JsonObject copy = sub.json().deepCopy();
                if (!sessions.containsKey(s(copy.getAsJsonObject("transport"), "session_id"))) copy.addProperty("status", "websocket_disconnected");
                out.add(copy);
            }
        return obj("data", out, "total", out.size(), "total_cost", 0, "max_total_cost", 10, "pagination", new JsonObject());
    }

    MockResponse unsubscribe(JsonObject me, String id) {
        for (Sub sub : subs)
            if (sub.owner().equals(s(me, "id")) && id.equals(s(sub.json(), "id"))) {
                subs.remove(sub);
                return new MockResponse().setResponseCode(204);
            }
        return error(404, "Not Found", "subscription not found");
    }

    private int count(JsonObject me) {
        int n = 0;
        for (Sub sub : subs) if (sub.owner().equals(s(me, "id"))) n++;
        return n;
    }

    void closeAll() {
        for (Conn c : conns) c.ws.close(1001, "shutting down");
        for (WebSocket ws : sessions.values()) ws.close(1001, "shutting down");
    }
}

/*
 * Answers BetterTTV, FrankerFaceZ and 7TV emote requests from the data's emote lists, treating the
 * last path segment as a Twitch user id, and also reports whether an image path names an animated
 * emote.
 */
package standin;

import static standin.StandInService.bool;
import static standin.StandInService.json;
import static standin.StandInService.obj;
import static standin.StandInService.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

/**
 * The stand-in's third-party emote APIs (api.betterttv.net, api.frankerfacez.com, 7tv.io), global and per channel
 * (by Twitch user id), from the data file's "emotes"; their image URLs point at the CDN hosts the stand-in serves.
 */
final class StandInEmotes {

    private StandInEmotes() {}

    static MockResponse api(StandInService svc, String host, String path) {
        JsonObject emotes = svc.data.getAsJsonObject("emotes");
        String[] parts = path.split("/");
        JsonObject channel = svc.userById(parts[parts.length - 1]);
        String login = channel == null ? null : s(channel, "login");
        switch (host) {
            case "api.betterttv.net": {
                JsonObject bttv = emotes.getAsJsonObject("bttv");
                if (path.equals("/3/cached/emotes/global")) return json(200, bttv(bttv.getAsJsonArray("global"), null));
                if (!path.startsWith("/3/cached/users/twitch/") || login == null || !bttv.has(login))
                    return json(404, obj("message", "user not found"));
                JsonObject c = bttv.getAsJsonObject(login);
                return json(200, obj("id", "bttv-" + s(channel, "id"), "bots", new JsonArray(), "avatar", StandInService.profileImage(channel),
                        "channelEmotes", bttv(c.getAsJsonArray("channel"), null), "sharedEmotes", bttv(c.getAsJsonArray("shared"), channel)));
            }
            case "api.frankerfacez.com": {
                JsonObject ffz = emotes.getAsJsonObject("ffz");
                boolean global = path.equals("/v1/room/__ffz_global");
                if (!global && (!path.startsWith("/v1/room/id/") || login == null || !ffz.has(login)))
                    return json(404, obj("status", 404, "error", "Not Found", "message", "No such room"));
                String set = global ? "3" : String.valueOf(100000 + Long.parseLong(s(channel, "id")));
                List<JsonElement> list = new ArrayList<>();
                for (JsonElement e : ffz.getAsJsonArray(global ? "global" : login)) {
                    JsonObject em = e.getAsJsonObject();
                    String base = "https://cdn.frankerfacez.com/emote/" + s(em, "id") + "/";
                    // Every FrankerFaceZ emote gets a width and height of 32 in this stub, while
                    // the real FrankerFaceZ API reports each emote's own dimensions.
                    list.add(obj("id", Long.parseLong(s(em, "id")), "name", s(em, "name"), "height", 32, "width", 32, "public", true,
                            "urls", obj("1", base + "1", "2", base + "2", "4", base + "4")));
                }
                JsonObject sets = new JsonObject();
                sets.add(set, obj("id", Long.parseLong(set), "title", global ? "Global Emotes" : "Channel: " + s(channel, "display_name"),
                        "emoticons", list));
                return json(200, obj("room", obj("id", global ? "__ffz_global" : login, "twitch_id", global ? null : Long.parseLong(s(channel, "id")),
                        "display_name", global ? "Global" : s(channel, "display_name"), "set", Long.parseLong(set)), "sets", sets));
            }
            default: {
                JsonObject seventv = emotes.getAsJsonObject("7tv");
                if (path.equals("/v3/emote-sets/global"))
                    return json(200, obj("id", "global", "name", "Global Emotes", "emotes", seventv(seventv.getAsJsonArray("global"))));
                if (!path.startsWith("/v3/users/twitch/") || login == null || !seventv.has(login))
                    return json(404, obj("status", 404, "error", "Unknown User", "error_code", 12000));
                return json(200, obj("id", s(channel, "id"), "platform", "TWITCH", "username", login, "display_name", s(channel, "display_name"),
                        "emote_set", obj("id", "set-" + login, "name", s(channel, "display_name") + "'s Emotes",
                                "emotes", seventv(seventv.getAsJsonArray(login)))));
            }
        }
    }

    private static JsonArray bttv(JsonArray list, JsonObject sharedFrom) {
        JsonArray out = new JsonArray();
        if (list != null) for (JsonElement e : list) {
            JsonObject em = e.getAsJsonObject();
            JsonObject o = obj("id", s(em, "id"), "code", s(em, "code"), "imageType", s(em, "imageType"),
                    "animated", "gif".equals(s(em, "imageType")));
            // Emotes that are not shared all get the fixed userId bttv-owner here, whereas the
            // real BetterTTV API gives each emote its uploader's own id.
            if (sharedFrom != null) o.add("user", obj("id", "bttv-" + s(sharedFrom, "id"), "name", s(sharedFrom, "login"),
                    "displayName", s(sharedFrom, "display_name"), "providerId", s(sharedFrom, "id")));
            else o.addProperty("userId", "bttv-owner");
            out.add(o);
        }
        return out;
    }

    private static JsonArray seventv(JsonArray list) {
        JsonArray out = new JsonArray();
        if (list != null) for (JsonElement e : list) {
            JsonObject em = e.getAsJsonObject();
            // An emote may list its files (none while 7TV still processes it); otherwise it has all four sizes.
            JsonArray files = em.has("files") ? em.getAsJsonArray("files") : new JsonArray();
            for (int scale = 1; scale <= 4 && !em.has("files"); scale++) {
                // Generated files always claim square sizes of 32 times the scale in this stub,
                // while 7TV reports each file's actual width and height.
                files.add(obj("name", scale + "x.webp", "static_name", scale + "x_static.webp", "width", 32 * scale, "height", 32 * scale, "format", "WEBP"));
                files.add(obj("name", scale + "x.avif", "static_name", scale + "x_static.avif", "width", 32 * scale, "height", 32 * scale, "format", "AVIF"));
            }
            out.add(obj("id", s(em, "id"), "name", s(em, "name"), "flags", 0, "data", obj("id", s(em, "id"), "name", s(em, "name"),
                    "animated", bool(em, "animated"), "host", obj("url", "//cdn.7tv.app/emote/" + s(em, "id"), "files", files))));
        }
        return out;
    }

    /** Whether an image path names an animated emote of the data's "emotes" (served as a GIF). */
    static boolean isAnimated(JsonElement e, String path) {
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) if (isAnimated(item, path)) return true;
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("id") && (bool(o, "animated") || "gif".equals(s(o, "imageType")))) return path.contains("/" + s(o, "id") + "/");
            for (Map.Entry<String, JsonElement> item : o.entrySet()) if (isAnimated(item.getValue(), path)) return true;
        }
        return false;
    }
}

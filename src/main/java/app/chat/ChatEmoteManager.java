/*
 * Loads chat emotes from Twitch, BTTV, FFZ and 7TV, and turns the emote words in a chat message
 * into ChatEmote objects with their images loaded. The global sets are fetched once into static
 * maps that every instance shares. Each instance holds its channel's own BTTV, FFZ and 7TV maps
 * and merges them into one map with a matching regex. The expected call order is loadGlobalEmotes,
 * then the channel loaders, then rebuildMergedEmotes, because the merge drops any name that is
 * already global and the search methods read only what those steps build. Twitch emotes are not
 * found by text matching; they come from the IRC emotes tag or from explicit id;start;end ranges.
 * The network and image calls wait on their futures, so these methods block the calling thread
 * until each download finishes.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.ErrorReporter;
import app.core.PlayerUtils;
import app.feed.TwitchApi;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

public class ChatEmoteManager {

    private final String seventvGlobalUrl = "https://7tv.io/v3/emote-sets/global";
    private final String bttvGlobalUrl = "https://api.betterttv.net/3/cached/emotes/global";
    /**
     * These are the global endpoints; the loader methods build the channel endpoints from
     * channelId.
     */
    private final String ffzGlobalUrl = "https://api.frankerfacez.com/v1/room/__ffz_global";

    /**
     * The context is held weakly and dereferenced at each Glide, Ion or resource call rather than
     * cached.
     */
    private WeakReference<Context> contextRef;
    private int channelId;
    /**
     * Target heights in pixels for badge and emote images; loadDrawable upscales smaller images to
     * these heights.
     */
    private int badgeSize;
    private int emoteSize;

    public ChatEmoteManager(int channelId, String channel, WeakReference<Context> contextRef, int badgeSize, int emoteSize, boolean animate) {
        this.contextRef = contextRef;
        this.channelId = channelId;
        this.badgeSize = badgeSize;
        this.emoteSize = emoteSize;

        this.animateGifs = animate;
    }

    /**
     * Static and shared by every instance, so the global sets load once per process. On a name
     * clash the first provider to supply the name keeps it, in the order BTTV, then FFZ, then 7TV.
     */
    public static Map<String, ChatEmote> globalEmotes = new HashMap<>();
    /**
     * Compiled from globalEmotes by loadGlobalEmotes; until that runs, it is the empty pattern.
     */
    private static Pattern globalPattern = Pattern.compile("");

    private Map<String, ChatEmote> bttvChannelEmotes = new HashMap<>();
    private Map<String, ChatEmote> ffzChannelEmotes = new HashMap<>();
    private Map<String, ChatEmote> seventvChannelEmotes = new HashMap<>();
    /**
     * Holds the channel emotes whose names are not global; rebuildMergedEmotes fills it, and
     * emotePattern is compiled from its keys.
     */
    private Map<String, ChatEmote> mergedEmotes = new HashMap<>();
    private Pattern emotePattern = Pattern.compile("");

    /**
     * When true, active emotes are decoded into GIF drawables. When false, a GIF that Glide
     * returns is reduced to its first frame if the emote is marked loaded.
     */
    private boolean animateGifs;
    /**
     * The lookbehind captures the value of the emotes= tag up to the next semicolon. For example,
     * "badges=x;emotes=25:0-4/1902:6-10;flags=" yields "25:0-4/1902:6-10".
     */
    private Pattern twitchEmotePattern = Pattern.compile("(?<=emotes=)[^;]+");

    /**
     * Maps each BTTV entry by its code. An entry with a missing field is reported and skipped
     * while the rest continue, and a later duplicate code replaces an earlier one. Active is set
     * only when animation is on and the image type is gif.
     */
    private Map<String, ChatEmote> parseBttvEmotes(JsonArray jsonArray) {
        Map<String, ChatEmote> emotes = new HashMap<>();
        try {
            for (int i = 0; i < jsonArray.size(); i++) {
                try {
                    JsonObject emote = jsonArray.get(i).getAsJsonObject();
                    String name = emote.get("code").getAsString();
                    String emoteId = emote.get("id").getAsString();
                    String imageType = emote.get("imageType").getAsString();

                    boolean isActive = animateGifs && (imageType != null && imageType.equals("gif"));

                    ChatEmote emoteObj = new ChatEmote.EmoteBuilder()
                            .setProvider(ChatEmote.EmoteProvider.BTTV)
                            .setId(emoteId)
                            .setName(name)
                            .setActive(isActive)
                            .build();
                    emotes.put(name, emoteObj);
                } catch (Exception e) { e.printStackTrace(); ErrorReporter.reportException(e); }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }

        return emotes;
    }

    /**
     * Adds only names that are not already global, so sets added earlier keep priority over the
     * one passed here.
     */
    private void addGlobalEmotes(Map<String, ChatEmote> toAdd) {
        for (Map.Entry<String, ChatEmote> emoteEntry : toAdd.entrySet()) {
            if (!globalEmotes.containsKey(emoteEntry.getKey())) {
                globalEmotes.put(emoteEntry.getKey(), emoteEntry.getValue());
            }
        }
    }

    /**
     * Builds one regex from the map keys, each quoted so characters such as parentheses match
     * literally. Names without a colon sit in one group wrapped in word boundaries, so Kappa
     * cannot match inside KappaHD. Names with a colon are appended as bare alternatives, because a
     * \b after a trailing colon would need a word character next to it. For keys {LUL, D:} the
     * result is \b(\QLUL\E)\b|\QD:\E. If compiling fails, the empty pattern is returned.
     */
    private Pattern buildEmotePattern(Map<String, ChatEmote> emotes) {
        try {
            ArrayList<String> simpleNames = new ArrayList<>();
            ArrayList<String> zerowidthNames = new ArrayList<>();
            for (Map.Entry<String, ChatEmote> emoteEntry : emotes.entrySet()) {
                if (!emoteEntry.getKey().contains(":"))
                    simpleNames.add(Pattern.quote(emoteEntry.getKey()));
                else
                    zerowidthNames.add(Pattern.quote(emoteEntry.getKey()));
            }
            String alternationStr = String.join("|", simpleNames);
            String zeroWidthAlternation = String.join("|", zerowidthNames);

            return Pattern.compile("\\b(" + alternationStr + ")\\b" + (zeroWidthAlternation.length() > 0 ? "|" + zeroWidthAlternation : ""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Pattern.compile("");
    }

    /**
     * Blocks until Glide returns a drawable at the requested height. Integer.MIN_VALUE is Glide's
     * original-size value, so the width is left at its original size. Returns null on any failure.
     */
    private Drawable loadDrawable(String url, int height) {
        Drawable d = null;
        try {
            d = Glide.with(contextRef.get())
                    .asDrawable()
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .submit(Integer.MIN_VALUE, height)
                    .get();

            // A GifDrawable result is returned as loaded, without the upscale below.
            if (d instanceof GifDrawable)
                return d;

            // A smaller bitmap is upscaled without filtering, and its aspect ratio is kept with
            // integer math. For example, a 56x28 image at height 112 becomes 224x112.
            if (d != null && d.getIntrinsicHeight() < height) {
                Bitmap bm = ((BitmapDrawable)d).getBitmap();
                int finalHeight = height;
                int finalWidth = (int) d.getIntrinsicWidth() * finalHeight / d.getIntrinsicHeight();
                bm = Bitmap.createScaledBitmap(bm, finalWidth, finalHeight, false);
                d = new BitmapDrawable(contextRef.get().getResources(), bm);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }

        return d;
    }

    /**
     * Fetches the raw bytes through Glide's disk cache. It builds a GIF drawable only when there
     * are more than three bytes and they start with the GIF signature. A non-GIF answer, a failed
     * download or a decoder error all yield null, and callers then fall back to loadDrawable.
     */
    private pl.droidsonroids.gif.GifDrawable loadGif(String url) {
        Future<byte[]> futureTarget =
                Glide.with(contextRef.get())
                        .as(byte[].class)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .load(url)
                        .submit();

        try {
            byte[] bytes = futureTarget.get();

            if (bytes.length > 3)
                if (bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F')
                    return new pl.droidsonroids.gif.GifDrawable(bytes);

        } catch (Exception | LinkageError e) {
            // LinkageError: the GIF decoder's native library is missing on this host
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns an empty map, never null, when the request or the parse fails; loadGlobalEmotes adds
     * the result without a null check.
     */
    private Map<String, ChatEmote> fetchBttvGlobalEmotes() {
        Map<String, ChatEmote> emotes = new HashMap<>();

        try {
            JsonArray result = Ion.with(contextRef.get()).load(bttvGlobalUrl).asJsonArray().get();

            if (result != null)
                emotes.putAll(parseBttvEmotes(result));
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }

        return emotes;
    }

    /**
     * Returns null for a body with status 404 or for an empty emote list. Otherwise it returns a
     * name-keyed map, which is empty if the request itself fails. CHANNEL responses nest the
     * emotes under emote_set, while GLOBAL responses hold them at the top level.
     */
    public Map<String, ChatEmote> fetch7tvEmotes(PlayerUtils.ChatScope scope, String url) {
        Map<String, ChatEmote> emotes = new HashMap<>();
        try {
            JsonObject c = Ion.with(contextRef.get())
                    .load(url)
                    .asJsonObject()
                    .get();
            if (c.get("status") != null) {
                if (c.get("status").getAsInt() == 404) {
                    // not found
                    return null;
                }
            }

            JsonArray emotesArray = null;
            switch (scope) {
                case CHANNEL: {
                    emotesArray = c.get("emote_set").getAsJsonObject()
                            .get("emotes")
                            .getAsJsonArray();
                } break;
                case GLOBAL: {
                    emotesArray = c.get("emotes").getAsJsonArray();
                } break;
            }
            if (emotesArray == null || emotesArray.size() == 0)
                return null;

            for (int i = 0; i < emotesArray.size(); i++) {
                try {
                    JsonObject emote = emotesArray.get(i).getAsJsonObject();

                    String name = emote.get("name").getAsString();
                    JsonObject data = emote.get("data").getAsJsonObject();
                    boolean animated = data.get("animated").getAsBoolean();
                    JsonObject host = data.get("host").getAsJsonObject();
                    String hostUrl = host.get("url").getAsString();
                    JsonArray hostFiles = host.get("files").getAsJsonArray();
                    // Emotes that list no files are skipped.
                    if (hostFiles == null || hostFiles.size() == 0)
                        continue;

                    // the last WEBP file listed wins
                    String fileName = "";
                    for (int j = 0; j < hostFiles.size(); j++) {
                        JsonObject file = hostFiles.get(j).getAsJsonObject();
                        if (file == null)
                            continue;

                        String fileFormat = file.get("format").getAsString();
                        if (fileFormat.equals("WEBP"))
                            fileName = file.get("name").getAsString();
                    }

                    // The url parameter is reused for each emote's image URL, and hostUrl is
                    // treated as scheme-relative, hence the https: prefix. If no WEBP file was
                    // listed, the URL ends in a bare slash.
                    url = "https:" + hostUrl + "/" + fileName;

                    // No id is set here. The loaded flag carries 7TV's animated flag, and
                    // findEmotesIn reads it to freeze animated images when animation is off.
                    ChatEmote emoteObj = new ChatEmote.EmoteBuilder()
                            .setProvider(ChatEmote.EmoteProvider.SEVEN_TV)
                            .setName(name)
                            .setUrl(url)
                            .setSticky(true)
                            .setLoaded(animated)
                            .build();
                    emotes.put(name, emoteObj);
                } catch (Exception e) { e.printStackTrace(); ErrorReporter.reportException(e); }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }

        return emotes;
    }

    /**
     * Adds each channel emote whose name is not global, in BTTV, FFZ, 7TV order, and never
     * overwrites an entry already merged. So on a clash BTTV wins over FFZ, and FFZ wins over 7TV.
     * mergedEmotes is not cleared first, so entries from an earlier call stay. The pattern is
     * rebuilt last so that searches see the new names.
     */
    protected void rebuildMergedEmotes() {
        for (Map.Entry<String, ChatEmote> bttvEntry : bttvChannelEmotes.entrySet()) {
            if (!ChatEmoteManager.globalEmotes.containsKey(bttvEntry.getKey())) {
                if (!mergedEmotes.containsKey(bttvEntry.getKey()))
                    mergedEmotes.put(bttvEntry.getKey(), bttvEntry.getValue());
            }
        }

        for (Map.Entry<String, ChatEmote> ffzEntry : ffzChannelEmotes.entrySet()) {
            if (!ChatEmoteManager.globalEmotes.containsKey(ffzEntry.getKey())) {
                if (!mergedEmotes.containsKey(ffzEntry.getKey()))
                    mergedEmotes.put(ffzEntry.getKey(), ffzEntry.getValue());
            }
        }

        for (Map.Entry<String, ChatEmote> tvEntry : seventvChannelEmotes.entrySet()) {
            if (!ChatEmoteManager.globalEmotes.containsKey(tvEntry.getKey())) {
                if (!mergedEmotes.containsKey(tvEntry.getKey()))
                    mergedEmotes.put(tvEntry.getKey(), tvEntry.getValue());
            }
        }

        emotePattern = buildEmotePattern(mergedEmotes);
    }

    /**
     * Scans msg with p and returns one ChatEmote per distinct name found. Each is a fresh copy of
     * the source entry, so the variants added here leave the shared maps untouched. Each match
     * adds a variant of inclusive start-end indices: in "hi Kappa", Kappa spans 3 to 8, giving
     * "3-7". A repeated name reuses its copy in cachedEmotes and only adds the new variant, so its
     * image loads once per message.
     */
    protected List<ChatEmote> findEmotesIn(Pattern p, Map<String, ChatEmote> emoteSource, String msg) {
        List<ChatEmote> foundEmotes = new ArrayList<>();
        Map<String, ChatEmote> cachedEmotes = new HashMap<>();

        Matcher m = p.matcher(msg);
        while (m.find()) {
            try {
                String emoteName = m.group();
                int start = m.start();
                int end = m.end();
                String variant = start + "-" + (end - 1);

                if (cachedEmotes.containsKey(emoteName)) {
                    ChatEmote emote = cachedEmotes.get(emoteName);
                    emote.addVariant(variant);
                    continue;
                }

                if (emoteSource.containsKey(emoteName)) {
                    ChatEmote src = emoteSource.get(emoteName);
                    // A name mapped to null is skipped.
                    if (src == null)
                        continue;

                    ChatEmote emote = new ChatEmote.EmoteBuilder()
                            .setProvider(src.getProvider())
                            .setId(src.getEmoteId())
                            .setName(src.getName())
                            .setUrl(src.getUrl())
                            .setActive(src.isActive())
                            .setSticky(src.isSticky())
                            .setLoaded(src.isLoaded())
                            .build();
                    // With animation on, only active emotes try the GIF decoder. Inactive emotes
                    // and failed decodes both go to Glide, with active cleared.
                    if (animateGifs) {
                        if (emote.isActive())
                            emote.setGifDrawable(loadGif(emote.getUrl()));
                        // An emote without a GIF drawable is drawn through Glide, which animates
                        // GIFs itself.
                        if (emote.getGifDrawable() == null) {
                            emote.setActive(false);
                            emote.setDrawable(loadDrawable(emote.getUrl(), emoteSize));
                        }
                    } else {
                        // With animation off, a GIF from Glide is frozen to its first frame only
                        // when the emote is marked loaded, as 7TV animated emotes are; any other
                        // drawable is kept as returned.
                        Drawable d = loadDrawable(emote.getUrl(), emoteSize);
                        if (d instanceof GifDrawable && emote.isLoaded())
                            d = toStaticDrawable(((GifDrawable)d));

                        emote.setDrawable(d);
                    }

                    emote.addVariant(variant);
                    foundEmotes.add(emote);
                    cachedEmotes.put(emoteName, emote);
                }
            } catch (Exception e) { e.printStackTrace(); }
        }

        return foundEmotes;
    }

    /**
     * The search is skipped when nothing has been merged, so the empty default pattern is never
     * run against the message.
     */
    protected List<ChatEmote> findMergedEmotes(String msg) {
        if (mergedEmotes != null && mergedEmotes.size() > 0) {
            return findEmotesIn(emotePattern, mergedEmotes, msg);
        }

        return new ArrayList<>();
    }

    /**
     * Runs with globalPattern, which stays the empty pattern until loadGlobalEmotes builds it.
     */
    protected List<ChatEmote> findGlobalEmotes(String msg) {
        if (globalEmotes != null) {
            return findEmotesIn(globalPattern, globalEmotes, msg);
        }

        return new ArrayList<>();
    }

    /**
     * Each slash-separated entry has the form id:positions. For example, "25:0-4,12-16/1902:6-10"
     * gives emote 25 with variants 0-4 and 12-16, and emote 1902 with variant 6-10. Entries
     * without exactly one colon are skipped. createTwitchEmote builds each emote and loads its
     * image.
     */
    protected List<ChatEmote> parseTwitchEmotesTag(String tag) {
        List<ChatEmote> twitchEmotes = new ArrayList<>();
        try {
            Matcher m = twitchEmotePattern.matcher(tag);
            String tagValue = null;
            while (m.find()) {
                tagValue = m.group();
                // [^;]+ cannot match empty text, so this check is only a guard. A missing or empty
                // emotes= tag gives no match and so returns an empty list.
                if (tagValue == null || tagValue.isEmpty())
                    return twitchEmotes;
                String[] emotesMessage = tagValue.split("/");
                if (emotesMessage.length > 0) {
                    for (String emoteMessage : emotesMessage) {
                        String[] emoteMessageParts = emoteMessage.split(":");
                        ChatEmote emoteObj = null;
                        if (emoteMessageParts.length == 2) {
                            String emoteId = emoteMessageParts[0];
                            String rawPos = emoteMessageParts[1];
                            List<String> positions = Arrays.asList(rawPos.split(","));

                            emoteObj = createTwitchEmote(emoteId, positions);
                        }

                        if (emoteObj != null)
                            twitchEmotes.add(emoteObj);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }

        return twitchEmotes;
    }

    /**
     * Each item has the form "id;start;end", and items without exactly three parts are skipped.
     * Ranges that share an id are merged by a linear search. So "25;0;4" and "25;12;16" yield a
     * single emote 25 with variants 0-4 and 12-16, and its image is loaded once.
     */
    protected List<ChatEmote> parseTwitchEmoteRanges(List<String> ranges) {
        List<ChatEmote> emotes = new ArrayList<>();

        for (String item : ranges) {
            String[] rangeParts = item.split(";");
            if (rangeParts.length != 3)
                continue;

            String emoteId = rangeParts[0];
            String startIndex = rangeParts[1];
            String endIndex = rangeParts[2];

            boolean saved = false;
            ChatEmote existing = null;
            for (ChatEmote emote : emotes) {
                if (emote.getEmoteId().equals(emoteId)) {
                    saved = true;
                    existing = emote;
                    break;
                }
            }

            if (saved)
                existing.addVariant(startIndex + "-" + endIndex);
            else {
                ArrayList<String> rangeList = new ArrayList<>();
                rangeList.add(startIndex + "-" + endIndex);
                ChatEmote emote = createTwitchEmote(emoteId, rangeList);
                if (emote == null)
                    continue;

                emotes.add(emote);
            }
        }

        return emotes;
    }


    /**
     * Loads every version of the channel's subscriber badge set, keyed by version id and sized to
     * badgeSize. Returns null when the API gives nothing, when no versions are found, or when a
     * failure comes before any badge is stored. A failure partway through returns the badges
     * loaded so far. A version whose image fails to load maps to null.
     */
    HashMap<String, Drawable> fetchSubscriberBadges() {
        HashMap<String, Drawable> badges = new HashMap<>();

        try {
            JsonObject result = TwitchApi.getChatBadges(contextRef.get(), channelId);
            if (result == null)
                return null;

            ErrorReporter.logWithPriority("channel_id", channelId);

            JsonArray data = result.get("data").getAsJsonArray();
            if (data == null)
                return null;

            for (JsonElement badge : data) {
                JsonObject badgeObj = (JsonObject) badge;
                if (badgeObj.get("set_id").getAsString().equals("subscriber")) {
                    JsonArray versions = badgeObj.get("versions").getAsJsonArray();

                    for (JsonElement version : versions) {
                        JsonObject versionObj = (JsonObject) version;
                        String id = versionObj.get("id").getAsString();
                        String imageUrl = versionObj.get("image_url_4x").getAsString();
                        Drawable d = loadDrawable(imageUrl, badgeSize);
                        badges.put(id, d);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }

        return badges.size() > 0 ? badges : null;
    }


    /**
     * No URL is passed in, so the image URL is read back from the built emote. An id containing
     * emotesv2_ is treated as possibly animated. With animation on, the GIF decoder is tried
     * first. If it fails, a static Glide drawable is used and active and loaded are cleared. If
     * that also fails, the emote is returned still active and with no image. Any other case loads
     * a static drawable, and an empty URL returns the emote with nothing loaded.
     */
    protected ChatEmote createTwitchEmote(String emoteId, List<String> positions) {
        boolean emoteIsAnimated = emoteId.contains("emotesv2_");

        ChatEmote emote = new ChatEmote.EmoteBuilder()
                .setProvider(ChatEmote.EmoteProvider.TWITCH)
                .setId(emoteId)
                .setVariants(positions)
                .setActive(emoteIsAnimated)
                .build();

        String url = emote.getUrl();
        if (url == null || url.length() == 0)
            return emote;

        if (emote.isActive() && animateGifs) {
            pl.droidsonroids.gif.GifDrawable gifDrawable = loadGif(emote.getUrl());
            if (gifDrawable != null) {
                emote.setGifDrawable(gifDrawable);
                emote.setLoaded(true);
            } else {
                Drawable drawable = loadDrawable(emote.getUrl(), emoteSize);
                if (drawable != null) {
                    emote.setDrawable(drawable);
                    emote.setActive(false);
                    emote.setLoaded(false);
                }
            }
        } else {
            emote.setActive(false);
            emote.setLoaded(false);
            emote.setDrawable(loadDrawable(emote.getUrl(), emoteSize));
        }

        return emote;
    }

    /**
     * Replaces the channel's 7TV map only on a non-empty result, so a failed or empty fetch keeps
     * the previous set. The new names become searchable only after rebuildMergedEmotes runs.
     */
    public void load7tvChannelEmotes() {
        Map<String, ChatEmote> emoteMap = fetch7tvEmotes(PlayerUtils.ChatScope.CHANNEL, "https://7tv.io/v3/users/twitch/" + this.channelId);
        if (emoteMap != null && emoteMap.size() > 0) {
            seventvChannelEmotes = emoteMap;
            Log.d("ChatEmoteManager", "load7tvChannelEmotes: " + emoteMap.size());
        }
    }

    /**
     * May return null, for a 404 body or an empty list; loadGlobalEmotes checks for this.
     */
    public Map<String, ChatEmote> load7tvGlobalEmotes() {
        Map<String, ChatEmote> emoteMap = fetch7tvEmotes(PlayerUtils.ChatScope.GLOBAL, seventvGlobalUrl);
        if (emoteMap != null)
            Log.d("ChatEmoteManager", "load7tvGlobalEmotes: " + emoteMap.size());

        return emoteMap;
    }

    /**
     * Returns the emoticons of the room's selected set, keyed by name, with each id prefixed FFZ.
     * For images it prefers size 4, then 2, then 1, and an emote offering none of these keeps an
     * empty URL. Returns null on a 404 body or on any failure outside the per-emote loop.
     */
    protected Map<String, ChatEmote> loadFfzEmotes(String url) {
        Map<String, ChatEmote> emotes = new HashMap<>();
        try {
            JsonObject result = Ion.with(contextRef.get())
                    .load(url)
                    .asJsonObject()
                    .get();

            if (result.get("status") != null) {
                if (result.get("status").getAsInt() == 404) {
                    // not found
                    return null;
                }
            }

            // The room's set field names which entry of sets holds its emoticons.
            String selectedSet = result.get("room").getAsJsonObject().get("set").getAsString();
            JsonArray emotesArray = result.get("sets").getAsJsonObject().get(selectedSet).getAsJsonObject().get("emoticons").getAsJsonArray();
            if (emotesArray == null)
                return emotes;

            for (int i = 0; i < emotesArray.size(); i++) {
                try {
                    JsonObject emote = emotesArray.get(i).getAsJsonObject();
                    String name = emote.get("name").getAsString();
                    String id = "FFZ" + emote.get("id").getAsString();
                    String emoteUrl = "";
                    try {
                        if (emote.getAsJsonObject("urls").has("4"))
                            emoteUrl = emote.getAsJsonObject("urls").get("4").getAsString();
                        else if (emote.getAsJsonObject("urls").has("2"))
                            emoteUrl = emote.getAsJsonObject("urls").get("2").getAsString();
                        else if (emote.getAsJsonObject("urls").has("1"))
                            emoteUrl = emote.getAsJsonObject("urls").get("1").getAsString();
                    } catch (Exception e) {
                        // emotes with unreadable urls are skipped silently
                        continue;
                    }

                    ChatEmote emoteObj = new ChatEmote.EmoteBuilder()
                            .setProvider(ChatEmote.EmoteProvider.FFZ)
                            .setId(id)
                            .setName(name)
                            .setUrl(emoteUrl)
                            .build();
                    emotes.put(name, emoteObj);
                } catch (Exception e) { e.printStackTrace(); ErrorReporter.reportException(e); }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
            return null;
        }

        return emotes;
    }

    /**
     * Fills the map from the shared array and then the channel array, so a name found in both
     * keeps the channel entry. The field is replaced only when at least one emote was found.
     */
    protected void loadBttvChannelEmotes() {
        Map<String, ChatEmote> emotes = new HashMap<>();
        String url = "https://api.betterttv.net/3/cached/users/twitch/" + this.channelId;
        try {
            JsonObject result = Ion.with(contextRef.get())
                    .load(url)
                    .asJsonObject()
                    .get();

            JsonArray sharedEmotesArray = result.getAsJsonArray("sharedEmotes");
            JsonArray channelEmotesArray = result.getAsJsonArray("channelEmotes");

            if (sharedEmotesArray != null && sharedEmotesArray.size() > 0) {
                emotes.putAll(parseBttvEmotes(sharedEmotesArray));
            }

            if (channelEmotesArray != null && channelEmotesArray.size() > 0) {
                emotes.putAll(parseBttvEmotes(channelEmotesArray));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }

        if (emotes.size() > 0) {
            bttvChannelEmotes = emotes;
        }
    }

    /**
     * The previous FFZ map is kept when the fetch returns null or an empty map.
     */
    protected void loadFfzChannelEmotes() {
        Map<String, ChatEmote> emotes = loadFfzEmotes("https://api.frankerfacez.com/v1/room/id/" + this.channelId);
        if (emotes != null && emotes.size() > 0)
            ffzChannelEmotes = emotes;
    }

    /**
     * Fetches the three global sets only while the static map is empty, so the first instance to
     * call this loads them for all. BTTV entries go in first, FFZ and 7TV add only new names, and
     * then globalPattern is compiled. If all three fetches come back empty, the map stays empty
     * and the next call tries again.
     */
    protected void loadGlobalEmotes() {
        Map<String, ChatEmote> bttv = null, ffz = null, seventv = null;
        if (globalEmotes.size() <= 0) {
            bttv = fetchBttvGlobalEmotes();
            ffz = loadFfzEmotes(ffzGlobalUrl);
            seventv = load7tvGlobalEmotes();
        } else
            return;

        globalEmotes.putAll(bttv);
        if (ffz != null && ffz.size() > 0)
            addGlobalEmotes(ffz);
        if (seventv != null && seventv.size() > 0)
            addGlobalEmotes(seventv);

        globalPattern = buildEmotePattern(globalEmotes);
    }

    /**
     * Makes a static copy of the GIF's first frame, used when animation is off.
     */
    private Drawable toStaticDrawable(GifDrawable d) {
        return new BitmapDrawable(contextRef.get().getResources(), d.getFirstFrame());
    }
}

/*
 * Holds one listed item, which is a live stream, a recorded video or a game entry, as a
 * Serializable set of fields filled by setters from API text. Several setters also derive display
 * fields as they store raw input. Timestamps are parsed with Joda-Time patterns, viewer counts are
 * grouped by the default locale, thumbnail templates get fixed sizes, and language codes look up a
 * flag in AppState.languageFlags. Getters build time labels on demand from stored instants: uptime
 * since startedAt, and live duration since the first markLiveStartedIfUnset call. The type field
 * drives getKind, getIdentifier and getStreamUrl, so it has to be set before any of them is
 * called.
 */
package app.stream;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import app.core.AppState;
import app.core.ErrorReporter;
import app.core.PlayerUtils;

public class Broadcast implements Serializable {

    private String streamType = "";
    private String title;
    private String game;
    private String uptime;
    /**
     * The quoted 'Z' only matches a literal Z character, so each parse site supplies the zone with
     * withZoneUTC().
     */
    private static final String createdAtPattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * The unquoted Z parses a numeric offset, and three millisecond digits are required.
     * setScheduledAt uses this pattern without withZoneUTC, so the parsed instant is returned in
     * the default zone.
     */
    private static final String scheduledPattern  = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private String languageCode;
    private String channelName = "";
    private String gameName = "";
    private String languageFlag = "";
    /**
     * Starts as an empty list, so getItems returns null only if setItems was given null.
     */
    private ArrayList<Emote> items = new ArrayList<Emote>();

    private long videoId;

    private String channelLogin;
    private String profileImageUrl;
    private String videoUrl;

    private String shareUrl;

    private String thumbnailUrl;
    private String largeThumbnailUrl;
    private String bannerUrl;
    private DateTime startedAt;
    private DateTime createdAt;
    private int durationSeconds;
    private int watched;
    private int followers;
    private int viewerCount;
    private int playCount;
    private int rowPosition;
    private int channelId;
    private long gameId;

    private PlayerUtils.StreamSource type;
    private PlayerUtils.BrowseSection searchMode;

    private String formattedDate;
    private DateTime publishedAt;

    private String language;
    private String subtitle;

    private String cachedPreview;
    private DateTime cachedAt;
    private boolean expired;

    private String viewerCountText;

    private String previewText = "";
    private DateTime liveSince;

    private String scheduledText;
    private DateTime scheduledAt;

    private boolean highlighted;
    private boolean live;
    private int sortOrder;

    /**
     * Each new duration is formatted at once, which keeps uptime in step with durationSeconds.
     */
    public void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = durationSeconds;
        refreshUptimeText();
    }

    /**
     * Formats durationSeconds as zero-padded HH:mm:ss. For example, 3725 normalizes to 1 h 2 min 5
     * s and prints 01:02:05, and 0 prints 00:00:00.
     */
    public void refreshUptimeText() {
        Seconds seconds = Seconds.seconds(durationSeconds);
        Period period = new Period(seconds);
        PeriodFormatter fmt = (new PeriodFormatterBuilder())
                .printZeroAlways().minimumPrintedDigits(2).appendHours().appendSeparator(":")
                .printZeroAlways().minimumPrintedDigits(2).appendMinutes().appendSeparator(":")
                .printZeroAlways().minimumPrintedDigits(2).appendSeconds().toFormatter();

        if (fmt != null) {
            this.uptime = fmt.print(period.normalizedStandard());
        } else {
            this.uptime = "";
        }
    }

    /**
     * Returns " (HH:mm)" measured from liveSince to now. It returns an empty string when liveSince
     * is unset, when the minutes field is still 0 (for example after 45 seconds), or when an
     * exception is caught and reported.
     */
    public String getLiveDurationSuffix() {
        try {
            if (liveSince == null) {
                return "";
            }

            DateTime now = DateTime.now();
            // PeriodType.time() folds days into hours, so 26 hours since liveSince prints as 26:00
            // rather than rolling over.
            Period p = new Period(liveSince, now).normalizedStandard(PeriodType.time());

            // Wenn der Minutenanteil der Dauer noch 0 ist:
            if (p.getMinutes() < 1) {
                return "";
            }

            PeriodFormatter fmt = new PeriodFormatterBuilder()
                    .printZeroAlways().minimumPrintedDigits(2).appendHours().appendSeparator(":")
                    .printZeroAlways().minimumPrintedDigits(2).appendMinutes()
                    .toFormatter();

            return fmt != null ? " (" + fmt.print(p) + ")" : "";
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
            return "";
        }
    }


    /**
     * Builds the label channel + " playing " + game, with absolute pixel sizes of 22, 15 and 18 on
     * the three parts. A null or empty channel name yields an empty builder.
     */
    public CharSequence getNowPlayingText() {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        if (getChannelName() != null && !getChannelName().isEmpty()) {
            // ===== Präfix =====
            builder.append(getChannelName());
            builder.setSpan(new AbsoluteSizeSpan(22), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // ===== "playing" =====
            SpannableStringBuilder middle = new SpannableStringBuilder();
            middle.append(" playing ");
            middle.setSpan(new AbsoluteSizeSpan(15), 0, middle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(middle);

            // ===== Spielname =====
            SpannableStringBuilder name = new SpannableStringBuilder();
            name.append(getGameName());
            name.setSpan(new AbsoluteSizeSpan(18), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(name);
        }

        return builder;
    }

    /**
     * Stores a grouped display string and, through setViewerCount, a numeric count parsed
     * separately from the same text. For example, "12345" gives "12,345" under an English default
     * locale and a count of 12345. "abc" gives "N/A" and 0, and null or empty text gives "" and 0.
     */
    public void setViewerCountText(String viewerCountText) {

        if (viewerCountText != null && !viewerCountText.isEmpty()) {
            try {
                int value = Integer.parseInt(viewerCountText);
                this.viewerCountText = String.format(Locale.getDefault(), "%,d", value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                this.viewerCountText = "N/A";
            }
        } else {
            this.viewerCountText = "";
        }

        setViewerCount(viewerCountText);
    }

    /**
     * Anything that Integer.parseInt rejects, including values beyond int range, falls back to 0.
     */
    public void setViewerCount(String viewerCountText) {

        if (viewerCountText != null && !viewerCountText.isEmpty()) {
            try {
                int value = Integer.parseInt(viewerCountText);
                this.viewerCount = value;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                this.viewerCount = 0;
            }
        } else {
            this.viewerCount = 0;
        }
    }

    /**
     * Shows the hours and minutes from startedAt to now in UTC, prefixed by a fixed code point and
     * a space. For example, 2 h 5 min prints the symbol, then " 02:05". Hours can exceed 24
     * because the period type is time only.
     */
    public String getUptimeLabel() {
        if (startedAt == null) return "";

        try {
            // Current UTC time
            DateTime now = new DateTime(DateTimeZone.UTC);

            // Calculate duration
            Period p = new Period(startedAt, now).normalizedStandard(PeriodType.time());

            // Format as HH:MM
            PeriodFormatter fmt = new PeriodFormatterBuilder()
                    .printZeroAlways()
                    .minimumPrintedDigits(2).appendHours().appendSeparator(":")
                    .printZeroAlways()
                    .minimumPrintedDigits(2).appendMinutes()
                    .toFormatter();

            return fmt != null ? new String(Character.toChars(0x1F557)) + " " + fmt.print(p): "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Integer percent watched, rounded down: 90 of 360 seconds gives 25. The result is 0 when
     * either value is not positive, and it is not capped at 100.
     */
    public int getWatchedPercent() {
        try {
            if (watched > 0 && durationSeconds > 0) {
                return watched * 100 / durationSeconds;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
        return 0;
    }

    /**
     * Stores the first run of digits that fits in a long, so "v123456" gives 123456. If no run
     * parses, the whole string is tried, and 0 is stored on failure. The input must not be null,
     * because Pattern.matcher rejects null.
     */
    public void parseVideoId(String videoGQLId)
    {
        Matcher m = Pattern.compile("\\d+").matcher(videoGQLId);
        // A digit run too long for a long fails to parse, and the loop moves on to the next run.
        while (m.find()) {
            try {
                this.videoId = Long.parseLong(m.group()); // extract and convert to long
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            this.videoId = Long.parseLong(videoGQLId);
        } catch (Exception e) {
            e.printStackTrace();
            this.videoId = 0;
        }
    }

    /**
     * The input must not be null. The {width} and {height} placeholders become 800 and 450.
     */
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl.replace("{width}", "800").replace("{height}", "450");
    }

    /**
     * Reads searchMode, so setSearchMode must run first. For game search results, the fixed 52x72
     * size segment is also rewritten to 272x380 before the placeholders are filled.
     */
    public void setLargeThumbnailUrl(String thumbnailUrl) {
        if (searchMode == PlayerUtils.BrowseSection.SEARCH_GAME) {
            largeThumbnailUrl = thumbnailUrl
                    .replace("52x72", "272x380")
                    .replace("{width}", "272")
                    .replace("{height}", "380");
        } else {
            largeThumbnailUrl = thumbnailUrl
                    .replace("{width}", "272")
                    .replace("{height}", "380");
        }
    }

    /**
     * Sets createdAt (UTC).
     */
    public void setCreatedAt(String createdAt) {
        // If parsing fails, createdAt keeps its previous value.
        try {
            this.createdAt = DateTimeFormat.forPattern(Broadcast.createdAtPattern)
                    .withZoneUTC()
                    .parseDateTime(createdAt);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stamps the preview with the current UTC time, which opens the 15-minute window that
     * getCachedPreview checks.
     */
    public void setCachedPreviewNow(String cachedPreview) {
        this.cachedPreview = cachedPreview;
        this.cachedAt = new DateTime(DateTimeZone.UTC);
    }

    /**
     * Restores a preview with a caller-given timestamp. A null lastUpdatedAt makes
     * getCachedPreview return null.
     */
    public void setCachedPreview(String previewUrl, DateTime lastUpdatedAt) {
        this.cachedPreview = previewUrl;
        this.cachedAt = lastUpdatedAt;
    }

    /**
     * For GAME, the game name is URL-encoded in UTF-8, and the encoder's + for a space becomes
     * %20, so "Just Chatting" ends in Just%20Chatting. A literal + is already %2B and is left
     * alone. Every other type links to the channel login. Null is returned only if encoding
     * throws.
     */
    public String getStreamUrl() {
        if (this.type == PlayerUtils.StreamSource.GAME) {
            try {
                return "https://www.twitch.tv/directory/game/" +
                        URLEncoder.encode(gameName, StandardCharsets.UTF_8.toString()).replace("+","%20");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                ErrorReporter.reportException(e);
            }
            return null;
        } else {
            return "https://www.twitch.tv/" + this.channelLogin;
        }
    }

    /**
     * A null code or a null flag table leaves every field unchanged. A code found with a non-empty
     * code point list sets languageFlag from those code points. Any other non-empty code is only
     * upper-cased, and an empty code becomes N/A.
     */
    public void setLanguageCode(String languageCode) {
        if (languageCode == null || AppState.languageFlags == null) { return; }
        try {
            if (!AppState.languageFlags.isEmpty() && !languageCode.isEmpty() && AppState.languageFlags.containsKey(languageCode)) {
                Integer[] flag = AppState.languageFlags.get(languageCode);
                String unicodeFlag = "";
                if (flag.length > 0) {
                    // Each entry is a code point that may lie above U+FFFF, so Character.toChars
                    // can yield two chars. The points are appended in table order.
                    for (int cp : flag) {
                        unicodeFlag += new String(Character.toChars(cp));
                    }
                    this.languageFlag = unicodeFlag;
                    this.languageCode = languageCode.toUpperCase();
                    return;
                }
            }

            // Reached when the code is not in the table or its list is empty. In that case
            // languageFlag keeps whatever it held before.
            if (!languageCode.isEmpty()) {
                this.languageCode = languageCode.toUpperCase();
            } else {
                this.languageCode = "N/A";
            }

        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
            this.languageCode = "N/A";
        }
    }


    /**
     * Groups followers by the default locale; for example, 1500 prints as 1,500 in English.
     */
    public String getFormattedFollowers() {
        try {
            return String.format(Locale.getDefault(), "%,d", getFollowers());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Both fields are set together only on a successful parse. A malformed string clears both, so
     * scheduledText is "" whenever scheduledAt was reset to null.
     */
    public void setScheduledAt(String scheduledText) {
        try {
            DateTime scheduledAt = DateTimeFormat.forPattern(Broadcast.scheduledPattern).parseDateTime(scheduledText);
            this.scheduledText = scheduledText;
            this.scheduledAt = scheduledAt;
        } catch (IllegalArgumentException e) {
            e.getStackTrace();
            this.scheduledText = "";
            this.scheduledAt = null;
        }
    }

    /**
     * On success, formattedDate gets the abbreviated month, day and year of the UTC date, with
     * month names from the default locale. On failure, formattedDate is emptied but publishedAt
     * keeps its previous value.
     */
    public void setPublishedAt(String publishedText) {
        try {
            DateTime publishedAt = DateTimeFormat.forPattern(Broadcast.createdAtPattern)
                    .withZoneUTC().parseDateTime(publishedText);
            this.publishedAt = publishedAt;
            this.formattedDate = DateTimeFormat.forPattern("MMM dd, yyyy").print(publishedAt);
        } catch (IllegalArgumentException e) {
            e.getStackTrace();
            this.formattedDate = "";
        }
    }

    /**
     * type must be set first, because a switch on a null enum throws NullPointerException. GAME
     * and any other source map to null.
     */
    public PlayerUtils.ContentType getKind() {
        switch (type) {
            case STREAM:
                return PlayerUtils.ContentType.LIVE;
            case VOD:
                return PlayerUtils.ContentType.VOD;
            default:
                return null;
        }
    }

    /**
     * Sets startedAt (UTC).
     */
    public void setStartedAtText(String startedAtText) {
        // If parsing fails, startedAt is left unchanged. getUptimeLabel then keeps using the old
        // value, or returns "" if there was none.
        try {
            this.startedAt = DateTimeFormat.forPattern(Broadcast.createdAtPattern)
                    .withZoneUTC()
                    .parseDateTime(startedAtText);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the preview only while fewer than 15 whole minutes have passed since cachedAt. At 14
     * minutes it is returned; at 15 the preview is dropped and null is returned, so callers must
     * be ready to fetch a new one.
     */
    public String getCachedPreview() {
        if (this.cachedAt != null) {
            DateTime nowAt = new DateTime(DateTimeZone.UTC);
            int elapsedMinutes = Minutes.minutesBetween(this.cachedAt, nowAt).getMinutes();
            if (elapsedMinutes >= 15) {
                this.cachedPreview = null;
                setExpired(false);
                return null;
            }

            return this.cachedPreview;
        } else {
            return null;
        }
    }

    /**
     * Only the first call sets liveSince; later calls keep it, so getLiveDurationSuffix measures
     * from that first call.
     */
    public void markLiveStartedIfUnset() {
        if (liveSince == null)
            liveSince = DateTime.now();
    }

    /**
     * When highlighted is set, the flag is prefixed with AppState.highlightCodePoint and a space.
     */
    public String getFormattedLanguage() {
        if (highlighted) {
            return new String(Character.toChars(AppState.highlightCodePoint)) + " " + this.languageFlag;
        }
        return languageFlag;
    }

    public void setTitle(String title) {
        // title must not be null. Only \n is removed; \r stays.
        this.title = title.replace("\n", "");
    }

    /**
     * Returns the channel login for streams, the video id as text for videos, and null otherwise.
     * Like getKind, it needs type to be set.
     */
    public String getIdentifier() {
        switch (type) {
            case STREAM:
                return getChannelLogin();
            case VOD:
                return getVideoId() + "";
            default:
                return null;
        }
    }

    /**
     * Variant for templates whose placeholders are %{width} and %{height}; a bare {width} is left
     * as it is.
     */
    public void setThumbnailUrlPercent(String thumbnailUrl) {

        this.thumbnailUrl = thumbnailUrl.replace("%{width}", "800").replace("%{height}", "450");
    }

    public String getFormattedDate() {
        return this.formattedDate;
    }

    public DateTime getPublishedAt() {
        return this.publishedAt;
    }

    public void setWatched(int watched) {
        this.watched = watched;
    }

    public DateTime getStartedAt() {
        return startedAt;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getStreamType() {
        return streamType;
    }

    public void setItems(ArrayList<Emote> items) {
        this.items = items;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getGame() {
        return game;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setSortOrder(int pos) {
        sortOrder = pos;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getUptime() {
        return uptime;
    }

    public ArrayList<Emote> getItems() {
        return items;
    }

    public String getFormattedViewerCount() {
        return viewerCountText;
    }

    public int getViewerCount() {
        return viewerCount;
    }

    public int getPlayCount() {
        return playCount;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isHighlighted() {
        return this.highlighted;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public void setType(PlayerUtils.StreamSource type) {
        this.type = type;
    }

    public void setSearchMode(PlayerUtils.BrowseSection searchMode) {
        this.searchMode = searchMode;
    }

    /**
     * The order of the replacements matters. The + sign is escaped first, so the + signs produced
     * from spaces survive: "A + B&C" becomes A+%2B+B%26C.
     */
    public String getEncodedGameName() {
        return gameName.replace("+", "%2B").replace(" ", "+").replace("&", "%26");
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setChannelLogin(String channelLogin) {
        this.channelLogin = channelLogin;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public long getVideoId() {
        return videoId;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Falls back to the large URL only when the regular thumbnail URL is null.
     */
    public String getThumbnailUrlOrLarge() {
        return thumbnailUrl == null && largeThumbnailUrl != null ? largeThumbnailUrl : thumbnailUrl;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public String getLargeThumbnailUrl() {
        return this.largeThumbnailUrl;
    }

    public PlayerUtils.StreamSource getType() { return type; }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public PlayerUtils.BrowseSection getSearchMode() {
        return searchMode;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setGameId(long gameId) {
        this.gameId = gameId;
    }

    public String getChannelLogin() {
        return channelLogin;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    /**
     * Built from channelLogin, the same way as the non-GAME branch of getStreamUrl.
     */
    public String getChatUrl() {
        return "https://www.twitch.tv/"+this.channelLogin+"/chat";
    }

    public String getLanguage() {
        return this.language;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setRowPosition(int rowPosition) {
        this.rowPosition = rowPosition;
    }

    public int getFollowers() {
        return followers;
    }

    public String getGameName() {
        return gameName;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public long getGameId() {
        return gameId;
    }

    public void setFormattedDate(String formattedDate) {
        this.formattedDate = formattedDate;
    }

    public DateTime getCachedAt() {
        return cachedAt;
    }

    /**
     * Takes a ready DateTime as it is, whereas setStartedAtText parses text as UTC.
     */
    public void setStartedAt(DateTime startedAt) {
        this.startedAt = startedAt;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public int getRowPosition() {
        return rowPosition;
    }

    public DateTime getScheduledAt() {
        return scheduledAt != null ? scheduledAt : null;
    }

    public void setGame(String game) {
        this.game = game;
    }



}

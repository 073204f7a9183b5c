/*
 * Holds process-wide state in mutable public static fields: session and user identity, toggles for
 * browse rows, layout sizes, filters and theme values. Static factory methods build lookup tables
 * for language names, flag code points and chat size profiles, and each call returns a new HashMap
 * that a caller may change without affecting other callers. loadUserToken fills authToken from the
 * "User" shared preferences.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

import app.stream.Rendition;

/**
 * Has only static members, so it keeps no per-instance state.
 */
public final class AppState {
    public static boolean userLoggedOut;
    /**
     * Default size pair of 800 by 450, a 16:9 ratio.
     */
    public static int defaultWidth = 800;
    public static int defaultHeight = 450;
    /**
     * Default chat panel size in pixels, width then height.
     */
    public static int chatWidth = 245;
    public static int chatHeight = 342;
    public static boolean showLanguageRowGames;
    public static DateTime lastSyncTime;
    public static boolean useFiltering;
    /**
     * Starts null until assigned; it is separate from the new map that getLanguageFlags builds on
     * each call.
     */
    public static HashMap<String, Integer[]> languageFlags;
    public static int autoRefreshMinutes;
    public static int accentColor;
    public static String[] supportedLanguages;
    public static String[] supportedRegions;
    public static int[] presetWidths;
    public static int[] presetHeights;
    /**
     * Empty until loadUserToken copies the stored token in.
     */
    public static String authToken = "";
    public static String region = "";
    public static String country = "";
    public static String language = "";
    public static String channelName = "";
    public static boolean wasInBackground;
    public static boolean isCompactMode;
    public static String channelId = "";
    public static boolean favoritesInFrontOfFollowed;
    public static String versionName;
    public static int versionCode;
    public static String userId = "";
    public static String userLogin = "";
    public static boolean isLoggedIn;
    public static boolean onboardingPending;
    public static boolean autoRefresh;
    public static boolean showTopGames = true;
    public static boolean showTopStreams = true;
    public static boolean showFollowed = true;
    public static boolean showLiveStreamHistory = true;
    public static boolean showFollowedGames = true;
    public static boolean showFollowedChannels = true;
    public static boolean showPastBroadcasts = true;
    public static boolean showVodHistory;
    public static boolean showLanguageRow;
    public static int highlightCodePoint;
    /**
     * A single shared, mutable list; every change is seen by all code that reads this field.
     */
    public static List<String> favoriteChannelIds = new ArrayList<>();
    public static boolean isDebugModeUnused = false;
    /**
     * Null until a state object is assigned.
     */
    public static SubscriptionState streamSettingsState = null;
    public static boolean languageRowAsPrimary = false;
    public static boolean DARK_THEME = false;
    public static int themeColor = 11088;
    public static String userDisplayName = "";
    public static String sessionId = "";
    public static String userProfileImageUrl = "";
    public static String languageName = "";
    public static String lastStream = "";
    public static String[] FILTER_CHANNELS;
    public static String[] FILTER_CATEGORIES;
    public static boolean filterReruns;
    public static int[] streamPreviewResolution;
    public static int[] peekviewPreviewResolution;
    public static boolean showErrors;

    /**
     * getLanguageFlags has a "hi" key that this map lacks, so a lookup here for "hi" returns null.
     */
    public static final HashMap<String, String> getLanguageNames() {
        HashMap<String, String> languageNames = new HashMap<>();
        languageNames.put("en", "English");
        languageNames.put("da", "Dansk");
        languageNames.put("de", "Deutsch");
        languageNames.put("es", "Español");
        languageNames.put("fr", "Français");
        languageNames.put("it", "Italiano");
        languageNames.put("hu", "Magyar");
        languageNames.put("nl", "Nederlands");
        languageNames.put("no", "Norsk");
        languageNames.put("pl", "Polski");
        languageNames.put("pt", "Português");
        languageNames.put("ro", "Română");
        languageNames.put("sk", "Slovenčina");
        languageNames.put("fi", "Suomi");
        languageNames.put("sv", "Svenska");
        languageNames.put("vi", "Tiếng Việt");
        languageNames.put("tr", "Türkçe");
        languageNames.put("cs", "Čeština");
        languageNames.put("el", "Ελληνικά");
        languageNames.put("bg", "Български");
        languageNames.put("ru", "Русский");
        languageNames.put("ar", "العربية");
        languageNames.put("th", "ภาษาไทย");
        languageNames.put("zh", "中文");
        languageNames.put("zh-hk", "中文(粵語)");
        languageNames.put("ja", "日本語");
        languageNames.put("ko", "한국어");
        languageNames.put("asl", "American Sign Language");
        languageNames.put("other", "Other");
        return languageNames;
    }

    // regional indicator code points that make up each language's flag emoji
    public static final HashMap<String, Integer[]> getLanguageFlags() {
        // Every key has exactly two code points except "asl" and "other", which get empty arrays,
        // so callers must handle a zero-length flag.
        HashMap<String, Integer[]> languageFlags = new HashMap<>();
        languageFlags.put("en", new Integer[]{127468, 127463});
        languageFlags.put("da", new Integer[]{127465, 127472});
        languageFlags.put("de", new Integer[]{127465, 127466});
        languageFlags.put("es", new Integer[]{127466, 127480});
        languageFlags.put("fr", new Integer[]{127467, 127479});
        languageFlags.put("it", new Integer[]{127470, 127481});
        languageFlags.put("hu", new Integer[]{127469, 127482});
        languageFlags.put("nl", new Integer[]{127475, 127473});
        languageFlags.put("no", new Integer[]{127475, 127476});
        languageFlags.put("pl", new Integer[]{127477, 127473});
        languageFlags.put("pt", new Integer[]{127477, 127481});
        languageFlags.put("ro", new Integer[]{127479, 127476});
        languageFlags.put("sk", new Integer[]{127480, 127472});
        languageFlags.put("fi", new Integer[]{127467, 127470});
        languageFlags.put("sv", new Integer[]{127480, 127466});
        languageFlags.put("vi", new Integer[]{127483, 127475});
        languageFlags.put("tr", new Integer[]{127481, 127479});
        languageFlags.put("cs", new Integer[]{127464, 127487});
        languageFlags.put("el", new Integer[]{127468, 127479});
        languageFlags.put("bg", new Integer[]{127463, 127468});
        languageFlags.put("ru", new Integer[]{127479, 127482});
        languageFlags.put("ar", new Integer[]{127480, 127462});
        languageFlags.put("th", new Integer[]{127481, 127469});
        languageFlags.put("zh", new Integer[]{127464, 127475});
        languageFlags.put("zh-hk", new Integer[]{127469, 127472});
        languageFlags.put("ja", new Integer[]{127471, 127477});
        languageFlags.put("ko", new Integer[]{127472, 127479});
        languageFlags.put("hi", new Integer[]{127470, 127475});
        languageFlags.put("asl", new Integer[0]);
        languageFlags.put("other", new Integer[0]);
        return languageFlags;
    }

    /**
     * True only when versionName differs from "1.5.9" and versionCode is below 140; e.g. "1.5.8"
     * with code 139 gives true, and with code 140 gives false. versionName has no default value,
     * so calling this before it is set throws NullPointerException.
     */
    public static final boolean needsUpdate() {
        return !versionName.equals("1.5.9") && 140 > versionCode;
    }

    /**
     * Keys are not in size order. "6" has the smallest values, then "5" down to "1", then "0",
     * then "7" up to "12", which has the largest. Each step changes the first value by 1, the next
     * two by 3 and the last by 16; e.g. "0" gives 16.0f, 46, 46, 257 and "1" gives 15.0f, 43, 43,
     * 241.
     */
    public static final HashMap<String, Rendition> getChatSizeProfiles() {
        HashMap<String, Rendition> map = new HashMap<>();
        map.put("12", new Rendition(22.0f, 64, 64, 353));
        map.put("11", new Rendition(21.0f, 61, 61, 337));
        map.put("10", new Rendition(20.0f, 58, 58, 321));
        map.put("9", new Rendition(19.0f, 55, 55, 305));
        map.put("8", new Rendition(18.0f, 52, 52, 289));
        map.put("7", new Rendition(17.0f, 49, 49, 273));
        map.put("0", new Rendition(16.0f, 46, 46, 257));
        map.put("1", new Rendition(15.0f, 43, 43, 241));
        map.put("2", new Rendition(14.0f, 40, 40, 225));
        map.put("3", new Rendition(13.0f, 37, 37, 209));
        map.put("4", new Rendition(12.0f, 34, 34, 193));
        map.put("5", new Rendition(11.0f, 31, 31, 177));
        map.put("6", new Rendition(10.0f, 28, 28, 161));
        return map;
    }

    /**
     * A missing TOKEN leaves authToken empty.
     */
    public static final void loadUserToken(Context context) {
        // Reads the private "User" preferences file, where the token is stored under the key
        // "TOKEN".
        SharedPreferences pref = context.getSharedPreferences("User", Context.MODE_PRIVATE);
        if (pref != null) {
            // Overwrites any token already held in memory, even one set earlier in this process.
            authToken = pref.getString("TOKEN", "");
        }
    }
}

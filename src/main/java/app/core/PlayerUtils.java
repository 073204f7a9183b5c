/*
 * Groups the player's enums with static lookups that turn a video quality into a pixel size, a
 * server name into a city name, and an opacity level into a pair of color resource ids. Each
 * lookup builds its result fresh on every call and keeps no state.
 */
package app.core;

import com.zalneno.s0undtv.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only static members and nested enums, with no instance state.
 */
public final class PlayerUtils {
    public enum SidebarMode {
        None,
        Chat,
        MultiView
    }

    public enum SubscriptionType {
        NULL,
        NORMAL_SUB,
        GIFTED_SUB
    }

    public enum BrowseSection {
        NULL,
        TOP_GAMES,
        FEATURED,
        LANGUAGE,
        FOLLOWED_GAMES,
        FOLLOWED,
        FOLLOWED_CHANNELS,
        SEARCH_STREAM,
        GAME,
        GAME_LANGUAGE,
        TOP_STREAMS,
        SETTINGS,
        VOD_CHANNEL_ARCHIVED,
        VOD_CHANNEL_HIGHLIGHTS,
        VOD_CHANNEL_UPLOADED,
        PAST_BROADCAST,
        SEARCH_CHANNEL,
        SEARCH_GAME,
        VOD_HISTORY,
        LIVE_CHANNEL_HISTORY
    }

    public enum StreamSource {
        STREAM,
        GAME,
        CHANNEL,
        VOD
    }

    public enum StreamQuality {
        AUTO,
        AUTO_1080P,
        AUTO_720P,
        AUTO_480P,
        SOURCE
    }

    public enum PlayerAction {
        NONE,
        SHOW_HIDE_CHAT,
        MODIFY_CHAT,
        MODIFY_MULTIVIEW,
        VIDEO_SIZE,
        FAST_FORWARD,
        PLAYER_INFO,
        SEND_MESSAGE,
        VIDEO_QUALITY,
        EXTERNAL_PLAYER,
        SAVE_POSITION_FOR_VOD,
        PAUSE_CHAT,
        CHANGE_CHAT_BACKGROUND,
        SWAP_CHAT,
        PLAY_PAUSE,
        VOLUME_CONTROL,
        SEARCH,
        STREAM_NAVIGATION_PREV,
        STREAM_NAVIGATION_PREV_MV,
        STREAM_NAVIGATION_NEXT,
        STREAM_NAVIGATION_NEXT_MV,
        SWAP_MULTIVIEW,
        SWAP_MV_AUDIO,
        CHAT_BACKGROUND_OPACITY
    }

    /**
     * Mapped to color resources by getOpacityColors; the steps in the resources are not linear in
     * the percentage.
     */
    public enum OpacityLevel {
        PERC_0,
        PERC_10,
        PERC_20,
        PERC_30,
        PERC_40,
        PERC_50,
        PERC_60,
        PERC_70,
        PERC_80,
        PERC_90,
        PERC_100
    }

    public enum ModerationAction {
        DO_NOTHING,
        GREY_IT_OUT,
        REPLACE_IT
    }

    public enum ChatFontSize {
        SIZE1,
        SIZE2,
        SIZE3,
        SIZE4,
        SIZE5
    }

    public enum ChatTheme {
        NORMAL,
        BRIGHT,
        DARK,
        MAIN_BACKGROUND
    }

    public enum ChatScope {
        CHANNEL,
        GLOBAL
    }

    public enum PlayerLayout {
        NORMAL,
        MULTIWATCH_NORMAL,
        MULTIWATCH_BOTTOMBAR
    }

    /**
     * Declaration order is not size order: PERC_5, PERC_10 and PERC_15 come after PERC_100, so
     * ordinal() and values() do not give ascending scales.
     */
    public enum WindowScale {
        PERC_25,
        PERC_33,
        PERC_50,
        PERC_66,
        PERC_75,
        PERC_100,
        PERC_5,
        PERC_10,
        PERC_15
    }

    /**
     * Declared in clockwise order from the right top, so neighbours in the list are neighbours on
     * the screen.
     */
    public enum ScreenCorner {
        RIGHT_TOP,
        RIGHT_MIDDLE,
        RIGHT_BOTTOM,
        BOTTOM_CENTER,
        LEFT_BOTTOM,
        LEFT_MIDDLE,
        LEFT_TOP,
        TOP_CENTER
    }

    public enum ContentType {
        LIVE,
        VOD
    }

    public enum VideoQuality {
        Q_720P,
        Q_480P,
        Q_360P
    }

    public enum VideoScaleMode {
        NORMAL,
        FIT_TO_SCREEN,
        CENTER_CROP
    }

    public enum EdgeRegion {
        NONE,
        TOKYO
    }

    /**
     * Q_720P and any other value not matched above fall to 1280x720; a null argument throws
     * NullPointerException at the switch.
     */
    public static final int[] getVideoResolution(VideoQuality quality) {
        switch (quality) {
            case Q_480P:
                return new int[]{852, 480};
            case Q_360P:
                return new int[]{640, 360};
            default:
                return new int[]{1280, 720};
        }
    }

    // maps the last letter group of a server name (an airport code) to its city
    public static final String getCityName(String server) {
        // Stays "" when the server has no letter group or the last group is not a known code.
        String city = "";
        try {
            Matcher matcher = Pattern.compile("[a-zA-Z]+").matcher(server);
            String code = "";
            // Each match overwrites code, so only the last run of letters survives; e.g.
            // "edge12.fra05" finds "edge" then "fra", and returns "Frankfurt".
            while (matcher.find()) {
                code = matcher.group();
            }
            // The keys are lowercase and the lookup is case-sensitive, so "FRA" finds no city and
            // the result stays "".
            HashMap<String, String> cities = new HashMap<>();
            cities.put("hkg", "Hong Kong");
            cities.put("tyo", "Tokyo");
            cities.put("sin", "Singapore");
            cities.put("sel", "Seoul");
            cities.put("tpe", "Taipei");
            cities.put("bkk", "Bangkok");
            cities.put("syd", "Sydney");
            cities.put("vie", "Vienna");
            cities.put("prg", "Prague");
            cities.put("cph", "Copenhagen");
            cities.put("hel", "Helsinki");
            cities.put("mrs", "Marseille");
            cities.put("cdg", "Paris");
            cities.put("ber", "Berlin");
            cities.put("fra", "Frankfurt");
            cities.put("mil", "Milan");
            cities.put("ams", "Amsterdam");
            cities.put("osl", "Oslo");
            cities.put("waw", "Warsaw");
            cities.put("mad", "Madrid");
            cities.put("arn", "Stockholm");
            cities.put("lhr", "London");
            cities.put("ymq", "Quebec");
            cities.put("yto", "Toronto");
            cities.put("qro", "Queretaro");
            cities.put("rio", "Rio de Janeiro");
            cities.put("sao", "Sao Paulo");
            cities.put("dfw", "Dallas");
            cities.put("den", "Denver");
            cities.put("hou", "Houston");
            cities.put("iad", "Ashburn");
            cities.put("atl", "Atlanta");
            cities.put("ord", "Chicago");
            cities.put("mia", "Miami");
            cities.put("jfk", "New York");
            cities.put("lax", "Los Angeles");
            cities.put("phx", "Phoenix");
            cities.put("pdx", "Portland");
            cities.put("slc", "Salt Lake City");
            cities.put("sfo", "San Francisco");
            cities.put("sjc", "San Jose");
            cities.put("sea", "Seattle");
            String cityName = cities.get(code);
            if (cityName != null) {
                city = cityName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
        return city;
    }

    /**
     * Returns two color resource ids that are equal except at PERC_10, where the first is the 0%
     * color and the second is the 11% color; e.g. PERC_50 gives the 29% color twice. A null level
     * throws NullPointerException at the switch.
     */
    public static final int[] getOpacityColors(OpacityLevel opacity) {
        switch (opacity) {
            case PERC_0:
                return new int[]{R.color.black_opacity_0p, R.color.black_opacity_0p};
            case PERC_10:
                return new int[]{R.color.black_opacity_0p, R.color.black_opacity_11p};
            case PERC_20:
                return new int[]{R.color.black_opacity_11p, R.color.black_opacity_11p};
            case PERC_30:
                return new int[]{R.color.black_opacity_17p, R.color.black_opacity_17p};
            case PERC_40:
                return new int[]{R.color.black_opacity_23p, R.color.black_opacity_23p};
            case PERC_50:
                return new int[]{R.color.black_opacity_29p, R.color.black_opacity_29p};
            case PERC_60:
                return new int[]{R.color.black_opacity_37p, R.color.black_opacity_37p};
            case PERC_70:
                return new int[]{R.color.black_opacity_45p, R.color.black_opacity_45p};
            case PERC_80:
                return new int[]{R.color.black_opacity_55p, R.color.black_opacity_55p};
            case PERC_90:
                return new int[]{R.color.black_opacity_68p, R.color.black_opacity_68p};
            case PERC_100:
                return new int[]{R.color.black_opacity_100p, R.color.black_opacity_100p};
            default:
                return null;
        }
    }
}

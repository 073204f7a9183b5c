/*
 * Turns the global theme number AppState.themeColor, plus an accent index for themes 8 and 9, into
 * Android style ids and resolved ARGB colour ints. Static methods either overlay an accent style
 * onto an Activity's theme or return a base style id. Instance methods resolve colours through the
 * Context given at construction, and getThemeColor dispatches a PlayerUtils.ChatTheme role to one
 * of four private lookups. Accent styles follow the "prefs_accent_color" preference, read on each
 * call, while accent colours follow AppState.accentColor, so the two match only when both hold the
 * same index. Nothing is cached, and each call re-reads AppState.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.zalneno.s0undtv.R;

/**
 * Maps AppState.themeColor (0..9) to theme styles and colours. Only themes 8 and 9 have a
 * user-selectable accent. Themes 0..7 each have one fixed palette.
 */
public class ThemeHelper {

    /**
     * Used only by the instance colour lookups to reach Resources. It is not checked for null, so
     * it must be non-null before any lookup that resolves a resource; lookups that fall through to
     * the default 0 never touch it.
     */
    private Context context;

    /**
     * Keeps the given Context for the helper's lifetime, so passing an Activity keeps that
     * Activity reachable for as long as this helper is.
     */
    public ThemeHelper(Context context){
        this.context = context;
    }

    /**
     * Overlays an accent style chosen by the "prefs_accent_color" preference, only for theme
     * numbers 8 and 9. Every other theme number leaves the theme unchanged. The style is applied
     * with force set to true, so its attributes replace those already in the theme. Only views
     * inflated after this call pick it up.
     */
    public static void applyAccentTheme(Activity activity) {
        if (AppState.themeColor == 8 || AppState.themeColor == 9) {
            // The default SharedPreferences file belongs to the application, so reading it through
            // the application context gives the same values as reading it through the activity.
            Context c = activity.getApplicationContext();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
            if(sharedPreferences != null){
                // The preference is stored as a string, so it is parsed here. A missing key falls
                // back to "0", the red style. A non-numeric value throws NumberFormatException,
                // which this method does not catch. An index outside 0..6 matches no case below
                // and leaves the theme as it was.
                int selectedAccentIndex = Integer.parseInt(sharedPreferences.getString("prefs_accent_color", "0"));
                // Themes 8 and 9 each have seven styles in the same colour order, so index n means
                // the same colour in both branches.
                if(AppState.themeColor == 8){
                    // Example: theme 8 with the preference set to "3" applies
                    // ThemeAccent_DarkGrey_Green, while "7" applies nothing.
                    switch (selectedAccentIndex){
                        case 0: activity.getTheme().applyStyle(R.style.ThemeAccent_DarkGrey_Red, true); break;
                        case 1: activity.getTheme().applyStyle(R.style.ThemeAccent_DarkGrey_Blue, true); break;
                        case 2: activity.getTheme().applyStyle(R.style.ThemeAccent_DarkGrey_Purple, true); break;
                        case 3: activity.getTheme().applyStyle(R.style.ThemeAccent_DarkGrey_Green, true); break;
                        case 4: activity.getTheme().applyStyle(R.style.ThemeAccent_DarkGrey_Pink, true); break;
                        case 5: activity.getTheme().applyStyle(R.style.ThemeAccent_DarkGrey_Orange, true); break;
                        case 6: activity.getTheme().applyStyle(R.style.ThemeAccent_DarkGrey_Yellow, true); break;
                    }
                }
                // This is a separate if rather than an else, but themeColor holds only one value,
                // so at most one of the two switches runs.
                if(AppState.themeColor == 9){
                    switch (selectedAccentIndex){
                        case 0: activity.getTheme().applyStyle(R.style.ThemeAccent_NightMode_Red, true); break;
                        case 1: activity.getTheme().applyStyle(R.style.ThemeAccent_NightMode_Blue, true); break;
                        case 2: activity.getTheme().applyStyle(R.style.ThemeAccent_NightMode_Purple, true); break;
                        case 3: activity.getTheme().applyStyle(R.style.ThemeAccent_NightMode_Green, true); break;
                        case 4: activity.getTheme().applyStyle(R.style.ThemeAccent_NightMode_Pink, true); break;
                        case 5: activity.getTheme().applyStyle(R.style.ThemeAccent_NightMode_Orange, true); break;
                        case 6: activity.getTheme().applyStyle(R.style.ThemeAccent_NightMode_Yellow, true); break;
                    }
                }
            }
        }
    }

    /**
     * Leanback preference counterpart of applyAccentTheme. It uses the same preference read, the
     * same parse rules and the same seven-slot colour order, but overlays LeanbackPreferences*
     * accent styles. Because force is true, the accent attributes replace same-named ones already
     * in the theme, and a base style applied later with force would in turn replace the accent. So
     * the style from getLeanbackThemeResource has to be in the theme first. Themes other than 8
     * and 9, and indexes outside 0..6, change nothing.
     */
    public static void applyLeanbackAccentTheme(Activity activity) {
        if (AppState.themeColor == 8 || AppState.themeColor == 9) {
            Context c = activity.getApplicationContext();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
            if(sharedPreferences != null){
                // A missing key yields "0", which selects red, and a non-numeric value throws
                // NumberFormatException out of this method.
                int selectedAccentIndex = Integer.parseInt(sharedPreferences.getString("prefs_accent_color", "0"));
                if(AppState.themeColor == 8) {
                    switch (selectedAccentIndex) {
                        case 0: activity.getTheme().applyStyle(R.style.LeanbackPreferencesDarkGrey_Red, true); break;
                        case 1: activity.getTheme().applyStyle(R.style.LeanbackPreferencesDarkGrey_Blue, true); break;
                        case 2: activity.getTheme().applyStyle(R.style.LeanbackPreferencesDarkGrey_Purple, true); break;
                        case 3: activity.getTheme().applyStyle(R.style.LeanbackPreferencesDarkGrey_Green, true); break;
                        case 4: activity.getTheme().applyStyle(R.style.LeanbackPreferencesDarkGrey_Pink, true); break;
                        case 5: activity.getTheme().applyStyle(R.style.LeanbackPreferencesDarkGrey_Orange, true); break;
                        case 6: activity.getTheme().applyStyle(R.style.LeanbackPreferencesDarkGrey_Yellow, true); break;
                    }
                }
                if(AppState.themeColor == 9){
                    switch (selectedAccentIndex){
                        case 0: activity.getTheme().applyStyle(R.style.LeanbackPreferencesNightMode_Red, true); break;
                        case 1: activity.getTheme().applyStyle(R.style.LeanbackPreferencesNightMode_Blue, true); break;
                        case 2: activity.getTheme().applyStyle(R.style.LeanbackPreferencesNightMode_Purple, true); break;
                        case 3: activity.getTheme().applyStyle(R.style.LeanbackPreferencesNightMode_Green, true); break;
                        case 4: activity.getTheme().applyStyle(R.style.LeanbackPreferencesNightMode_Pink, true); break;
                        case 5: activity.getTheme().applyStyle(R.style.LeanbackPreferencesNightMode_Orange, true); break;
                        case 6: activity.getTheme().applyStyle(R.style.LeanbackPreferencesNightMode_Yellow, true); break;
                    }
                }
            }
        }
    }

    /**
     * Returns the bright colour for the current theme number. Themes 8 and 9 use the accent colour
     * rather than a fixed resource. A theme number outside 0..9 returns 0, which as an ARGB int is
     * fully transparent.
     */
    private int getBrightColor(){
        // Example: theme 3 resolves theme_green_bright. Themes 8 and 9 both end in getAccentColor,
        // so with AppState.accentColor 2 either one yields new_twitch_purple, and the bright
        // colour does not tell the two bases apart.
        int brightColor = 0;
        switch (AppState.themeColor){
            case 0:
                brightColor = context.getResources().getColor(R.color.theme_red_bright);
                break;
            case 1:
                brightColor = context.getResources().getColor(R.color.theme_blue_bright);
                break;
            case 2:
                brightColor = context.getResources().getColor(R.color.theme_purple_bright);
                break;
            case 3:
                brightColor = context.getResources().getColor(R.color.theme_green_bright);
                break;
            case 4:
                brightColor = context.getResources().getColor(R.color.theme_pink_bright);
                break;
            case 5:
                brightColor = context.getResources().getColor(R.color.theme_orange_bright);
                break;
            case 6:
                brightColor = context.getResources().getColor(R.color.theme_yellow_bright);
                break;
            case 7:
                brightColor = context.getResources().getColor(R.color.theme_grey_bright);
                break;
            case 8:
                brightColor = getAccentColor();
                break;
            case 9:
                brightColor = getAccentColor();
                break;
        }
        return brightColor;
    }

    /**
     * Theme 9 returns theme_night_mode, the same colour getMainBackgroundColor returns, so dark
     * and main background are identical there. Out-of-range theme numbers return 0.
     */
    private int getDarkColor(){
        // Each of themes 0..8 has its own dark resource. For example, theme 5 resolves
        // theme_orange_dark.
        int darkColor = 0;
        switch (AppState.themeColor){
            case 0:
                darkColor = context.getResources().getColor(R.color.theme_red_dark);
                break;
            case 1:
                darkColor = context.getResources().getColor(R.color.theme_blue_dark);
                break;
            case 2:
                darkColor = context.getResources().getColor(R.color.theme_purple_dark);
                break;
            case 3:
                darkColor = context.getResources().getColor(R.color.theme_green_dark);
                break;
            case 4:
                darkColor = context.getResources().getColor(R.color.theme_pink_dark);
                break;
            case 5:
                darkColor = context.getResources().getColor(R.color.theme_orange_dark);
                break;
            case 6:
                darkColor = context.getResources().getColor(R.color.theme_yellow_dark);
                break;
            case 7:
                darkColor = context.getResources().getColor(R.color.theme_grey_dark);
                break;
            // Unlike the bright and normal lookups, the dark colour for theme 8 is a fixed
            // resource, so the accent choice never changes it. The same holds for theme 9 below.
            case 8:
                darkColor = context.getResources().getColor(R.color.theme_darkgrey_dark);
                break;
            case 9:
                darkColor = context.getResources().getColor(R.color.theme_night_mode);
                break;
        }
        return darkColor;
    }

    /**
     * A theme number outside 0..9 returns 0, which is transparent as an ARGB int.
     */
    private int getMainBackgroundColor(){
        // As in getDarkColor, themes 8 and 9 use fixed resources here, so the main background
        // never follows the accent. For example, theme 0 resolves theme_red_main_background.
        int mainBackgroundColor = 0;
        switch (AppState.themeColor){
            case 0:
                mainBackgroundColor = context.getResources().getColor(R.color.theme_red_main_background);
                break;
            case 1:
                mainBackgroundColor = context.getResources().getColor(R.color.theme_blue_main_background);
                break;
            case 2:
                mainBackgroundColor = context.getResources().getColor(R.color.theme_purple_main_background);
                break;
            case 3:
                mainBackgroundColor = context.getResources().getColor(R.color.theme_green_main_background);
                break;
            case 4:
                mainBackgroundColor = context.getResources().getColor(R.color.theme_pink_main_background);
                break;
            case 5:
                mainBackgroundColor = context.getResources().getColor(R.color.theme_orange_main_background);
                break;
            case 6:
                mainBackgroundColor = context.getResources().getColor(R.color.theme_yellow_main_background);
                break;
            case 7:
                mainBackgroundColor = context.getResources().getColor(R.color.theme_grey_main_background);
                break;
            case 8:
                mainBackgroundColor = context.getResources().getColor(R.color.theme_darkgrey_main_background);
                break;
            case 9:
                mainBackgroundColor = context.getResources().getColor(R.color.theme_night_mode);
                break;
        }
        return mainBackgroundColor;
    }

    /**
     * For themes 8 and 9 this gives the same value as getBrightColor, since both delegate to
     * getAccentColor.
     */
    private int getNormalColor(){
        // Themes 0..7 use the resource without a suffix, so theme 7 resolves theme_grey.
        // Out-of-range theme numbers return 0.
        int color = 0;
        switch (AppState.themeColor){
            case 0:
                color = context.getResources().getColor(R.color.theme_red);
                break;
            case 1:
                color = context.getResources().getColor(R.color.theme_blue);
                break;
            case 2:
                color = context.getResources().getColor(R.color.theme_purple);
                break;
            case 3:
                color = context.getResources().getColor(R.color.theme_green);
                break;
            case 4:
                color = context.getResources().getColor(R.color.theme_pink);
                break;
            case 5:
                color = context.getResources().getColor(R.color.theme_orange);
                break;
            case 6:
                color = context.getResources().getColor(R.color.theme_yellow);
                break;
            case 7:
                color = context.getResources().getColor(R.color.theme_grey);
                break;
            case 8:
                color = getAccentColor();
                break;
            case 9:
                color = getAccentColor();
                break;
        }
        return color;
    }

    /**
     * Selects one of seven accent colours by AppState.accentColor, the stored accent
     * preference read at start. Values outside 0..6 return 0. At positions 2, 4 and 6 it uses different colour
     * resources from the *_bright ones getBrightColor uses for themes 2, 4 and 6.
     */
    public int getAccentColor(){
        // Reads only AppState.accentColor and ignores themeColor, so it returns a colour under any
        // theme number, including 0..7, where no accent style is applied. Example: accentColor 4
        // resolves plastic_pink.
        int color = 0;
        switch (AppState.accentColor) {
            case 0:
                color = context.getResources().getColor(R.color.theme_red_bright);
                break;
            case 1:
                color = context.getResources().getColor(R.color.theme_blue_bright);
                break;
            case 2:
                color = context.getResources().getColor(R.color.new_twitch_purple);
                break;
            case 3:
                color = context.getResources().getColor(R.color.theme_green_bright);
                break;
            case 4:
                color = context.getResources().getColor(R.color.plastic_pink);
                break;
            case 5:
                color = context.getResources().getColor(R.color.theme_orange_bright);
                break;
            case 6:
                color = context.getResources().getColor(R.color.new_yellow_bright);
                break;

        }
        return color;
    }

    /**
     * Entry point for a colour by role. Each role goes to one private lookup that reads
     * AppState.themeColor. A switch on an enum dereferences it, so a null theme throws
     * NullPointerException, and a constant not listed here leaves the result at 0. Example: BRIGHT
     * under theme 8 goes through getBrightColor to getAccentColor.
     */
    public int getThemeColor(PlayerUtils.ChatTheme theme){
        int color = 0;
        switch(theme){
            case NORMAL:
                color = getNormalColor();
                break;
            case BRIGHT:
                color = getBrightColor();
                break;
            case DARK:
                color = getDarkColor();
                break;
            case MAIN_BACKGROUND:
                color = getMainBackgroundColor();
                break;
        }
        return color;
    }

    /**
     * Returns 0 for theme numbers outside 0..9. 0 is not a valid resource id, so callers must
     * check for it before applying the style.
     */
    public static int getLeanbackThemeResource(){
        // Static and reads only AppState, so it can run before any ThemeHelper exists. For themes
        // 8 and 9 the returned style is the base that applyLeanbackAccentTheme overlays with an
        // accent.
        int resourceId = 0;
        switch (AppState.themeColor){
            case 0:
                resourceId = R.style.LeanbackPreferencesRed;
                break;
            case 1:
                resourceId = R.style.LeanbackPreferencesBlue;
                break;
            case 2:
                resourceId = R.style.LeanbackPreferencesPurple;
                break;
            case 3:
                resourceId = R.style.LeanbackPreferencesGreen;
                break;
            case 4:
                resourceId = R.style.LeanbackPreferencesPink;
                break;
            case 5:
                resourceId = R.style.LeanbackPreferencesOrange;
                break;
            case 6:
                resourceId = R.style.LeanbackPreferencesYellow;
                break;
            case 7:
                resourceId = R.style.LeanbackPreferencesGrey;
                break;
            case 8:
                resourceId = R.style.LeanbackPreferencesDarkGrey;
                break;
            case 9:
                resourceId = R.style.LeanbackPreferencesNightMode;
                break;
        }
        return resourceId;
    }

    /**
     * Returns 0 for theme numbers outside 0..9. Callers must not pass that to setTheme.
     */
    public static int getAppThemeResource(){
        // Static counterpart for the main app theme. For themes 8 and 9 it returns
        // AppTheme_DarkGrey or AppTheme_NightMode, which applyAccentTheme overlays with an accent.
        // For themes 0..7 the returned style carries the whole palette; for example, theme 4
        // returns AppTheme_Pink.
        int resourceId = 0;
        switch (AppState.themeColor){
            case 0:
                resourceId = R.style.AppTheme_Red;
                break;
            case 1:
                resourceId = R.style.AppTheme_Blue;
                break;
            case 2:
                resourceId = R.style.AppTheme_Purple;
                break;
            case 3:
                resourceId = R.style.AppTheme_Green;
                break;
            case 4:
                resourceId = R.style.AppTheme_Pink;
                break;
            case 5:
                resourceId = R.style.AppTheme_Orange;
                break;
            case 6:
                resourceId = R.style.AppTheme_Yellow;
                break;
            case 7:
                resourceId = R.style.AppTheme_Grey;
                break;
            case 8:
                resourceId = R.style.AppTheme_DarkGrey;
                break;
            case 9:
                resourceId = R.style.AppTheme_NightMode;
                break;
        }
        return resourceId;
    }

}

/*
 * Keeps the user's channel and category block lists as semicolon-separated strings in the default
 * shared preferences, and copies them into AppState arrays that the lookup methods read. The add
 * and remove methods only rewrite the stored strings and leave AppState unchanged, so lookups see
 * a change only after the next loadFilters call. The static write entry points delegate to a
 * single private instance. Each preference access catches and reports its own exceptions instead
 * of throwing them.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.core.AppState;
import app.core.ErrorReporter;

public final class FilterPrefs {
    private FilterPrefs() {}

    private enum FilterType {
        CHANNEL,
        CATEGORY
    }

    /**
     * Instance that the static add and remove methods delegate to; it holds no fields.
     */
    public static final FilterPrefs instance = new FilterPrefs();

    /**
     * Reads all four filter settings and stores them in AppState; a missing key falls back to an
     * empty list or to off.
     */
    public static void loadFilters(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            if (prefs == null) return;

            String blockedChannels = prefs.getString("pref_filtering_channels", "");
            String blockedCategories = prefs.getString("pref_filtering_categories", "");
            boolean useFiltering = prefs.getBoolean("pref_filtering_use_filtering", false);
            boolean ignoreReruns = prefs.getBoolean("pref_filtering_reruns", false);

            AppState.useFiltering = useFiltering;
            // Limit -1 keeps trailing empty entries, so "a;b;" splits into three items with the
            // last one empty, and an empty string splits into one empty item.
            AppState.FILTER_CHANNELS = blockedChannels.split(";", -1);
            AppState.FILTER_CATEGORIES = blockedCategories.split(";", -1);
            AppState.filterReruns = ignoreReruns;

            // Turns the single-empty-item result of an empty list into null, so a lookup for an
            // empty name cannot match it.
            if (AppState.FILTER_CHANNELS != null && AppState.FILTER_CHANNELS.length == 1 && Objects.equals(AppState.FILTER_CHANNELS[0], "")) {
                AppState.FILTER_CHANNELS = null;
            }

            if (AppState.FILTER_CATEGORIES != null && AppState.FILTER_CATEGORIES.length == 1 && Objects.equals(AppState.FILTER_CATEGORIES[0], "")) {
                AppState.FILTER_CATEGORIES = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    /**
     * Appends key to the stored list for the given type and saves it asynchronously with apply.
     * Duplicates are not checked, so adding the same name twice stores it twice.
     */
    private void addFilterEntry(Context context, FilterType filterType, String key) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            if (prefs == null) return;

            String blockedChannels = prefs.getString("pref_filtering_channels", "");
            String blockedCategories = prefs.getString("pref_filtering_categories", "");

            SharedPreferences.Editor editor = prefs.edit();
            switch (filterType) {
                case CHANNEL:
                    // Returning here skips editor.apply, so nothing is written.
                    if (blockedChannels == null) return;

                    editor.putString("pref_filtering_channels",
                            appendEntry(blockedChannels, key));
                    break;
                case CATEGORY:
                    if (blockedCategories == null) return;

                    editor.putString("pref_filtering_categories",
                            appendEntry(blockedCategories, key));
                    break;
            }

            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    /**
     * An empty list yields the value alone, which avoids a leading separator: ("", "x") gives "x",
     * while ("a;b", "x") gives "a;b;x".
     */
    private String appendEntry(String list, String value) {
        if (list == null || list.isEmpty()) return value;

        List<String> entries = new ArrayList<>(Arrays.asList(list.split(";", -1)));
        entries.add(value);
        return String.join(";", entries);
    }

    public static void addCategoryFilter(Context context, String name) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(name, "name");

        instance.addFilterEntry(context, FilterType.CATEGORY, name);
    }

    public static void addChannelFilter(Context context, String name) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(name, "name");

        instance.addFilterEntry(context, FilterType.CHANNEL, name);
    }

    /**
     * Exact, case-sensitive match against the array from the last loadFilters call; false when no
     * category list is loaded.
     */
    public static boolean isCategoryFiltered(String name) {
        Objects.requireNonNull(name, "name");

        String[] categories = AppState.FILTER_CATEGORIES;
        if (categories != null) {
            return Arrays.asList(categories).contains(name);
        }
        return false;
    }

    public static boolean isChannelFiltered(String name) {
        Objects.requireNonNull(name, "name");

        String[] channels = AppState.FILTER_CHANNELS;
        if (channels != null) {
            return Arrays.asList(channels).contains(name);
        }
        return false;
    }

    /**
     * True only when rerun filtering is on and the value compares equal to "rerun". Callers pass
     * the stream type.
     */
    public static boolean isRerunFiltered(String streamType) {
        Objects.requireNonNull(streamType, "streamType");

        return AppState.filterReruns && "rerun".equals(streamType);
    }

    public static void removeCategoryFilter(Context context, String name) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(name, "name");

        instance.removeFilterEntry(context, FilterType.CATEGORY, name);
    }

    public static void removeChannelFilter(Context context, String name) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(name, "name");

        instance.removeFilterEntry(context, FilterType.CHANNEL, name);
    }

    /**
     * List.remove(Object) drops only the first equal entry: ("a;x;x", "x") gives "a;x". An absent
     * value leaves the list as it was, and removing the only entry, ("x", "x"), gives "".
     */
    private String removeEntry(String list, String value) {
        if (list == null || list.isEmpty()) return list;

        List<String> entries = new ArrayList<>(Arrays.asList(list.split(";", -1)));
        entries.remove(value);
        return String.join(";", entries);
    }

    /**
     * Works like addFilterEntry but with removeEntry. AppState keeps the old list until
     * loadFilters runs again.
     */
    private void removeFilterEntry(Context context, FilterType filterType, String key) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            if (prefs == null) return;

            String blockedChannels = prefs.getString("pref_filtering_channels", "");
            String blockedCategories = prefs.getString("pref_filtering_categories", "");

            SharedPreferences.Editor editor = prefs.edit();
            switch (filterType) {
                case CHANNEL:
                    if (blockedChannels == null) return;

                    editor.putString("pref_filtering_channels",
                            removeEntry(blockedChannels, key));
                    break;
                case CATEGORY:
                    if (blockedCategories == null) return;

                    editor.putString("pref_filtering_categories",
                            removeEntry(blockedCategories, key));
                    break;
            }

            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }
}

package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.zalneno.s0undtv.fragments.OnboardingFragment;

import java.util.ArrayList;
import java.util.List;

import app.data.local.VodInfo;
import app.feed.TwitchApi;
import app.stream.Broadcast;
import app.stream.ChatState;

import tasks.BackgroundTasks;

/**
 * Account state and home-screen helpers. fetchUser checks the stored token with Helix users and
 * sets the logged-in user in AppState: isLoggedIn, userLogin, userId and sessionId (numeric user
 * id), userDisplayName and userProfileImageUrl.
 * It also puts favourite channels first, turns VOD history rows into cards and keeps the seen
 * flags of the onboarding pages (default preferences, one key per page).
 */
public final class AccountHelper {

    private AccountHelper() {}

    public interface LoginCallback {
        void onSuccess();

        void onUnauthorized();

        void onFailure();

        void onMessage(String message);
    }

    /**
     * Callbacks run on the main thread. A user who logged out (AppState.userLoggedOut, and no token
     * stored since) is reported as a success without a request, logged out; a 401 answer (a
     * rejected or missing token) clears the user and reports onUnauthorized; another error answer
     * with a message reports onMessage; no answer reports onFailure and keeps the previous state.
     */
    public static void fetchUser(Context context, LoginCallback callback) {
        if (AppState.userLoggedOut && AppState.authToken.isEmpty()) {
            clearUser();
            BackgroundTasks.runOnMainThread(callback::onSuccess);
            return;
        }
        TwitchApi.getCurrentUser(context, (error, json) -> onUserResult(callback, error, json));
    }

    private static void onUserResult(LoginCallback callback, Exception error, JsonObject json) {
        try {
            if (error != null || json == null) {
                if (error != null) ErrorReporter.reportException(error);
                BackgroundTasks.runOnMainThread(callback::onFailure);
                return;
            }
            if (json.has("status") && json.get("status").getAsInt() == 401) {
                clearUser();
                BackgroundTasks.runOnMainThread(callback::onUnauthorized);
                return;
            }
            JsonArray data = json.has("data") && json.get("data").isJsonArray() ? json.getAsJsonArray("data") : null;
            if (data == null || data.size() == 0) {
                String message = json.has("message") && !json.get("message").isJsonNull() ? json.get("message").getAsString() : "";
                if (message.isEmpty())
                    BackgroundTasks.runOnMainThread(callback::onFailure);
                else
                    BackgroundTasks.runOnMainThread(() -> callback.onMessage(message));
                return;
            }
            JsonObject user = data.get(0).getAsJsonObject();
            AppState.userId = user.get("id").getAsString();
            AppState.sessionId = AppState.userId;
            AppState.userLogin = user.get("login").getAsString();
            AppState.userDisplayName = user.get("display_name").getAsString();
            AppState.userProfileImageUrl = user.get("profile_image_url").isJsonNull() ? "" : user.get("profile_image_url").getAsString();
            AppState.isLoggedIn = true;
            BackgroundTasks.runOnMainThread(callback::onSuccess);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
            BackgroundTasks.runOnMainThread(callback::onFailure);
        }
    }

    private static void clearUser() {
        AppState.isLoggedIn = false;
        AppState.userLogin = "";
        AppState.userId = "";
        AppState.sessionId = "";
        AppState.userDisplayName = "";
        AppState.userProfileImageUrl = "";
    }

    /**
     * With "favorites in front of followed" on (AppState.favoritesInFrontOfFollowed), moves the streams of favourite
     * channels (AppState.favoriteChannelIds) to the front; both groups keep their order.
     */
    public static void moveSavedToTop(ArrayList<Broadcast> broadcasts) {
        if (!AppState.favoritesInFrontOfFollowed || broadcasts == null) return;
        List<String> favorites = AppState.favoriteChannelIds;
        if (favorites == null || favorites.isEmpty()) return;
        ArrayList<Broadcast> saved = new ArrayList<>();
        ArrayList<Broadcast> others = new ArrayList<>();
        for (Broadcast broadcast : broadcasts) {
            if (favorites.contains(String.valueOf(broadcast.getChannelId())))
                saved.add(broadcast);
            else
                others.add(broadcast);
        }
        broadcasts.clear();
        broadcasts.addAll(saved);
        broadcasts.addAll(others);
    }

    /**
     * One VOD card per vod_info row, in the rows' order, with the fields VODPlayerActivity stores;
     * the last access becomes the scheduled time that the row's auto-hide reads.
     */
    public static List<Broadcast> toHistoryItems(List<VodInfo> vods) {
        List<Broadcast> items = new ArrayList<>();
        for (VodInfo vod : vods) {
            Broadcast item = new Broadcast();
            item.setType(PlayerUtils.StreamSource.VOD);
            item.setSearchMode(PlayerUtils.BrowseSection.VOD_HISTORY);
            item.parseVideoId(String.valueOf(vod.getBroadcastId()));
            item.setChannelId(vod.getChannelId());
            item.setChannelName(vod.getChannelName() != null ? vod.getChannelName() : "");
            item.setChannelLogin(vod.getChannelNameEnglish());
            item.setTitle(vod.getTitle() != null ? vod.getTitle() : "");
            item.setGameName(vod.getCategoryName() != null ? vod.getCategoryName() : "");
            if (vod.getVideoThumbnail() != null) item.setThumbnailUrl(vod.getVideoThumbnail());
            item.setProfileImageUrl(vod.getLogoImage());
            item.setFormattedDate(vod.getPublishedDate());
            item.setDurationSeconds(vod.getVodLength());
            item.setWatched(vod.getPosition());
            item.setShareUrl(vod.formatDuration());
            if (vod.getLastAccess() != null) item.setScheduledAt(vod.getLastAccess());
            items.add(item);
        }
        return items;
    }

    /**
     * Reads the seen flag of each onboarding page and sets AppState.onboardingPending (onboarding is
     * shown before the player) while any page is unseen. A null context changes nothing.
     */
    public static void loadOnboardingItems(Context context) {
        if (context == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean unseen = false;
        for (ChatState page : OnboardingFragment.tutorialPages) {
            page.setSeen(prefs.getBoolean(page.getKey(), false));
            if (!page.isSeen()) unseen = true;
        }
        AppState.onboardingPending = unseen;
    }

    /** Marks every onboarding page unseen, so onboarding shows again before the next stream. */
    public static void resetOnboarding(Activity activity) {
        setOnboardingSeen(activity, false);
    }

    /** Marks every onboarding page seen, so onboarding is no longer shown. */
    public static void completeOnboarding(Activity activity) {
        setOnboardingSeen(activity, true);
    }

    private static void setOnboardingSeen(Context context, boolean seen) {
        if (context == null) return;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (ChatState page : OnboardingFragment.tutorialPages) {
            page.setSeen(seen);
            editor.putBoolean(page.getKey(), seen);
        }
        editor.apply();
        AppState.onboardingPending = !seen;
    }
}

/*
 * Issues authenticated HTTP requests to Twitch Helix endpoints through Ion and hands back the
 * parsed JSON. Each method builds its URL by string concatenation and attaches the bearer token
 * from AppState and a Client-ID header. It applies the shared timeout, then takes one of two
 * paths. The blocking path calls get() and returns the JsonObject, or null if an exception is
 * thrown. The async path passes a FutureCallback that Ion invokes when the request finishes. The
 * param helpers at the end supply the page-size and cursor fragments used by the listing calls,
 * and the three static fields are the only state kept between calls.
 */
package app.feed;

import android.content.Context;

import app.core.AppState;
import app.core.ErrorReporter;

import com.google.gson.JsonObject;

import com.koushikdutta.async.future.FutureCallback;

import com.koushikdutta.ion.Ion;

/**
 * Wrappers over Twitch Helix endpoints. Each call reads AppState.authToken, AppState.userId (the
 * numeric user id) and AppState.language when it runs, so a changed value applies to the next
 * request. Arguments are joined into URLs without encoding, so callers must pass values that are
 * already URL-safe.
 */
public final class TwitchApi {

    /**
     * Accept value sent by most requests below. getCurrentUser writes the same text as a literal,
     * so editing this field does not change that request.
     */
    private static String acceptHeader = "application/vnd.twitchtv.v5+json";
    /**
     * Content-Type used only by subscribe, the one request here that carries a body.
     */
    private static String contentTypeJson = "application/json";
    /**
     * Timeout in milliseconds applied to every request in this class. A blocking call waits at
     * most this long before get() fails and the method returns null.
     */
    private static int timeoutMillis = 3000;

    /**
     * Fires a DELETE with subscriptionId as the id query parameter and returns before the request
     * completes. The caller has no way to learn whether the subscription was removed.
     */
    public static void unsubscribe(Context context, String subscriptionId) {
        // the response is ignored
        Ion.with(context)
                .load("DELETE", "https://api.twitch.tv/helix/eventsub/subscriptions?id=" + subscriptionId)
                .setHeader("Authorization", "Bearer " + AppState.authToken)
                .setHeader("Client-ID", "YOUR_CLIENT_ID")
                .setTimeout(timeoutMillis)
                .asJsonObject()
                .setCallback(null);
    }

    /**
     * Async request to the users endpoint with no query parameters. fn receives either the parsed
     * JSON or the exception.
     */
    public static void getCurrentUser(Context context, FutureCallback<JsonObject> fn) {
        Ion.with(context)
                .load("https://api.twitch.tv/helix/users")
                .setHeader("Authorization", "Bearer " + AppState.authToken)
                .setHeader("Accept", "application/vnd.twitchtv.v5+json")
                .setHeader("Client-ID", "YOUR_CLIENT_ID")
                .setTimeout(TwitchApi.timeoutMillis)
                .asJsonObject()
                .setCallback(fn);
    }

    /**
     * Blocks the calling thread in get() until the response arrives or the timeout fails it.
     * broadcasterId is appended as a decimal number. Returns the badges JSON, or null after the
     * exception is printed and reported.
     */
    public static JsonObject getChatBadges(Context context, int broadcasterId) {
        JsonObject out = null;
        try {
            out = (JsonObject) Ion.with(context)
                    .load("https://api.twitch.tv/helix/chat/badges?broadcaster_id=" + broadcasterId)
                    .setHeader("Authorization", "Bearer " + AppState.authToken)
                    .setHeader("Accept", TwitchApi.acceptHeader)
                    .setHeader("Client-ID", "YOUR_CLIENT_ID")
                    .setTimeout(TwitchApi.timeoutMillis)
                    .asJsonObject()
                    .get();
        } catch (Exception err) {
            err.printStackTrace();
            ErrorReporter.reportException(err);
        }
        return out;
    }

    /**
     * Same blocking pattern as getChatBadges, except a failure is only printed and never passed to
     * ErrorReporter.
     */
    public static JsonObject getEventSubSubscriptions(Context context) {
        JsonObject out = null;
        try {
            out = (JsonObject) Ion.with(context)
                    .load("https://api.twitch.tv/helix/eventsub/subscriptions")
                    .setHeader("Authorization", "Bearer " + AppState.authToken)
                    .setHeader("Accept", TwitchApi.acceptHeader)
                    .setHeader("Client-ID", "YOUR_CLIENT_ID")
                    .setTimeout(TwitchApi.timeoutMillis)
                    .asJsonObject()
                    .get();
        } catch (Exception err) {
            err.printStackTrace();
        }
        return out;
    }

    /**
     * Async request to channels/followed filtered by both AppState.userId and broadcasterId. For
     * example, userId 7 and broadcasterId "99" give followed?user_id=7&broadcaster_id=99.
     */
    public static void getFollowedChannelStreams(
            Context context, String broadcasterId, FutureCallback<JsonObject> cb) {
        Ion.with(context)
                .load("https://api.twitch.tv/helix/channels/followed?user_id=" + AppState.userId + "&broadcaster_id=" + broadcasterId)
                .setHeader("Client-ID", "YOUR_CLIENT_ID")
                .setHeader("Authorization", "Bearer " + AppState.authToken)
                .setHeader("Accept", TwitchApi.acceptHeader)
                .setTimeout(TwitchApi.timeoutMillis)
                .asJsonObject()
                .setCallback(cb);
    }

    /**
     * Async request for the streams followed by AppState.userId with first=100. No cursor is sent,
     * so only the first page is requested.
     */
    public static void getFollowedStreams(Context context, FutureCallback<JsonObject> cb) {
        Ion.with(context)
                .load("https://api.twitch.tv/helix/streams/followed?user_id=" + AppState.userId + TwitchApi.first100Param())
                .setHeader("Authorization", "Bearer " + AppState.authToken)
                .setHeader("Accept", TwitchApi.acceptHeader)
                .setHeader("Client-ID", "YOUR_CLIENT_ID")
                .setTimeout(TwitchApi.timeoutMillis)
                .asJsonObject()
                .setCallback(cb);
    }

    public static JsonObject getFollowedChannels(Context context, String cursor) {
        // Builds the cursor fragment with the same rule as afterParam: an empty cursor adds
        // nothing, and "abc" adds "&after=abc". cursor must not be null, because isEmpty() is
        // called on it.
        String after = cursor.isEmpty() ? "" : "&after=" + cursor;

        JsonObject out = null;
        try {
            // Blocks for one page of 100 followed channels of AppState.userId. Pass "" for the
            // first page and a cursor for later ones.
            out = (JsonObject) Ion.with(context)
                    .load("https://api.twitch.tv/helix/channels/followed?first=100&user_id=" + AppState.userId + after)
                    .setHeader("Authorization", "Bearer " + AppState.authToken)
                    .setHeader("Accept", TwitchApi.acceptHeader)
                    .setHeader("Client-ID", "YOUR_CLIENT_ID")
                    .setTimeout(TwitchApi.timeoutMillis)
                    .asJsonObject()
                    .get();
        } catch (Exception err) {
            err.printStackTrace();
            ErrorReporter.reportException(err);
        }
        return out;
    }

    public static void getStreamsByGameAsync(
            Context context, long gameId, String cursor, FutureCallback<JsonObject> fn) {
        // Async twin of getStreamsByGame: it builds the identical URL and hands the outcome to fn
        // instead of returning it.
        Ion.with(context)
                .load("https://api.twitch.tv/helix/streams?" + TwitchApi.first100Param() + "&game_id=" + gameId + "&language=" + AppState.language + TwitchApi.afterParam(cursor))
                .setHeader("Authorization", "Bearer " + AppState.authToken)
                .setHeader("Accept", TwitchApi.acceptHeader)
                .setHeader("Client-ID", "YOUR_CLIENT_ID")
                .setTimeout(TwitchApi.timeoutMillis)
                .asJsonObject()
                .setCallback(fn);
    }

    /**
     * Trace with gameId 12, language "en" and cursor "": the URL is
     * helix/streams?&first=100&game_id=12&language=en, because first100Param carries its own
     * leading '&'. Blocks and returns null if an exception is thrown.
     */
    public static JsonObject getStreamsByGame(Context context, long gameId, String cursor) {
        JsonObject out = null;
        try {
            out = (JsonObject) Ion.with(context)
                    .load("https://api.twitch.tv/helix/streams?" + TwitchApi.first100Param() + "&game_id=" + gameId + "&language=" + AppState.language + TwitchApi.afterParam(cursor))
                    .setHeader("Authorization", "Bearer " + AppState.authToken)
                    .setHeader("Accept", TwitchApi.acceptHeader)
                    .setHeader("Client-ID", "YOUR_CLIENT_ID")
                    .setTimeout(TwitchApi.timeoutMillis)
                    .asJsonObject()
                    .get();
        } catch (Exception err) {
            err.printStackTrace();
            ErrorReporter.reportException(err);
        }
        return out;
    }

    /**
     * Same as getStreamsByGameAsync but without the language parameter, so streams for the game
     * are requested in every language.
     */
    public static void getStreamsByGameNoLanguageAsync(
            Context context, long gameId, String cursor, FutureCallback<JsonObject> fn) {
        Ion.with(context)
                .load("https://api.twitch.tv/helix/streams?" + TwitchApi.first100Param() + "&game_id=" + gameId + TwitchApi.afterParam(cursor))
                .setHeader("Authorization", "Bearer " + AppState.authToken)
                .setHeader("Accept", TwitchApi.acceptHeader)
                .setHeader("Client-ID", "YOUR_CLIENT_ID")
                .setTimeout(TwitchApi.timeoutMillis)
                .asJsonObject()
                .setCallback(fn);
    }

    /**
     * Stream listing filtered only by AppState.language, 100 per page, continued when cursor is
     * non-empty.
     */
    public static void getStreamsByLanguageAsync(
            Context context, String cursor, FutureCallback<JsonObject> fn) {
        Ion.with(context)
                .load("https://api.twitch.tv/helix/streams?" + TwitchApi.first100Param() + "&language=" + AppState.language + TwitchApi.afterParam(cursor))
                .setHeader("Authorization", "Bearer " + AppState.authToken)
                .setHeader("Accept", TwitchApi.acceptHeader)
                .setHeader("Client-ID", "YOUR_CLIENT_ID")
                .setTimeout(TwitchApi.timeoutMillis)
                .asJsonObject()
                .setCallback(fn);
    }

    /**
     * query is appended right after "streams?", so the caller supplies the whole parameter string,
     * e.g. "user_id=1&user_id=2". Unlike getStreamsByQuerySync, this variant sends no Accept
     * header.
     */
    public static JsonObject getStreamsByQuery(Context context, String query) {
        JsonObject out = null;
        try {
            out = (JsonObject) Ion.with(context)
                    .load("https://api.twitch.tv/helix/streams?" + query)
                    .setHeader("Client-ID", "YOUR_CLIENT_ID")
                    .setHeader("Authorization", "Bearer " + AppState.authToken)
                    .setTimeout(TwitchApi.timeoutMillis)
                    .asJsonObject()
                    .get();
        } catch (Exception err) {
            err.printStackTrace();
            ErrorReporter.reportException(err);
        }
        return out;
    }

    /**
     * Blocks for at most five archive-type videos of userId; page size and type are fixed, and no
     * cursor is sent.
     */
    public static JsonObject getArchiveVideos(Context context, String userId) {
        JsonObject out = null;
        try {
            out = (JsonObject) Ion.with(context)
                    .load("https://api.twitch.tv/helix/videos?user_id=" + userId + "&first=5&type=archive")
                    .setHeader("Authorization", "Bearer " + AppState.authToken)
                    .setHeader("Accept", TwitchApi.acceptHeader)
                    .setHeader("Client-ID", "YOUR_CLIENT_ID")
                    .setTimeout(TwitchApi.timeoutMillis)
                    .asJsonObject()
                    .get();
        } catch (Exception err) {
            err.printStackTrace();
            ErrorReporter.reportException(err);
        }
        return out;
    }

    /**
     * Async stream lookup for a single numeric user id, with no page size or cursor.
     */
    public static void getStreamsByUserAsync(
            Context context, long userId, FutureCallback<JsonObject> fn) {
        Ion.with(context)
                .load("https://api.twitch.tv/helix/streams?user_id=" + userId)
                .setHeader("Client-ID", "YOUR_CLIENT_ID")
                .setHeader("Authorization", "Bearer " + AppState.authToken)
                .setHeader("Accept", TwitchApi.acceptHeader)
                .setTimeout(TwitchApi.timeoutMillis)
                .asJsonObject()
                .setCallback(fn);
    }

    /**
     * Uses the same URL rule as getStreamsByQuery and also blocks; the only difference is the
     * added Accept header.
     */
    public static JsonObject getStreamsByQuerySync(Context context, String query) {
        JsonObject out = null;
        try {
            out = (JsonObject) Ion.with(context)
                    .load("https://api.twitch.tv/helix/streams?" + query)
                    .setHeader("Client-ID", "YOUR_CLIENT_ID")
                    .setHeader("Authorization", "Bearer " + AppState.authToken)
                    .setHeader("Accept", TwitchApi.acceptHeader)
                    .setTimeout(TwitchApi.timeoutMillis)
                    .asJsonObject()
                    .get();
        } catch (Exception err) {
            err.printStackTrace();
            ErrorReporter.reportException(err);
        }
        return out;
    }

    /**
     * Async unfiltered stream listing, 100 per page, continued when cursor is non-empty.
     */
    public static void getStreamsAsync(
            Context context, String cursor, FutureCallback<JsonObject> fn) {
        Ion.with(context)
                .load("https://api.twitch.tv/helix/streams?" + TwitchApi.first100Param() + TwitchApi.afterParam(cursor))
                .setHeader("Authorization", "Bearer " + AppState.authToken)
                .setHeader("Accept", TwitchApi.acceptHeader)
                .setHeader("Client-ID", "YOUR_CLIENT_ID")
                .setTimeout(TwitchApi.timeoutMillis)
                .asJsonObject()
                .setCallback(fn);
    }

    /**
     * userIds goes verbatim after a single id=. Any further ids, as in "1&id=2", must already be
     * written into the string by the caller.
     */
    public static void getUsersByIdAsync(
            Context context, String userIds, FutureCallback<JsonObject> fn) {
        Ion.with(context)
                .load("https://api.twitch.tv/helix/users?id=" + userIds)
                .setHeader("Authorization", "Bearer " + AppState.authToken)
                .setHeader("Accept", TwitchApi.acceptHeader)
                .setHeader("Client-ID", "YOUR_CLIENT_ID")
                .setTimeout(TwitchApi.timeoutMillis)
                .asJsonObject()
                .setCallback(fn);
    }

    /**
     * params is appended directly after "/users" with no '?', so it must begin with "?" itself,
     * e.g. "?id=5". Passing "" sends no parameters.
     */
    public static JsonObject getUsersByQuery(Context context, String params) {
        JsonObject out = null;
        try {
            out = (JsonObject) Ion.with(context)
                    .load("https://api.twitch.tv/helix/users" + params)
                    .setHeader("Authorization", "Bearer " + AppState.authToken)
                    .setHeader("Accept", TwitchApi.acceptHeader)
                    .setHeader("Client-ID", "YOUR_CLIENT_ID")
                    .setTimeout(TwitchApi.timeoutMillis)
                    .asJsonObject()
                    .get();
        } catch (Exception err) {
            err.printStackTrace();
            ErrorReporter.reportException(err);
        }
        return out;
    }

    /**
     * Trace with userId "42", type "archive" and cursor "c1":
     * videos?user_id=42&first=50&type=archive&after=c1, where first50Param supplies the '&' before
     * first.
     */
    public static void getVideosAsync(
            Context context, String userId, String cursor, String type, FutureCallback<JsonObject> fn) {
        Ion.with(context)
                .load("https://api.twitch.tv/helix/videos?user_id=" + userId + TwitchApi.first50Param() + "&type=" + type + TwitchApi.afterParam(cursor))
                .setHeader("Authorization", "Bearer " + AppState.authToken)
                .setHeader("Accept", TwitchApi.acceptHeader)
                .setHeader("Client-ID", "YOUR_CLIENT_ID")
                .setTimeout(TwitchApi.timeoutMillis)
                .asJsonObject()
                .setCallback(fn);
    }

    /**
     * Blocks for one video by numeric id and returns its JSON, or null if an exception is thrown.
     */
    public static JsonObject getVideoById(Context context, long videoId) {
        JsonObject out = null;
        try {
            out = (JsonObject) Ion.with(context)
                    .load("https://api.twitch.tv/helix/videos?id=" + videoId)
                    .setHeader("Authorization", "Bearer " + AppState.authToken)
                    .setHeader("Accept", TwitchApi.acceptHeader)
                    .setHeader("Client-ID", "YOUR_CLIENT_ID")
                    .setTimeout(TwitchApi.timeoutMillis)
                    .asJsonObject()
                    .get();
        } catch (Exception err) {
            err.printStackTrace();
            ErrorReporter.reportException(err);
        }
        return out;
    }

    /**
     * POSTs body unchanged with a JSON Content-Type, so body must already be serialized JSON. fn
     * receives the parsed reply or the exception.
     */
    public static void subscribe(
            Context context, String body, FutureCallback<JsonObject> fn) {
        Ion.with(context)
                .load("POST", "https://api.twitch.tv/helix/eventsub/subscriptions")
                .setHeader("Authorization", "Bearer " + AppState.authToken)
                .setHeader("Content-Type", TwitchApi.contentTypeJson)
                .setHeader("Client-ID", "YOUR_CLIENT_ID")
                .setTimeout(TwitchApi.timeoutMillis)
                .setStringBody(body)
                .asJsonObject()
                .setCallback(fn);
    }

    /**
     * Blocking category search requesting first=100, with no cursor, so later pages are not
     * reachable through this method.
     */
    public static JsonObject searchCategories(Context context, String query) {
        JsonObject out = null;
        try {
            out = (JsonObject) Ion.with(context)
                    .load("https://api.twitch.tv/helix/search/categories?query=" + query + TwitchApi.first100Param())
                    .setHeader("Authorization", "Bearer " + AppState.authToken)
                    .setHeader("Accept", TwitchApi.acceptHeader)
                    .setHeader("Client-ID", "YOUR_CLIENT_ID")
                    .setTimeout(TwitchApi.timeoutMillis)
                    .asJsonObject()
                    .get();
        } catch (Exception err) {
            err.printStackTrace();
            ErrorReporter.reportException(err);
        }
        return out;
    }

    /**
     * Blocking channel search: liveOnly is concatenated as the text "true" or "false", and the
     * page size is fixed at 50 with no cursor.
     */
    public static JsonObject searchChannels(Context context, String query, boolean liveOnly) {
        JsonObject out = null;
        try {
            out = (JsonObject) Ion.with(context)
                    .load("https://api.twitch.tv/helix/search/channels?query=" + query + "&first=50&live_only=" + liveOnly)
                    .setHeader("Authorization", "Bearer " + AppState.authToken)
                    .setHeader("Accept", TwitchApi.acceptHeader)
                    .setHeader("Client-ID", "YOUR_CLIENT_ID")
                    .setTimeout(TwitchApi.timeoutMillis)
                    .asJsonObject()
                    .get();
        } catch (Exception err) {
            err.printStackTrace();
            ErrorReporter.reportException(err);
        }
        return out;
    }

    /**
     * Page-size fragment with its own leading '&', so it fits after an existing parameter. Placed
     * straight after "?", the URL reads "?&first=100".
     */
    public static String first100Param() {
        return "&first=100";
    }

    /**
     * Same shape as first100Param with a page size of 50; only getVideosAsync uses it.
     */
    public static String first50Param() {
        return "&first=50";
    }

    /**
     * An empty cursor gives "" and "xyz" gives "&after=xyz". A null cursor throws
     * NullPointerException from isEmpty(), so callers pass "" for the first page.
     */
    public static String afterParam(String cursor) {
        return cursor.isEmpty() ? "" : "&after=" + cursor;
    }
}

package app.twitch;

import android.content.Context;

import app.core.AppState;
import app.core.ErrorReporter;

import com.google.gson.JsonObject;

import com.koushikdutta.async.future.FutureCallback;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

/**
 * Utility class for sending GQL requests to Twitch.
 */
public final class GqlRequests {

    /**
     * Shared by every request built in this class; it is passed to each builder through
     * setTimeout(). Changing it affects all queries at once.
     */
    private static int timeoutMillis = 3000;

    /* Post the given json query and return the response, or null on failure. */
    public static JsonObject postQuery(Context context, String query) {
        // The query string is sent unchanged as the request body, so it must already be a complete
        // JSON document like the ones built in this class.
        try {

            Builders.Any.B request = (Builders.Any.B) Ion.with(context).load("POST", "https://gql.twitch.tv/gql");
            Builders.Any.F call = (Builders.Any.F) request.setHeader("Client-ID", "YOUR_TWITCH_CLIENT_ID")
                    .setHeader("Content-Type", "application/json").setTimeout(timeoutMillis).setStringBody(query);

            // get() blocks the calling thread until a response, an error or the timeout. Each
            // failure, including a body that is not a JSON object, ends in the catch, so callers
            // must handle null.
            return (JsonObject) call.asJsonObject().get();

        } catch(Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
            return null;
        }
    }

    /* Build json query with given cursor to fetch top games */
    private static String buildGamesQuery(String cursor) {
        // The string is JSON whose query field holds GraphQL text. In Java source, \\r\\n becomes
        // a JSON \r\n escape, and \\\" becomes \" in JSON and a plain quote in GraphQL.
        String query = "{\"query\":\"query {\\r\\n    games(first:100";
        // Cursor "abc" yields games(first:100, after: \"abc\"). An empty cursor leaves the
        // argument out and asks for the first page.
        query += !cursor.isEmpty() ?  ", after: \\\"" + cursor + "\\\"" : "";
        query += "){    \\r\\n        edges {\\r\\n            node {\\r\\n" +
                "                id\\r\\n                displayName\\r\\n                viewersCount\\r\\n            " +
                "boxArtURL(width:245, height:342)\\r\\n            }\\r\\n            cursor\\r\\n        }\\r\\n" +
                "    }\\r\\n}\",\"variables\":{}}";
        return query;
    }

    /* Build json query and fetch user/channel info asynchronously */
    public static void fetchUserInfoAsync(Context context, int broadcaster_id, FutureCallback<JsonObject> callback) {
        // The ID is inserted unquoted, so 123 yields user(id: 123).
        String query = String.format("{\"query\":\"query {\\r\\n" +
                "  user(id: %s) {\\r\\n" +
                "    description\\r\\n" +
                "    profileImageURL(width:300)\\r\\n" +
                "    bannerImageURL\\r\\n" +
                "    followers {\\r\\n" +
                "      totalCount\\r\\n" +
                "    }\\r\\n" +
                "  }\\r\\n" +
                "}\",\"variables\":{}}", broadcaster_id);

        Builders.Any.B request = (Builders.Any.B) Ion.with(context).load("POST", "https://gql.twitch.tv/gql");
        Builders.Any.F call = (Builders.Any.F) request.setHeader("Client-ID", "YOUR_TWITCH_CLIENT_ID")
                .setHeader("Content-Type", "application/json").setTimeout(timeoutMillis).setStringBody(query);
        // There is no try here: the result or the exception reaches the callback instead of
        // ErrorReporter, and the method returns before the response arrives.
        call.asJsonObject().setCallback(callback);
    }

    /* Build and fetch followed games for the stored user login. */
    public static JsonObject fetchFollowedGames(Context context) {

        // AppState.userLogin is inserted between escaped quotes without escaping of its own, so it
        // must not contain quotes or backslashes.
        String query = String.format("{\"query\":\"query {\\r\\n" +
                "  user(login: \\\"%s\\\") {\\r\\n" +
                "    followedGames(first: 100)\\r\\n" +
                "    {\\r\\n" +
                "        nodes\\r\\n" +
                "        {\\r\\n" +
                "            id\\r\\n" +
                "            displayName\\r\\n" +
                "            boxArtURL\\r\\n" +
                "            viewersCount \\r\\n" +
                "        }\\r\\n" +
                "    }\\r\\n" +
                "  }\\r\\n" +
                "}\"}", AppState.userLogin);

        try {

            Builders.Any.B request = (Builders.Any.B) Ion.with(context).load("POST", "https://gql.twitch.tv/gql");
            Builders.Any.F call = (Builders.Any.F) request.setHeader("Client-ID", "YOUR_TWITCH_CLIENT_ID")
                    .setHeader("Content-Type", "application/json").setTimeout(timeoutMillis).setStringBody(query);

            // Blocks like postQuery and returns null on any failure. Unlike the other bodies, this
            // one has no variables key.
            return (JsonObject) call.asJsonObject().get();

        } catch(Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
            return null;
        }

    }

    /* Build and fetch top games using the specified cursor. */
    public static JsonObject fetchGamesPage(Context context, String cursor) {

        // Pass "" for the first page, then the cursor returned by parseTopGames for each following
        // page.
        String query = buildGamesQuery(cursor);

        try {

            Builders.Any.B request = (Builders.Any.B) Ion.with(context).load("POST", "https://gql.twitch.tv/gql");
            Builders.Any.F call = (Builders.Any.F) request.setHeader("Client-ID", "YOUR_TWITCH_CLIENT_ID")
                    .addHeader("Content-Type", "application/json").setTimeout(timeoutMillis).setStringBody(query);

            return (JsonObject) call.asJsonObject().get();

        } catch(Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
            return null;
        }

    }

    /* fetch moments for the given videoID */
    public static JsonObject fetchVideoMoments(Context context, long videoID) {

        // The video ID is quoted as a string. At most 100 game-change chapter markers are asked
        // for, in ascending order, with the node fields that parseVideoMoments reads.
        String query = String.format("{\"query\":\"query {\\r\\n" +
                "  video(id: \\\"%s\\\"){\\r\\n" +
                "    moments(first: 100, after: \\\"\\\", sort: ASC, types: GAME_CHANGE,  momentRequestType: VIDEO_CHAPTER_MARKERS){\\r\\n" +
                "      edges {\\r\\n" +
                "        node {\\r\\n" +
                "          description \\r\\n" +
                "          type\\r\\n" +
                "          positionMilliseconds\\r\\n" +
                "          durationMilliseconds\\r\\n" +
                "          details{\\r\\n" +
                "            ... on GameChangeMomentDetails {\\r\\n" +
                "              game {\\r\\n" +
                "                boxArtURL(width:245, height:342)\\r\\n" +
                "              }\\r\\n" +
                "            }\\r\\n" +
                "          }\\r\\n" +
                "        }\\r\\n" +
                "      }\\r\\n" +
                "    }\\r\\n" +
                "  }\\r\\n" +
                "}\",\"variables\":{}}", videoID);

        try {
            Builders.Any.B request = (Builders.Any.B) Ion.with(context).load("POST", "https://gql.twitch.tv/gql");
            Builders.Any.F call = (Builders.Any.F) request.setHeader("Client-ID", "YOUR_TWITCH_CLIENT_ID")
                    .setHeader("Content-Type", "application/json").setTimeout(timeoutMillis).setStringBody(query);

            // The raw response is returned, and parseVideoMoments turns it into chapters.
            return (JsonObject) call.asJsonObject().get();
        } catch(Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
            return null;
        }
    }
}

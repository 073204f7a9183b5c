package app.twitch;

import android.content.Context;

import app.core.AppState;
import app.core.ErrorReporter;

import mb.e_2;

import wb.g_2;

import x9.m_2;

/**
 * Utility class for sending GQL requests to Twitch.
 */
public final class GqlRequests {

    /**
     * Shared by every request built in this class; it is passed to each builder through d().
     * Changing it affects all queries at once.
     */
    private static int timeoutMillis = 3000;

    /* Post the given json query and return the response, or null on failure. */
    public static m_2 postQuery(Context context, String query) {
        try {

            zb.b_2 request = (zb.b_2) g_2.k(context).b("POST", "https://gql.twitch.tv/gql");
            zb.c_2 call = (zb.c_2) request.i("Client-ID", "YOUR_TWITCH_CLIENT_ID")
                    .i("Content-Type", "application/json").d(timeoutMillis).a(query);

            return (m_2) call.c().get();

        } catch(Exception e) {
            // Every exception is caught here, so a failed request never reaches the caller and is
            // always reported.
            e.printStackTrace();
            ErrorReporter.reportException(e);
            return null;
        }
    }

    /* Build json query with given cursor to fetch top games */
    private static String buildGamesQuery(String cursor) {
        String query = "{\"query\":\"query {\\r\\n    games(first:100";
        // Example: cursor "abc" yields games(first:100, after: \"abc\"). The backslash-quote pair
        // is a JSON escape that decodes to a plain quote inside the GraphQL text.
        query += !cursor.isEmpty() ?  ", after: \\\"" + cursor + "\\\"" : "";
        query += "){    \\r\\n        edges {\\r\\n            node {\\r\\n" +
                "                id\\r\\n                displayName\\r\\n                viewersCount\\r\\n            " +
                "boxArtURL(width:245, height:342)\\r\\n            }\\r\\n            cursor\\r\\n        }\\r\\n" +
                "    }\\r\\n}\",\"variables\":{}}";
        return query;
    }

    /* Build json query and fetch user/channel info asynchronously */
    public static void fetchUserInfoAsync(Context context, int broadcaster_id, e_2<m_2> callback) {
        // The id is inserted unquoted, as a bare number.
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

        zb.b_2 request = (zb.b_2) g_2.k(context).b("POST", "https://gql.twitch.tv/gql");
        zb.c_2 call = (zb.c_2) request.i("Client-ID", "YOUR_TWITCH_CLIENT_ID")
                .i("Content-Type", "application/json").d(timeoutMillis).a(query);
        call.c().r(callback);
    }

    /* Build and fetch followed games for the stored user login. */
    public static m_2 fetchFollowedGames(Context context) {

        // AppState.userId is inserted between escaped quotes without escaping of its own, so it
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
                "}\"}", AppState.userId);

        try {

            zb.b_2 request = (zb.b_2) g_2.k(context).b("POST", "https://gql.twitch.tv/gql");
            zb.c_2 call = (zb.c_2) request.i("Client-ID", "YOUR_TWITCH_CLIENT_ID")
                    .i("Content-Type", "application/json").d(timeoutMillis).a(query);

            return (m_2) call.c().get();

        } catch(Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
            return null;
        }

    }

    /* Build and fetch top games using the specified cursor. */
    public static m_2 fetchGamesPage(Context context, String cursor) {

        // Called outside the try, so a null cursor throws to the caller instead of returning null.
        String query = buildGamesQuery(cursor);

        try {

            zb.b_2 request = (zb.b_2) g_2.k(context).b("POST", "https://gql.twitch.tv/gql");
            zb.c_2 call = (zb.c_2) request.i("Client-ID", "YOUR_TWITCH_CLIENT_ID")
                    .f("Content-Type", "application/json").d(timeoutMillis).a(query);

            return (m_2) call.c().get();

        } catch(Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
            return null;
        }

    }

    /* fetch moments for the given videoID */
    public static m_2 fetchVideoMoments(Context context, long videoID) {

        // The long id is formatted between quotes and sent as a string. The empty "after" always
        // starts at the first moment, so at most 100 moments come back.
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
            zb.b_2 request = (zb.b_2) g_2.k(context).b("POST", "https://gql.twitch.tv/gql");
            zb.c_2 call = (zb.c_2) request.i("Client-ID", "YOUR_TWITCH_CLIENT_ID")
                    .i("Content-Type", "application/json").d(timeoutMillis).a(query);

            return (m_2) call.c().get();
        } catch(Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
            return null;
        }
    }
}

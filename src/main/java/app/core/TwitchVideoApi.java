/*
 * Fetches one page of followed videos for the account in AppState.authToken from the Twitch Kraken
 * API and passes the parsed JSON or the error to the caller's callback.
 */
package app.core;

import android.content.Context;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public final class TwitchVideoApi {

    private static String acceptType = "application/vnd.twitchtv.v5+json";

    public static void fetchFollowedVideos(Context context, int offset, FutureCallback<JsonObject> handler){

        // An offset of 0 or less omits the parameter, and an offset of 100 appends "&offset=100".
        Ion.with(context)
                .load("https://api.twitch.tv/kraken/videos/followed?"
                + "limit=100"
                + "&sort=time"
                + (offset > 0 ? "&offset=" + offset : ""))
                .setHeader("Authorization", "OAuth "+ AppState.authToken)
                .setHeader("Accept", acceptType)
                .asJsonObject()
                .setCallback(handler);
    }
}

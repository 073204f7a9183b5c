package app.core;

import android.content.Context;

import app.async.Callback;
import app.json.JsonObject;
import app.net.HttpClient;

public final class TwitchVideoApi {

    private static String acceptType = "application/vnd.twitchtv.v5+json";

    /**
     * Fetches one page of up to 100 followed videos, newest first. Offset is only sent when
     * positive, so 0 fetches the first page.
     */
    public static void fetchFollowedVideos(Context context, int offset, Callback<JsonObject> handler){

        HttpClient.with(context)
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

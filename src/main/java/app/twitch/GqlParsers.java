/*
 * Turns GQL JSON responses into app models: a pair of broadcast type and preview URL, game lists
 * as Broadcast rows, and video chapter markers as Chapter objects. Every parser catches exceptions
 * and returns what it gathered so far, so a malformed response gives empty or partial results
 * instead of throwing. Both game parsers fill the same Broadcast fields, keep only games with an
 * ID above zero and leave the final inclusion to VodParser.addIfAllowed. The one parser instance
 * is shared through the static field.
 */
package app.twitch;

import app.core.ErrorReporter;
import app.core.PlayerUtils;
import app.stream.Broadcast;
import app.stream.Chapter;
import app.update.VodParser;

import kotlin.Pair;

import java.util.ArrayList;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Utility class responsible for parsing responses
 * from Twitch's GQL requests.
 */
public final class GqlParsers {

    /* Shared parser instance. */
    public static final GqlResponseParser parser = new GqlResponseParser();

    // region Response Parsing
    /**
     * Class responsible for parsing various types of Twitch GQL responses.
     */
    public static final class GqlResponseParser {
        private GqlResponseParser() {}

        /**
         * Reads the broadcast type and the animated preview URL of a video from a GQL response.
         * @return - pair of the broadcast type and the animated preview URL, empty strings where missing
         */
        public final Pair<String, String> parseVideoInfo(JsonObject input) {
            String type = "";
            String animated_preview_url = "";
            try {
                JsonObject video = input.get("data").getAsJsonObject().get("video").getAsJsonObject();
                if(video == null) return new Pair<String, String>(type, animated_preview_url);

                // Assignments made before a throw are kept, so if broadcastType reads but
                // animatedPreviewURL fails, the pair holds the type and an empty URL.
                type = video.get("broadcastType").getAsString();
                animated_preview_url = video.get("animatedPreviewURL").getAsString();

            } catch (Exception e) {
                e.printStackTrace();
                // This parser also reports to ErrorReporter, while the game and moment parsers
                // only print the stack trace.
                ErrorReporter.reportException(e);
            }
            return new Pair<String, String>(type, animated_preview_url);
        }

        /**
         * Each element is read as a game object with id, displayName, boxArtURL and viewersCount,
         * the fields fetchFollowedGames requests under followedGames.nodes. A missing key makes
         * get return null and throws, which ends the loop but keeps the rows already added.
         */
        public final ArrayList<Broadcast> parseFollowedGames(JsonArray json_input) {
            final ArrayList<Broadcast> models = new ArrayList<>();
            try {

                final int arraySize = json_input.size();
                for(int i = 0; i < arraySize; i++) {
                    JsonObject game = json_input.get(i).getAsJsonObject();

                    Broadcast broadcast = new Broadcast();
                    broadcast.setSearchMode(PlayerUtils.BrowseSection.FOLLOWED_GAMES);
                    broadcast.setType(PlayerUtils.StreamSource.GAME);
                    // A JSON null ID becomes 0, and the check below then drops that game.
                    broadcast.setGameId((game.get("id").isJsonNull() ? 0 : game.get("id").getAsLong()));
                    broadcast.setTitle(game.get("displayName").isJsonNull() ? "" : game.get("displayName").getAsString());
                    broadcast.setLargeThumbnailUrl(game.get("boxArtURL").isJsonNull() ? "" : game.get("boxArtURL").getAsString());
                    // The viewer count is kept as text, and a null count shows as "0".
                    broadcast.setViewerCountText(game.get("viewersCount").isJsonNull() ? "0" : game.get("viewersCount").getAsString());
                    // The display name also fills the game name, which the category screen reads.
                    broadcast.setGameName(game.get("displayName").isJsonNull() ? "" : game.get("displayName").getAsString());
                    // Games have no stream, so the stream type, start time and language are
                    // blanked.
                    broadcast.setStreamType("");
                    broadcast.setStartedAt(null);
                    broadcast.setLanguage("");

                    if (broadcast.getGameId() > 0) {
                        VodParser.addIfAllowed(models, broadcast);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return models;
        }


        /**
         * Elements are edges holding a node and a cursor, the shape buildGamesQuery asks for. The
         * returned cursor is the last one read and feeds the next page's after argument. An empty
         * array gives an empty list and "", which buildGamesQuery treats as the first page.
         */
        public final Pair<ArrayList<Broadcast>, String> parseTopGames(JsonArray json_input) {
            final ArrayList<Broadcast> models = new ArrayList<>();
            String cursor = "";
            try {
                final int arraySize = json_input.size();
                JsonObject game, node;
                for(int i = 0; i < arraySize; i++) {
                    game = json_input.get(i).getAsJsonObject();
                    node = game.get("node").getAsJsonObject();
                    // The cursor is read before the node fields, so an edge dropped for a zero ID
                    // still advances it. If a later edge throws, the cursor stays at the last edge
                    // reached.
                    cursor = game.get("cursor").getAsString();

                    Broadcast broadcast = new Broadcast();
                    broadcast.setSearchMode(PlayerUtils.BrowseSection.TOP_GAMES);
                    broadcast.setType(PlayerUtils.StreamSource.GAME);
                    broadcast.setGameId((node.get("id").isJsonNull() ? 0 : node.get("id").getAsLong()));
                    broadcast.setTitle(node.get("displayName").isJsonNull() ? "" : node.get("displayName").getAsString());
                    broadcast.setLargeThumbnailUrl(node.get("boxArtURL").isJsonNull() ? "" : node.get("boxArtURL").getAsString());
                    broadcast.setViewerCountText(node.get("viewersCount").isJsonNull() ? "0" : node.get("viewersCount").getAsString());
                    broadcast.setGameName(node.get("displayName").isJsonNull() ? "" : node.get("displayName").getAsString());
                    broadcast.setStreamType("");
                    broadcast.setStartedAt(null);
                    broadcast.setLanguage("");
                    if (broadcast.getGameId() > 0) {
                        VodParser.addIfAllowed(models, broadcast);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return new Pair<ArrayList<Broadcast>, String>(models, cursor);
        }


        /**
         * Reads data.video.moments.edges and makes one Chapter per node from its description,
         * position and duration in milliseconds, and its box art.
         */
        public final ArrayList<Chapter> parseVideoMoments(JsonObject input) {
            final ArrayList<Chapter> chapters = new ArrayList<>();
            try {
                JsonObject video = input.get("data").getAsJsonObject().get("video").getAsJsonObject();
                if(video == null) {
                    return chapters;
                }
                JsonArray edges = video.get("moments").getAsJsonObject().get("edges").getAsJsonArray();
                if(edges.size() == 0) {
                    return chapters;
                }
                final int arraySize = edges.size();
                JsonObject node;
                String image, name;
                long duration, position;

                for(int i = 0; i < arraySize; i++) {
                    // This inner try skips only a malformed edge, and the loop goes on. The outer
                    // try handles a response without the expected structure and returns the empty
                    // list.
                    try {
                        node = edges.get(i).getAsJsonObject().get("node").getAsJsonObject();
                        name = node.get("description").getAsString();
                        position = node.get("positionMilliseconds").getAsLong();
                        duration = node.get("durationMilliseconds").getAsLong();
                        // When details.game is JSON null, the image starts empty and gets the
                        // fallback box art below.
                        image = node.get("details").getAsJsonObject().get("game").isJsonNull() ?
                                "" : node.get("details").getAsJsonObject().get("game").getAsJsonObject().get("boxArtURL").getAsString();

                        if(image.isEmpty()) image = "https://static-cdn.jtvnw.net/ttv-static/404_boxart-285x380.jpg";

                        chapters.add(new Chapter(name, position, duration, image));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            return chapters;
        }
    }
    // endregion
}

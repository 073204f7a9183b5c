package app.twitch;

import app.core.ErrorReporter;
import app.core.PlayerUtils;
import app.stream.Broadcast;
import app.stream.Chapter;
import app.update.VodParser;

import dd.l_2;

import java.util.ArrayList;

import x9.g_2;
import x9.m_2;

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
        public final l_2<String, String> parseVideoInfo(m_2 input) {
            String type = "";
            String animated_preview_url = "";
            try {
                m_2 video = input.I("data").i().I("video").i();
                if(video == null) return new l_2<String, String>(type, animated_preview_url);

                type = video.I("broadcastType").s();
                animated_preview_url = video.I("animatedPreviewURL").s();

            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.reportException(e);
            }
            return new l_2<String, String>(type, animated_preview_url);
        }

        /**
         * Expects an array of game nodes directly, not edges. A missing id becomes 0, and that
         * game is dropped.
         */
        public final ArrayList<Broadcast> parseFollowedGames(g_2 json_input) {
            final ArrayList<Broadcast> models = new ArrayList<>();
            try {

                final int arraySize = json_input.size();
                for(int i = 0; i < arraySize; i++) {
                    m_2 game = json_input.C(i).i();

                    Broadcast broadcast = new Broadcast();
                    broadcast.setBrowseSection(PlayerUtils.BrowseSection.FOLLOWED_GAMES);
                    broadcast.setStreamSource(PlayerUtils.StreamSource.GAME);
                    broadcast.setId((game.I("id").v() ? 0 : game.I("id").q()));
                    broadcast.setDisplayName(game.I("displayName").v() ? "" : game.I("displayName").s());
                    broadcast.setBoxArtUrl(game.I("boxArtURL").v() ? "" : game.I("boxArtURL").s());
                    // The viewer count is kept as a string, and "0" is used when it is missing.
                    broadcast.setViewersCount(game.I("viewersCount").v() ? "0" : game.I("viewersCount").s());
                    // The display name doubles as the login name, since game nodes have no login.
                    broadcast.setLoginName(game.I("displayName").v() ? "" : game.I("displayName").s());
                    broadcast.setStreamTitle("");
                    broadcast.setStartedAt("");
                    broadcast.setThumbnailUrl("");
                    broadcast.setLanguage("");

                    if (broadcast.getId() > 0) {
                        VodParser.addIfAllowed(models, broadcast);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return models;
        }


        /**
         * Returns the cursor of the last edge read, which is the value for the next page request.
         * The cursor is still taken from games that are filtered out, and it stays empty when
         * there are no edges.
         */
        public final l_2<ArrayList<Broadcast>, String> parseTopGames(g_2 json_input) {
            final ArrayList<Broadcast> models = new ArrayList<>();
            String cursor = "";
            try {
                final int arraySize = json_input.size();
                m_2 game, node;
                for(int i = 0; i < arraySize; i++) {
                    game = json_input.C(i).i();
                    node = game.I("node").i();
                    cursor = game.I("cursor").s();

                    Broadcast broadcast = new Broadcast();
                    broadcast.setBrowseSection(PlayerUtils.BrowseSection.TOP_GAMES);
                    broadcast.setStreamSource(PlayerUtils.StreamSource.GAME);
                    broadcast.setId((node.I("id").v() ? 0 : node.I("id").q()));
                    broadcast.setDisplayName(node.I("displayName").v() ? "" : node.I("displayName").s());
                    broadcast.setBoxArtUrl(node.I("boxArtURL").v() ? "" : node.I("boxArtURL").s());
                    broadcast.setViewersCount(node.I("viewersCount").v() ? "0" : node.I("viewersCount").s());
                    broadcast.setLoginName(node.I("displayName").v() ? "" : node.I("displayName").s());
                    broadcast.setStreamTitle("");
                    broadcast.setStartedAt("");
                    broadcast.setThumbnailUrl("");
                    broadcast.setLanguage("");
                    if (broadcast.getId() > 0) {
                        VodParser.addIfAllowed(models, broadcast);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return new l_2<ArrayList<Broadcast>, String>(models, cursor);
        }


        /**
         * Returns an empty list when the video or its moments are missing.
         */
        public final ArrayList<Chapter> parseVideoMoments(m_2 input) {
            final ArrayList<Chapter> chapters = new ArrayList<>();
            try {
                m_2 video = input.I("data").i().I("video").i();
                if(video == null) {
                    return chapters;
                }
                g_2 edges = video.I("moments").i().I("edges").h();
                if(edges.size() == 0) {
                    return chapters;
                }
                final int arraySize = edges.size();
                m_2 node;
                String image, name;
                long duration, position;

                for(int i = 0; i < arraySize; i++) {
                    // Each edge has its own try, so one malformed moment is skipped without losing
                    // the others.
                    try {
                        node = edges.C(i).i().I("node").i();
                        name = node.I("description").s();
                        position = node.I("positionMilliseconds").q();
                        duration = node.I("durationMilliseconds").q();
                        image = node.I("details").i().I("game").v() ?
                                "" : node.I("details").i().I("game").i().I("boxArtURL").s();

                        // Moments without a game or box art get a fixed placeholder image.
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

/*
 * Builds the JSON body of a persisted GQL request for a video's comments, addressed either by a
 * time offset or by a pagination cursor.
 */
package app.twitch;

import com.google.gson.JsonObject;

/*
    Builds the GQL request for video comments.
 */

public final class CommentsQueries {

    /**
     * The constructor is private, so this shared builder is the only instance.
     */
    public static final CommentsQueryBuilder queryBuilder = new CommentsQueryBuilder();

    public static final class CommentsQueryBuilder {
        private CommentsQueryBuilder() {}

        /**
         * An offset above -1 wins and the cursor is ignored: offset 0 sends contentOffsetSeconds
         * 0, while offset -1 sends the given nextCursor instead.
         */
        public final JsonObject buildCommentsRequest(long videoId, long offset, final String nextCursor) {
            JsonObject json = new JsonObject();

            json.addProperty("operationName", "VideoCommentsByOffsetOrCursor");

            JsonObject variablesObj = new JsonObject();
            // The video ID is sent as a string, not as a number.
            variablesObj.addProperty("videoID", String.valueOf(videoId));

            // When offset is > -1 use it, otherwise use cursor
            if(offset > -1) { // use Offset-Variable
                variablesObj.addProperty("contentOffsetSeconds", offset);
            } else {
                // use cursor
                variablesObj.addProperty("cursor", nextCursor);
            }

            json.add("variables", variablesObj);

            JsonObject extensionsObj = new JsonObject();
            JsonObject persistedQueryObj = new JsonObject();
            persistedQueryObj.addProperty("version", 1);
            // The body carries no query text, only operationName, variables and this
            // persisted-query hash, so the hash must belong to that operation.
            persistedQueryObj.addProperty("sha256Hash", "b70a3591ff0f4e0313d126c6a1502d79a1c02baebb288227c582044aa76adf6a");

            extensionsObj.add("persistedQuery", persistedQueryObj);
           json.add("extensions", extensionsObj);

            return json;
        }
    }
}

package app.twitch;

import x9.m_2;

/*
    Builds the GQL request for video comments.
 */

public final class CommentsQueries {

    public static final CommentsQueryBuilder queryBuilder = new CommentsQueryBuilder();

    public static final class CommentsQueryBuilder {
        private CommentsQueryBuilder() {}

        /**
         * Exactly one position is sent: the offset when it is 0 or more, otherwise the cursor. An
         * offset of 0 counts as an offset.
         */
        public final m_2 buildCommentsRequest(long videoId, long offset, final String nextCursor) {
            m_2 json = new m_2();

            json.F("operationName", "VideoCommentsByOffsetOrCursor");

            m_2 variablesObj = new m_2();
            variablesObj.F("videoID", String.valueOf(videoId));

            // When offset is > -1 use it, otherwise use cursor
            if(offset > -1) { // use Offset-Variable
                variablesObj.C("contentOffsetSeconds", offset);
            } else {
                // use cursor
                variablesObj.F("cursor", nextCursor);
            }

            json.B("variables", variablesObj);

            m_2 extensionsObj = new m_2();
            // No query text is sent. The server finds the stored query by this version and hash,
            // so they must change together.
            m_2 persistedQueryObj = new m_2();
            persistedQueryObj.C("version", 1);
            persistedQueryObj.F("sha256Hash", "b70a3591ff0f4e0313d126c6a1502d79a1c02baebb288227c582044aa76adf6a");

            extensionsObj.B("persistedQuery", persistedQueryObj);
           json.B("extensions", extensionsObj);

            return json;
        }
    }
}

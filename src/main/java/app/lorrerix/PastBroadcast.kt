/*
 * Builds a list of archived videos from the user's favorite channels and hands it to a callback on
 * the main thread. getList reads the favorite channel ids from the database on the IO dispatcher
 * and stores them in AppState. It then looks up those channels' user records and passes them to
 * collectArchivedVideos for their archives. The combined videos are sorted by
 * ByTimestampComparator before delivery. No favorites, a failed user lookup or an uncaught error
 * each deliver an empty list instead.
 */
package app.lorrerix

import android.content.Context
import app.core.AppState
import app.core.ErrorReporter
import app.core.PlayerUtils.BrowseSection
import app.feed.ItemParser
import app.feed.TwitchApi
import app.stream.Broadcast
import com.zalneno.s0undtv.database.AppDatabase
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.random.Random

class PastBroadcast {
    companion object {
        private const val TAG = "PastBroadcast"
        private var requestId: Int = 0
        private lateinit var _callback: Callback

        /**
         * Requests one channel at a time, in list order. An error for one channel is reported and
         * that channel is skipped, so the other channels still add their videos.
         */
        private fun collectArchivedVideos(context: Context, list: List<Broadcast>): List<Broadcast> {
            val all = mutableListOf<Broadcast>()
            if (list.isEmpty()) return all

            list.forEach { broadcast ->
                try {
                    val videoJson = TwitchApi.getArchiveVideos(context, broadcast.channelId.toString())
                    // A null response or a JSON-null "data" field leaves data null, so this
                    // channel adds nothing.
                    val data = videoJson?.let { result -> if (result["data"].isJsonNull) null else result["data"].asJsonArray }
                    if (data != null) {
                        // Each parsed video is given the channel's profile image URL.
                        val videos = ItemParser.parseVideos(
                            data,
                            BrowseSection.VOD_CHANNEL_ARCHIVED,
                            broadcast.profileImageUrl
                        )

                        // Videos with an empty thumbnail URL are left out of the result.
                        videos.forEach { video ->
                            if (video.thumbnailUrlOrLarge.isNotEmpty()) {
                                all.add(video)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ErrorReporter.reportException(e)
                }
            }
            return all
        }

        fun getList(context: Context, callback: Callback, followedChannels: List<Broadcast>) {
            // Each call's result goes to its own callback, even while an earlier request still runs.
            _callback = callback
            requestId = Random.nextInt(1000, 9999)

            // A failure reports an empty list, so the row's load still completes.
            val onFailure = CoroutineExceptionHandler { _, e ->
                e.printStackTrace()
                ErrorReporter.reportException(e as? Exception ?: Exception(e))
                CoroutineScope(Dispatchers.Main).launch { callback.onResult(arrayListOf()) }
            }
            CoroutineScope(Dispatchers.IO).launch(onFailure) {
                // Overwrites the shared AppState.favoriteChannelIds on every call, before any
                // network work starts.
                AppState.favoriteChannelIds =
                    AppDatabase.getInstance(context).favoriteDao().getAllChannelIds()
                if (AppState.favoriteChannelIds.isEmpty()) {
                    withContext(Dispatchers.Main) { callback.onResult(arrayListOf()) }
                    return@launch
                }

                // For example, ids [12, 34] give "?id=12&id=34", so all channels are fetched in
                // one request.
                val followedQuery = "?id=" + AppState.favoriteChannelIds.joinToString("&id=")
                val followed = TwitchApi.getUsersByQuery(context, followedQuery)
                if (followed == null) {
                    withContext(Dispatchers.Main) { callback.onResult(arrayListOf()) }
                    return@launch
                }

                val channels = ItemParser.parseUsers(followed)
                // Sorting waits until every channel has been fetched. sortedWith is stable, so
                // equal timestamps keep their channel order.
                val all = collectArchivedVideos(context, channels).sortedWith(ByTimestampComparator())
                withContext(Dispatchers.Main) { callback.onResult(all) }
            }
        }
    }

    // Newest first
    private class ByTimestampComparator : Comparator<Broadcast> {
        /**
         * The arguments are swapped, so o sorts ahead of p when its publishedAt is larger.
         */
        override fun compare(o: Broadcast, p: Broadcast): Int =
            compareValues(p.publishedAt, o.publishedAt)
    }
}

/*
 * Loads the user's followed games on an IO coroutine and hands the results to callbacks on the
 * main thread. fetchFollowedGames is the shared step behind both getList and isFollowed, so each
 * call issues a new request. Any failure along the way leaves an empty list instead of an error.
 */
package app.lorrerix

import android.content.Context
import app.core.ErrorReporter
import app.stream.Broadcast
import app.twitch.GqlParsers
import app.twitch.GqlRequests
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FollowedGames {
    companion object {
        private lateinit var _callback: GameCallback
        private lateinit var _callbackInfo: GameInfoCallback

        private fun fetchFollowedGames(context: Context): List<Broadcast> {
            var result: List<Broadcast> = listOf()
            try {
                // A null response returns the empty list at once. A missing object along the
                // data.user.followedGames path makes the chain throw, and the catch below turns
                // that into an empty list too.
                val responseJson = GqlRequests.fetchFollowedGames(context) ?: return result
                val nodesArray = responseJson
                    .getAsJsonObject("data")
                    .getAsJsonObject("user")
                    .getAsJsonObject("followedGames")
                    .getAsJsonArray("nodes")

                if (nodesArray != null && nodesArray.size() != 0) {
                    val parsed = GqlParsers.parser.parseFollowedGames(nodesArray)
                    if (parsed != null) {
                        // Games are ordered by viewer count, highest first. An empty nodes array
                        // or a null parse result leaves the list empty.
                        result = parsed.sortedByDescending { it.getViewerCount() }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ErrorReporter.reportException(e)
            }
            return result
        }

        fun getList(context: Context, callback: GameCallback) {
            _callback = callback
            CoroutineScope(Dispatchers.IO).launch {
                val result = fetchFollowedGames(context)
                withContext(Dispatchers.Main) {
                    // The result is copied into a new ArrayList and delivered on the main thread.
                    callback.onGamesLoaded(ArrayList(result))
                }
            }
        }

        /**
         * Fetches the whole followed list on every call and reports true when any entry's
         * gameId equals the given gameId. A failed fetch reports false.
         */
        fun isFollowed(context: Context, gameId: Long, callback: GameInfoCallback) {
            _callbackInfo = callback
            var isFollowed = false
            CoroutineScope(Dispatchers.IO).launch {
                val filteredList = fetchFollowedGames(context)
                    .filter { it.gameId == gameId }

                if (filteredList.isNotEmpty()) {
                    isFollowed = true
                }
                withContext(Dispatchers.Main) {
                    callback.onFollowedResult(isFollowed)
                }
            }
        }
    }
}

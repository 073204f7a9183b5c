/*
 * Fetches the channels the user follows page by page, adds user details to each one, flags the
 * ones saved as favorites in the local database, and returns them with favorites first to a
 * callback on the main thread. getList does all of this on an IO coroutine. It refreshes
 * AppState.favoriteChannelIds before paging, because markFavorites reads that shared set after the
 * loop ends. Any failed or error-bearing response ends the run with an empty list, even when
 * earlier pages succeeded.
 */
package app.lorrerix

import android.content.Context
import app.core.AppState
import app.core.ErrorReporter
import app.feed.ItemParser
import app.feed.TwitchApi
import app.stream.Broadcast
import com.zalneno.s0undtv.database.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FollowedChannels {
    companion object {
        private lateinit var _callback: ChannelCallback

        fun getList(context: Context, callback: ChannelCallback) {
            _callback = callback
            // The loop runs while pagesChecked <= maxPages, so up to 11 requests can go out
            // (pagesChecked 0 through 10) before paging stops.
            val maxPages = 10
            // An empty cursor requests the first page, and later values come from each response's
            // pagination.cursor.
            var afterCursor = ""
            var hasMorePages = true

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val dao = AppDatabase.getInstance(context).favoriteDao()
                    AppState.favoriteChannelIds = dao.getAllChannelIds() // favoritos marcados

                    val allChannels = mutableListOf<Broadcast>()
                    var pagesChecked = 0
                    while (pagesChecked <= maxPages && hasMorePages) {
                        val jsonObj = TwitchApi.getFollowedChannels(context, afterCursor) ?: run {
                            returnList(callback, mutableListOf())
                            return@launch
                        }
                        // A response that holds error or errors, or that has no data, drops every
                        // channel gathered so far and reports an empty list.
                        if (jsonObj["error"] != null || jsonObj["errors"] != null || jsonObj["data"] == null) {
                            returnList(callback, mutableListOf())
                            return@launch
                        }
                        val dataArray = jsonObj.getAsJsonArray("data")
                        // A page with no cursor resets this to empty, which then clears
                        // hasMorePages so that this page is the last one read.
                        afterCursor = if (jsonObj.getAsJsonObject("pagination").has("cursor")) jsonObj.getAsJsonObject("pagination").getAsJsonPrimitive("cursor").asString else ""
                        if (dataArray == null) {
                            returnList(callback, mutableListOf())
                            return@launch
                        }
                        if (afterCursor.isEmpty()) hasMorePages = false

                        val pageChannels = ItemParser.parseFollowedChannels(dataArray)

                        // Busca os dados dos usuários para completar cada canal
                        val usersParam = pageChannels.joinToString(prefix = "?id=", separator = "&id=") { it.channelId.toString() }
                        // All of the page's ids go out in one query, so channels 5 and 9 give
                        // "?id=5&id=9". Each returned user whose id matches a channel copies its
                        // profile image, thumbnail and subtitle onto that channel.
                        val usersData = ItemParser.parseUsers(TwitchApi.getUsersByQuery(context, usersParam))
                        if (usersData.isNotEmpty()) {
                            pageChannels.forEach { broadcast ->
                                usersData.filter { it.channelId == broadcast.channelId }.firstOrNull()?.let {
                                    broadcast.profileImageUrl = it.profileImageUrl
                                    broadcast.setThumbnailUrl(it.getThumbnailUrlOrLarge())
                                    broadcast.subtitle = it.subtitle
                                }
                            }
                        }
                        if (pageChannels.size > 0) allChannels.addAll(pageChannels)

                        pagesChecked++
                    }

                    markFavorites(allChannels)
                    val sortedList = sortChannels(allChannels)
                    returnList(callback, sortedList)

                } catch (e: Exception) {
                    // Any exception thrown while paging is reported and turns into an empty list.
                    // This includes a response with no pagination object, where the
                    // getAsJsonObject call above yields null and the has call then throws.
                    e.printStackTrace()
                    ErrorReporter.reportException(e)
                    returnList(callback, mutableListOf())
                }
            }
        }

        private fun markFavorites(list: List<Broadcast>) {
            AppState.favoriteChannelIds.forEach { id ->
                val channelId = id.toInt()
                // Each database id is converted with toInt before the comparison, and only the
                // first channel with that id is flagged.
                val broadcast = list.firstOrNull { it.channelId == channelId }
                broadcast?.isHighlighted = true
            }
        }

        private fun sortChannels(list: List<Broadcast>): List<Broadcast> {
            // For example, logins c (favorite), a and b first sort to a, b, c. The favorite c is
            // then removed and put back at the front, which gives c, a, b.
            val sorted = list.sortedBy { it.getChannelLogin() }.toMutableList()
            val favoritesSorted = list.filter { it.isHighlighted }.sortedBy { it.getChannelLogin() }
            sorted.removeAll(favoritesSorted)
            sorted.addAll(0, favoritesSorted)
            return sorted
        }

        private suspend fun returnList(callback: ChannelCallback, list: List<Broadcast>) {
            // Switching context here means callers get the list on the main thread, however the
            // loading ended.
            withContext(Dispatchers.Main) {
                callback.onChannelsLoaded(list)
            }
        }
    }
}

/*
 * Runs three text searches: channels, games and live streams. Each launches its own coroutine on
 * the IO dispatcher, URL-encodes the text, queries TwitchApi, takes the response's "data" array
 * and parses it with ItemParser. Every outcome, including failures, ends in returnList, which
 * hands a list to the SearchCallback on the Main dispatcher. A live-stream search makes two
 * requests: it first searches channels with the live flag set, then joins their ids into a user_id
 * query for streams.
 */
package app.lorrerix

import android.content.Context
import app.core.ErrorReporter
import app.core.PlayerUtils
import app.feed.ItemParser
import app.feed.TwitchApi
import app.stream.Broadcast
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URLEncoder

class Search {
    companion object {
        // Collects the "id" of each item, joined so it can follow a leading "user_id=" in a query.
        private fun joinIds(data: JsonArray): String {
            // Ids added before a failed cast or a missing "id" are kept, so a bad item can yield a
            // partial list rather than none.
            val ids = mutableListOf<String>()
            try {
                data.forEach { item -> ids.add((item as JsonObject)["id"].asString) }
            } catch(ex : Exception){
                ex.printStackTrace()
                ErrorReporter.reportException(ex)
            }
            // Ids "12" and "34" give "12&user_id=34", which becomes "user_id=12&user_id=34" after
            // the prefix. An empty array gives "".
            return ids.joinToString("&user_id=")
        }

        fun getChannels(context: Context, searchText: String, callback: SearchCallback){
            // Stays empty and serves as the answer for every early return and for the catch block.
            val list = mutableListOf<Broadcast>()
            // This runs on IO. An exception is logged and reported, then the callback gets an
            // empty list.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // URLEncoder turns a space into '+', so "dark souls" is sent as "dark+souls".
                    val search = URLEncoder.encode(searchText, "utf-8")
                    val jsonChannels = TwitchApi.searchChannels(context, search, false)

                    // Every null or empty outcome still calls the callback with an empty list, so
                    // the caller always gets an answer.
                    if (jsonChannels == null) {
                        returnList(callback, list)
                        return@launch
                    }

                    val data: JsonArray? =
                        if (jsonChannels["data"].isJsonNull) null else jsonChannels["data"].asJsonArray
                    if (data == null || data.size() == 0) {
                        returnList(callback, list)
                        return@launch
                    }

                    val searchRes = ItemParser.parseChannels(data, PlayerUtils.BrowseSection.SEARCH_CHANNEL)
                    // An empty parse result is swapped for the empty fallback list, so the
                    // callback still gets an empty list.
                    if (searchRes.isNotEmpty()) returnList(callback, searchRes)
                    else returnList(callback, list)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    ErrorReporter.reportException(ex)
                    returnList(callback, list)
                }
            }
        }

        fun getGames(context: Context, searchText: String, callback: SearchCallback){
            val list = mutableListOf<Broadcast>()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val search = URLEncoder.encode(searchText, "utf-8")
                    val jsonCategories = TwitchApi.searchCategories(context, search)

                    if (jsonCategories == null) {
                        returnList(callback, list)
                        return@launch
                    }

                    val data: JsonArray? =
                        if (jsonCategories["data"].isJsonNull) null else jsonCategories["data"].asJsonArray
                    if (data == null || data.size() == 0) {
                        returnList(callback, list)
                        return@launch
                    }

                    val searchRes = ItemParser.parseGames(data, PlayerUtils.BrowseSection.SEARCH_GAME)
                    // Unlike getChannels, the parsed list is passed on as it is, even when empty.
                    returnList(callback, searchRes)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ErrorReporter.reportException(e)
                    returnList(callback, list)
                }
            }
        }

        fun getLiveStreams(context: Context, searchText: String, callback: SearchCallback) {
            val list = mutableListOf<Broadcast>()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val search = URLEncoder.encode(searchText, "utf-8")
                    val jsonChannels = TwitchApi.searchChannels(context, search, true)

                    if (jsonChannels == null) {
                        returnList(callback, list)
                        return@launch
                    }

                    val data: JsonArray? =
                        if (jsonChannels["data"].isJsonNull) null else jsonChannels["data"].asJsonArray
                    // There is no size check here: an empty array produces an empty id string,
                    // which is caught at the next check.
                    if (data == null) {
                        returnList(callback, list)
                        return@launch
                    }

                    val userIds = joinIds(data)
                    if (userIds.isEmpty()) {
                        returnList(callback, list)
                        return@launch
                    }

                    val query = "user_id=$userIds"
                    // This second request depends on the ids from the first one, so both must
                    // succeed for any stream to be returned.
                    val jsonStreams = TwitchApi.getStreamsByQuerySync(context, query)

                    if (jsonStreams == null) {
                        returnList(callback, list)
                        return@launch
                    }

                    val res: JsonArray? =
                        if (jsonStreams["data"].isJsonNull) null else jsonStreams["data"].asJsonArray
                    if (res == null || res.size() == 0) {
                        returnList(callback, list)
                        return@launch
                    }

                    // This parser also takes the context, unlike the channel and game parsers.
                    val searchRes = ItemParser.parseStreams(context, PlayerUtils.BrowseSection.SEARCH_STREAM, res)
                    returnList(callback, searchRes)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    ErrorReporter.reportException(ex)
                    returnList(callback, list)
                }
            }
        }

        /**
         * The IO coroutine suspends here until the callback has run on the main thread, so
         * onResults is never called from the IO thread.
         */
        private suspend fun returnList(callback: SearchCallback, list: List<Broadcast>){
            withContext(Dispatchers.Main){
                callback.onResults(list)
            }
        }
    }
}

/*
 * Keeps a comma-separated list of channel ids in the default shared preferences, newest first, and
 * uses it to find which of those channels are live. Adding and removing run on IO coroutines that
 * read the string, rewrite it in updateHistory and save it, all under a lock on the companion.
 * getLiveChannels turns the string into repeated user_id query parameters and asks TwitchApi for
 * streams. It stores them through ApiHelper, then reorders them to follow the history before
 * passing them to the shared callback on the main thread. Empty history, an API error, no streams
 * or a caught exception each deliver an empty list instead.
 */
package app.lorrerix

import android.content.Context
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import app.core.ErrorReporter
import app.core.PlayerUtils
import app.feed.ItemParser
import app.feed.TwitchApi
import app.stream.Broadcast
import com.google.gson.JsonArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveStreamHistory {

    companion object {
        val prefKey = "pref_live_stream_history_channel_ids"
        /**
         * updateHistory drops only one entry per call, which holds the cap because each call adds
         * at most one id.
         */
        val maxHistorySize = 100 // Maximum number of entries to store

        /**
         * Replaced on every getLiveChannels call and read only when results are delivered, so if a
         * second call starts before the first finishes, both results go to the newer callback.
         */
        lateinit var _callback: ChannelsCallback

        fun addToHistory(context: Context, channelId: Int) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // One change at a time, so a parallel add or remove is not lost.
                    synchronized(this@Companion) {
                        val prefs = readHistory(context)
                        val newPrefs = updateHistory(prefs, channelId.toString(), true)

                        saveHistory(context, newPrefs)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ErrorReporter.reportException(e)
                }
            }
        }

        /**
         * Removes any earlier copy and, when adding, puts the id in front. For example, adding 7
         * to "5,7,9" gives "7,5,9", and removing 9 gives "5,7". On empty input, adding returns the
         * id alone and removing returns "".
         */
        private fun updateHistory(input: String, newUserId: String, needToAdd: Boolean): String {
            if (input.isEmpty() && needToAdd) {
                return newUserId
            } else if (input.isEmpty() && !needToAdd) {
                return ""
            }

            val parts = input.split(",").toMutableList()

            // Remove user_id if it already exists
            if (parts.contains(newUserId)) {
                parts.remove(newUserId)
            }

            if (needToAdd) {
                // Add new user_id to the front
                parts.add(0, newUserId)
            }

            // If the list exceeds the max size, remove the last item
            if (parts.size > maxHistorySize) {
                parts.removeAt(parts.size - 1)
            }

            // Rebuild the string and return it
            return parts.joinToString(separator = ",")
        }

        private fun readHistory(context: Context): String {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // A missing key reads as "", the same as a cleared history.
            val prefString: String = prefs?.getString(prefKey, "") ?: "";
            return prefString
        }

        /**
         * Orders the returned streams by history position. For history "7,5" and streams for 5 and
         * 7, the result is [7, 5]. Ids with no live stream are skipped. If any stored id fails to
         * parse as an Int, the streams come back unfiltered in API order.
         */
        private fun parseChannels(prefs: String, channels: ArrayList<Broadcast>): ArrayList<Broadcast> {
            val res = ArrayList<Broadcast>()
            try {
                val prefsSplit = prefs.split(",").map { it.toInt() }
                for (userId in prefsSplit) {
                    val channel = channels.find { it.channelId == userId }
                    if (channel != null) {
                        res.add(channel)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ErrorReporter.reportException(e)
                return channels
            }
            return res
        }

        private fun saveHistory(context: Context, newPrefString: String) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            prefs?.edit {
                putString(prefKey, newPrefString)
            }
        }

        /**
         * Not taken under the companion lock; the empty string it writes means no history to every
         * reader here.
         */
        fun clearLiveStreamHistory(context: Context) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    saveHistory(context, "")
                } catch (e: Exception) {
                    e.printStackTrace()
                    ErrorReporter.reportException(e)
                }
            }
        }

        /**
         * "7,5" becomes "user_id=7&user_id=5". An empty input would give a bare "user_id=", which
         * getLiveChannels avoids by checking for empty history first.
         */
        fun toUrlParam(input: String): String {
            val result = buildString {
                // Add the first "user_id=" once
                append("user_id=")

                // Split the string by "," and join it with "&user_id="
                input.split(",").joinTo(this, separator = "&user_id=")
            }
            return result
        }

        fun getLiveChannels(context: Context, callback: ChannelsCallback) {
            _callback = callback

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val prefs = readHistory(context)
                    if (prefs.isEmpty()) {
                        returnEmptyList()
                    } else {
                        val prefsUrl = toUrlParam(prefs)
                        val result = TwitchApi.getStreamsByQuery(context, prefsUrl)

                        // If "data" is not a JsonArray, the cast throws and the catch below
                        // delivers an empty list.
                        if (result != null && result["error"] == null) {
                            val resultJsonArr = result["data"] as JsonArray
                            val streams = ItemParser.parseStreams(context, PlayerUtils.BrowseSection.LIVE_CHANNEL_HISTORY, resultJsonArr)

                            // All returned streams are stored before parseChannels filters them by
                            // history.
                            ApiHelper.store(context, streams)

                            if (streams.size > 0) {
                                val parsedChannels = parseChannels(prefs, streams)
                                // Results are delivered on the main thread; a caught exception
                                // delivers an empty list, so the row's load still completes.
                                withContext(Dispatchers.Main) {
                                    _callback.onChannels(parsedChannels)
                                }
                            } else {
                                returnEmptyList()
                            }
                        } else {
                            returnEmptyList()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ErrorReporter.reportException(e)
                    returnEmptyList()
                }
            }
        }

        fun removeFromHistory(context: Context, channelId: Int) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // One change at a time, so a parallel add or remove is not lost.
                    synchronized(this@Companion) {
                        val prefs = readHistory(context)
                        val newPrefs = updateHistory(prefs, channelId.toString(), false)

                        saveHistory(context, newPrefs)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ErrorReporter.reportException(e)
                }
            }
        }

        /**
         * Switches to the main thread so empty results reach the callback on the same thread as
         * real ones.
         */
        private suspend fun returnEmptyList() {
            withContext(Dispatchers.Main) {
                _callback.onChannels(ArrayList())
            }
        }
    }
}

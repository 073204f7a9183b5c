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

/**
 * Top games loader: one GQL games page (100 games) after the given cursor ("" for the first page).
 * The callback runs on the main thread with the games and the cursor of the next page; a failed
 * request or an unreadable answer gives an empty list and an empty cursor.
 */
class StreamRepository {
    companion object {
        fun load(context: Context, cursor: String, callback: TopGamesCallback) {
            CoroutineScope(Dispatchers.IO).launch {
                var games = ArrayList<Broadcast>()
                var nextCursor = ""
                try {
                    val edges = GqlRequests.fetchGamesPage(context, cursor)
                        ?.getAsJsonObject("data")
                        ?.getAsJsonObject("games")
                        ?.getAsJsonArray("edges")
                    if (edges != null) {
                        val page = GqlParsers.parser.parseTopGames(edges)
                        games = page.first
                        nextCursor = page.second
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ErrorReporter.reportException(e)
                }
                withContext(Dispatchers.Main) {
                    callback.onTopGames(games, nextCursor)
                }
            }
        }
    }
}

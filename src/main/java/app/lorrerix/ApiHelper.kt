package app.lorrerix

import android.content.Context
import app.stream.Broadcast

/**
 * Keeps the latest parsed stream of each channel, keyed by the channel's user id (channelId), for
 * the running app. ItemParser.parseStreams stores every stream list it parses with a context.
 */
class ApiHelper {
    companion object helper {
        private val channels = HashMap<Int, Broadcast>()

        fun store(context: Context, streams: ArrayList<Broadcast>) {
            synchronized(channels) {
                streams.forEach { channels[it.channelId] = it }
            }
        }
    }
}

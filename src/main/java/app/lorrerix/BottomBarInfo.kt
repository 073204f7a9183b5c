/*
 * Fetches a channel's current stream status on a background coroutine and turns it into a
 * ThemeSettings for display. fetchInfo queries the streams endpoint by the Broadcast's channel id
 * and fills ThemeSettings.text with either an offline message or a line of live details followed
 * by a badge image. Results are delivered on the main dispatcher through notifyFinished.
 */
package app.lorrerix

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.util.Log
import app.feed.ItemParser
import app.feed.TwitchApi
import app.stream.Broadcast
import com.zalneno.s0undtv.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BottomBarInfo {
    companion object {

        enum class BadgeType {
            LIVE,
            RERUN
        }

        lateinit var _callback: InfoCallback
        val indent = "        "

        private fun appendBadge(
            context: Context,
            type: BadgeType,
            builder: SpannableStringBuilder
        ) {
            val drawable = when (type) {
                BadgeType.LIVE -> {
                    context.getDrawable(R.drawable.ic_live)
                }
                BadgeType.RERUN -> {
                    context.getDrawable(R.drawable.ic_rerun)
                }
            }
            // ImageSpan draws the drawable at its bounds, so the badge is fixed at 70 by 35
            // pixels.
            drawable!!.setBounds(0, 0, 70, 35)
            val span = ImageSpan(drawable!!, ImageSpan.ALIGN_BOTTOM)
            // Two spaces are appended, and the span covers only the first of them. With a builder
            // of length 10, the new length is 12 and the span covers 10 to 11, so the image
            // replaces the first space and the second stays as plain trailing text.
            builder.append("  ").setSpan(span, builder.length - 2, builder.length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        fun fetchInfo(context: Context, stream: Broadcast, callback: InfoCallback) {
            // Each result goes to the callback of its own call.
            _callback = callback
            // The request runs on the IO dispatcher. If the query returns null, the coroutine ends
            // and the callback is never invoked.
            CoroutineScope(Dispatchers.IO).launch {
                val query = "user_id=" + stream.channelId
                val json =
                    TwitchApi.getStreamsByQuerySync(context, query) ?: return@launch
                val jsonArray = json.getAsJsonArray("data")
                // A missing or empty data array is treated as offline. The result then carries
                // only the channel name and the offline message.
                if (jsonArray == null || jsonArray!!.size() == 0) {
                    val info = ThemeSettings()
                    info.channelName = stream.channelName
                    info.text.append(context.resources.getString(R.string.pa_message_offline))
                    notifyFinished(callback, info)
                } else {
                    // Only the first stream in the array is parsed.
                    val broadcast = ItemParser.parseStream(jsonArray!!.get(0).asJsonObject, stream.searchMode)
                    stream.gameName = broadcast.gameName
                    // A previously stored start time is kept when the parsed one is null.
                    if (broadcast.startedAt != null) {
                        stream.startedAt = broadcast.startedAt
                    }
                    Log.d("BottomBarInfo", "getInfo: " + broadcast.channelName)
                    val info = ThemeSettings()
                    info.channelName = stream.channelName
                    info.title = broadcast.streamType.replace("\n", "")
                    // The viewer count uses grouping separators in the default locale, so 12345
                    // becomes "12,345" in English. The language segment is left out when it is
                    // null.
                    info.text.append(
                        "\uD83C\uDFAE " + broadcast.gameName +
                            indent + broadcast.uptimeLabel +
                            stream.liveDurationSuffix +
                            indent + "\uD83D\uDCFA " + String.format("%,d", broadcast.viewerCount) +
                            (if (broadcast.formattedLanguage == null) "" else indent + broadcast.formattedLanguage) +
                            indent
                    )
                    appendBadge(context, BadgeType.LIVE, info.text)
                    notifyFinished(callback, info)
                }
            }
        }

        private fun notifyFinished(callback: InfoCallback, info: ThemeSettings) {
            // The callback is posted to the main dispatcher, so it runs on the UI thread.
            CoroutineScope(Dispatchers.Main).launch {
                callback.onFinished(info)
            }
        }
    }
}

/*
 * Stores favorite channels in the local database and mirrors their ids into AppState. Each
 * operation runs its database work on a new IO coroutine, reloads every favorite channel id into
 * AppState.favoriteChannelIds, then calls the callback on the main thread.
 */
package app.lorrerix

import android.content.Context
import app.core.AppState
import app.data.local.FavoriteInfo
import com.zalneno.s0undtv.database.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FavoriteChannels {
    companion object {
        /**
         * Reloads the cached ids first, so the answer follows the database; it is true only when
         * exactly one stored id equals channelId, so zero or two matches give false.
         */
        fun isFavorited(context: Context, channelId: String, callback: FavoriteCheckCallback) {
            CoroutineScope(Dispatchers.IO).launch {
                AppState.favoriteChannelIds = AppDatabase.getInstance(context).favoriteDao().getAllChannelIds()
                val filteredList = AppState.favoriteChannelIds.filter { it == channelId }
                withContext(Dispatchers.Main) {
                    callback.onResult(filteredList.size == 1)
                }
            }
        }
        fun removeFavorite(context: Context, channelId: String, callback: FavoriteChangeCallback) {
            CoroutineScope(Dispatchers.IO).launch {
                AppDatabase.getInstance(context).favoriteDao().deleteByChannelId(channelId)
                // Reloading after the delete means AppState is already updated when onResult runs.
                AppState.favoriteChannelIds = AppDatabase.getInstance(context).favoriteDao().getAllChannelIds()
                withContext(Dispatchers.Main) {
                    callback.onResult()
                }
            }
        }

        fun setFavorite(context: Context, channelId: String, callback: FavoriteChangeCallback) {
            CoroutineScope(Dispatchers.IO).launch {
                AppDatabase.getInstance(context).favoriteDao().insert(FavoriteInfo().apply {
                    this.channelId = channelId
                })
                AppState.favoriteChannelIds = AppDatabase.getInstance(context).favoriteDao().getAllChannelIds()
                withContext(Dispatchers.Main) {
                    callback.onResult()
                }
            }
        }
    }
}

/*
 * Shows a detailed live card for a Broadcast as a window overlay. The card holds the channel login
 * in the live-message style, the stream title and the profile image loaded with Glide.
 * Construction runs BaseToast's configure, inflate, bind, attach and timed-removal steps in that
 * order, so the card appears and schedules its own removal as soon as it is created.
 */
package toast

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.stream.Broadcast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.zalneno.s0undtv.R
import org.joda.time.DateTime
import signature.DayOfYearSignature
import java.lang.ref.WeakReference

class PopupNotifier(context: Context, channelInfo: Broadcast, settings: NotificationSettings) : BaseToast() {

    init {
        contextRef = WeakReference(context)
        this.channelInfo = channelInfo
        this.settings = settings
        type = 1
        configureParams()
        inflateView()
        bindViews()
        attach()
        scheduleRemoval()
    }
    fun inflateView() {
        val inflater = contextRef.get()?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater? ?: return
        view = inflater.inflate(R.layout.toast_notification_card_detailed, null)
    }

    fun bindViews() {
        // The day of year is the Glide signature, so the disk-cached image is reused within a day
        // and fetched again once the day changes; skipMemoryCache bypasses the in-memory copy.
        val signature = DayOfYearSignature(DateTime.now().dayOfYear)
        val bodyText = view.findViewById<View>(R.id.notification_text) as TextView
        val channelName = view.findViewById<View>(R.id.channelTitle) as TextView
        val badgeImage = view.findViewById<View>(R.id.BadgeImage) as ImageView
        bodyText.apply {
            text = buildLiveMessage(channelInfo.channelLogin)
            textSize = settings.textSize.toFloat()
        }
        channelName.apply {
            text = channelInfo.title
        }
        badgeImage.apply {
            // No image request is made when the context has been collected or the broadcast has no
            // profileImageUrl.
            contextRef.get()?.let {
                channelInfo.profileImageUrl?.let { imageUrl ->
                    Glide.with(it).load(imageUrl).diskCacheStrategy(
                            DiskCacheStrategy.DATA).skipMemoryCache(true)
                            .apply(RequestOptions.circleCropTransform())
                            .apply(RequestOptions.signatureOf(signature)).into(this)
                }
            }
        }
    }
}

/*
 * Shows stream notices as Android Toast objects with a custom view. The first constructor takes a
 * text message and a type code; the second takes a Broadcast and fixes type 3. Both call show at
 * once. show inflates a layout chosen by type and fills the body text, and for type 3 also the
 * title and image. It then places the toast by settings.position and keeps it up until a
 * CountDownTimer of settings.duration cancels it. The private builders turn the raw text into
 * colored spans for each type.
 */
package toast

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.core.ErrorReporter
import app.core.PlayerUtils
import app.core.ThemeHelper
import app.core.VideoUtils
import app.stream.Broadcast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.zalneno.s0undtv.R
import org.joda.time.DateTime
import signature.DayOfYearSignature

class ToastNotification {

    /**
     * Assigned only inside show, so cancel relies on show having run.
     */
    lateinit var toast: Toast
    lateinit var message: String
    lateinit var channelInfo: Broadcast

    private var context: Context
    private var settings: ToastSettings

    // 0: live message, 1: plain message, 2: gifted sub, 3: detailed channel card
    private var type = -1

    constructor(context: Context, message: String, settings: ToastSettings, type: Int) {
        this.context = context
        this.message = message
        this.settings = settings
        this.type = type

        show()
    }

    constructor(context: Context, channelInfo: Broadcast, settings: ToastSettings) {
        this.context = context
        this.channelInfo = channelInfo
        this.settings = settings
        this.type = 3

        show()
    }

    fun show() {
        try {
            toast = Toast(context)
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Types 2 and 3 have their own layouts; 0, 1 and any other code use the plain card.
            val view = when (type) {
                2 -> inflater.inflate(R.layout.toast_notification_card_giftedsub, null)
                3 -> inflater.inflate(R.layout.toast_notification_card_detailed, null)
                else -> inflater.inflate(R.layout.toast_notification_card, null)
            }

            val bodyText = view.findViewById<View>(R.id.notification_text) as TextView
            bodyText.textSize = settings.textSize.toFloat()

            // Title and profile image belong only to the detailed card. The image request uses the
            // same day-of-year Glide signature and caching settings as PopupNotifier.
            if (type == 3) {
                val signature = DayOfYearSignature(DateTime.now().dayOfYear)
                val channelTitle = view.findViewById<View>(R.id.channelTitle) as TextView
                val badgeImage = view.findViewById<View>(R.id.BadgeImage) as ImageView
                channelTitle.text = channelInfo.title
                channelInfo.profileImageUrl?.let { imageUrl ->
                    Glide.with(context).load(imageUrl).diskCacheStrategy(
                            DiskCacheStrategy.DATA).skipMemoryCache(true)
                            .apply(RequestOptions.circleCropTransform())
                            .apply(RequestOptions.signatureOf(signature)).into(badgeImage)
                }
            }

            when (type) {
                0 -> bodyText.text = buildLiveMessage(message)
                1 -> bodyText.text = buildPlainMessage(message)
                2 -> bodyText.text = buildGiftedMessage(message)
                3 -> bodyText.text = buildLiveMessage(channelInfo.channelLogin)
            }

            // Nothing is shown when the built text is empty. That happens with a type outside 0-3,
            // an empty message, or a builder that threw before appending; by then a type 3 image
            // load may already have started.
            if (bodyText.text.isEmpty()) {
                return
            }

            val margin = VideoUtils.dpToPx(30, context)

            // Same 0-6 position layout as the overlay notifiers, here expressed as setGravity
            // offsets; other values keep the toast's default placement.
            when (settings.position) {
                0 -> toast.setGravity(Gravity.TOP or Gravity.LEFT, margin, margin)
                1 -> toast.setGravity(Gravity.TOP, 0, margin)
                2 -> toast.setGravity(Gravity.TOP or Gravity.RIGHT, margin, margin)
                3 -> toast.setGravity(Gravity.CENTER, 0, 0)
                4 -> toast.setGravity(Gravity.BOTTOM or Gravity.LEFT, margin, margin)
                5 -> toast.setGravity(Gravity.BOTTOM, 0, margin)
                6 -> toast.setGravity(Gravity.BOTTOM or Gravity.RIGHT, margin, margin)
            }

            toast.duration = Toast.LENGTH_LONG
            toast.view = view
            toast.show()

            // Below Android O, each one-second tick calls show again on the same toast while the
            // timer runs. On newer versions the ticks do nothing, and onFinish alone cancels the
            // toast after settings.duration milliseconds.
            object : CountDownTimer(settings.duration.toLong(), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        toast.show()
                    }
                }

                override fun onFinish() {
                    toast.cancel()
                }
            }.start()
        } catch (e: Exception) {
            e.printStackTrace()
            ErrorReporter.reportException(e)
        }
    }

    fun cancel() {
        toast?.cancel()
    }

    /**
     * Same output as BaseToast.buildLiveMessage, but built with the held context: channelName in
     * the theme's BRIGHT color, then " is now LIVE".
     */
    private fun buildLiveMessage(channelName: String): SpannableStringBuilder {
        val customizedContent = SpannableStringBuilder()
        try {
            val theme = ThemeHelper(context)
            val channelColor = theme.getThemeColor(PlayerUtils.ChatTheme.BRIGHT)
            customizedContent.append(channelName)
            customizedContent.setSpan(ForegroundColorSpan(channelColor), 0, customizedContent.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val msg = SpannableString(" is now LIVE")
            msg.setSpan(ForegroundColorSpan(Color.parseColor("#ffffff")), 0, msg.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            customizedContent.append(msg)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return customizedContent
    }

    /**
     * Colors giver and the word YOU with two fixed colors. Each span runs from the current length
     * minus the appended text's length up to the current length. For giver "Ann" that is 0..3; "
     * gifted " then brings the length to 11, so YOU gets 11..14.
     */
    private fun buildGiftedMessage(giver: String): SpannableStringBuilder {
        val customizedContent = SpannableStringBuilder()
        try {
            val name = ForegroundColorSpan(Color.parseColor("#18fbff"))
            val you = ForegroundColorSpan(Color.parseColor("#ff5218"))
            customizedContent.append(giver).setSpan(name, customizedContent.length - giver.length, customizedContent.length, 0)
            customizedContent.append(" gifted ")
            customizedContent.append("YOU").setSpan(you, customizedContent.length - 3, customizedContent.length, 0)
            customizedContent.append(" a sub!")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return customizedContent
    }

    /**
     * Colors the whole content #ffffff. An empty content yields an empty builder, which makes show
     * return early.
     */
    private fun buildPlainMessage(content: String): SpannableStringBuilder {
        val customizedContent = SpannableStringBuilder()
        try {
            customizedContent.append(content)
            customizedContent.setSpan(ForegroundColorSpan(Color.parseColor("#ffffff")), 0, customizedContent.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return customizedContent
    }

    companion object

}

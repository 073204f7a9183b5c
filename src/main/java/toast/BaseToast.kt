/*
 * Draws a notification view straight into a TYPE_APPLICATION_OVERLAY window through WindowManager,
 * without a Toast. A subclass fills contextRef, settings and its content fields, then calls
 * configureParams, inflates and binds view, then calls attach and scheduleRemoval. The fields are
 * lateinit, so that order matters: attach needs params, windowManager and view, and the removal
 * timer later needs windowManager and view.
 */
package toast

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat.TRANSLUCENT
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import app.core.ErrorReporter
import app.core.PlayerUtils
import app.core.ThemeHelper
import app.core.VideoUtils
import app.stream.Broadcast
import java.lang.ref.WeakReference

abstract class BaseToast(){

    /**
     * Set by the subclass: OverlayNotifier uses 0 and PopupNotifier uses 1; it stays -1 until
     * then.
     */
    var type = -1

    /**
     * Held weakly, and each read here goes through get(), which yields null once the context has
     * been collected.
     */
    lateinit var contextRef: WeakReference<Context>
    lateinit var message: String
    lateinit var channelInfo: Broadcast
    lateinit var settings: NotificationSettings

    lateinit var view: View
    lateinit var windowManager: WindowManager

    lateinit var params: WindowManager.LayoutParams

    fun scheduleRemoval() {
        // The 1000 ms ticks do nothing, and only onFinish matters. It fires once,
        // settings.duration milliseconds after start, and takes out the view that attach added.
        object : CountDownTimer(settings.duration.toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                windowManager.removeView(view)
            }
        }.start()
    }

    /**
     * Returns message in the theme's BRIGHT color, followed by " is now LIVE" in #ffffff. For
     * "abc" the first span covers 0..3 and the appended suffix covers 3..15. If anything throws,
     * the builder is returned as far as it got, which may be empty.
     */
    fun buildLiveMessage(message: String): SpannableStringBuilder {
        val customizedContent = SpannableStringBuilder()
        try {
            val theme = ThemeHelper(contextRef.get())
            val channelColor = theme.getThemeColor(PlayerUtils.ChatTheme.BRIGHT)
            customizedContent.append(message)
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
     * Builds params for a wrap-content, non-focusable, translucent overlay and then looks up
     * windowManager. Any exception is printed and reported, which can leave params or
     * windowManager unset.
     */
    fun configureParams() {
        try {
            val margin = VideoUtils.dpToPx(30, contextRef.get())
            params = WindowManager.LayoutParams(
                    WRAP_CONTENT,
                    WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    TRANSLUCENT
            )
            val animation = settings.animation
            // settings.animation is compared with AnimationType ordinals; a value that matches
            // none keeps the default windowAnimations.
            when {
                animation == AnimationType.FADE_IN.ordinal ->
                    params.windowAnimations = android.R.style.Animation_Toast
                animation == AnimationType.ZOOM_IN.ordinal ->
                    params.windowAnimations = android.R.style.Animation_Dialog
                animation == AnimationType.SLIDE_IN.ordinal ->
                    params.windowAnimations = android.R.style.Animation_Translucent
                animation == AnimationType.SLIDE_UP.ordinal ->
                    params.windowAnimations = android.R.style.Animation_InputMethod
            }
            // Positions 0-6 run through the top row from left to right, then center, then the
            // bottom row. x and y are offsets from the chosen edges, so 5 centers the view
            // horizontally and lifts it margin pixels off the bottom. Any other value keeps the
            // default gravity, with x and y at 0.
            when (settings.position) {
                0 -> {
                    params.gravity = Gravity.TOP or Gravity.START
                    params.x = margin
                    params.y = margin
                }
                1 -> {
                    params.gravity = Gravity.TOP
                    params.x = 0
                    params.y = margin
                }
                2 -> {
                    params.gravity = Gravity.TOP or Gravity.END
                    params.x = margin
                    params.y = margin
                }
                3 -> {
                    params.gravity = Gravity.CENTER
                    params.x = 0
                    params.y = 0
                }
                4 -> {
                    params.gravity = Gravity.BOTTOM or Gravity.START
                    params.x = margin
                    params.y = margin
                }
                5 -> {
                    params.gravity = Gravity.BOTTOM
                    params.x = 0
                    params.y = margin
                }
                6 -> {
                    params.gravity = Gravity.BOTTOM or Gravity.END
                    params.x = margin
                    params.y = margin
                }
            }
            windowManager = contextRef.get()?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        } catch (e: Exception) {
            e.printStackTrace()
            ErrorReporter.reportException(e)
        }
    }

    fun attach() {
        windowManager.addView(view, params)
    }

    companion object
}

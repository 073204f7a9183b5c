/*
 * Shows a one-line live notice for a given message as a window overlay. init runs BaseToast's
 * steps in order: params and window manager first, then inflating the card, filling its text,
 * attaching it and scheduling its removal.
 */
package toast

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.zalneno.s0undtv.R
import java.lang.ref.WeakReference

class OverlayNotifier(context: Context, message: String, settings: NotificationSettings) : BaseToast() {

    init {
        this.contextRef = WeakReference(context)
        this.message = message
        this.settings = settings
        this.type = 0
        configureParams()
        inflateView()
        bindViews()
        attach()
        scheduleRemoval()
    }

    fun inflateView() {
        // If the context is gone or gives no inflater, view stays unset.
        val inflater = contextRef.get()?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater? ?: return
        view = inflater.inflate(R.layout.toast_notification_card, null)
    }

    fun bindViews() {
        val bodyText = view.findViewById<View>(R.id.notification_text) as TextView
        bodyText.apply {
            text = buildLiveMessage(message)
            textSize = settings.textSize.toFloat()
        }
    }
}

package toast

/**
 * Settings of the live notifiers (OverlayNotifier, PopupNotifier): the toast settings plus the
 * window animation, an AnimationType ordinal. Also accepted where ToastSettings are.
 */
class NotificationSettings(textSize: Float, position: Int, duration: Long, var animation: Int) :
    ToastSettings(textSize, position, duration)

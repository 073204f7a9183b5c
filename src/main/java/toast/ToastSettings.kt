package toast

/**
 * How a ToastNotification looks and stays: text size, screen position (0 to 8) and duration in ms.
 */
open class ToastSettings(var textSize: Float, var position: Int, var duration: Long)

package toast

/**
 * Window animation of an overlay notification; the ordinal is the value of
 * pref_notification_animation.
 */
enum class AnimationType {
    FADE_IN, ZOOM_IN, SLIDE_IN, SLIDE_UP
}

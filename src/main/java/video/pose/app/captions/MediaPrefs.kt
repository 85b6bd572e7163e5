package video.pose.app.captions

/**
 * Both flags only mirror the owner's settings.
 */
data class MediaPrefs(
    /** Mirror of the owner's auto-translate setting. */
    val autoTranslate: Boolean,
    /** Mirror of the owner's auto-name setting. */
    val autoName: Boolean,
)

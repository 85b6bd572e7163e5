package video.pose.app.captions

/**
 * A [DisplayPrefs] snapshot together with its [updatedAt] stamp.
 *
 * [themeKnown] records whether the snapshot carried a theme at all.
 */
data class DisplayAnswer(
    val prefs: DisplayPrefs,
    val updatedAt: Long,
    val themeKnown: Boolean = true,
)

package video.pose.app.ui.album

/** The pixel extent of an aspect-fitted media content rect. */
data class ContentRect(val left: Float, val top: Float, val width: Float, val height: Float) {
    /**
     * The smaller side, e.g. 1080 for a 1920×1080 rect.
     */
    val shorter: Float get() = minOf(width, height)
}

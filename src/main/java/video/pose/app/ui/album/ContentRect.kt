package video.pose.app.ui.album

/** The pixel extent of an aspect-fitted media content rect. */
data class ContentRect(val left: Float, val top: Float, val width: Float, val height: Float) {
    /**
     * The smaller side, e.g. 1080 for a 1920×1080 rect.
     */
    val shorter: Float get() = minOf(width, height)
}

/** The displayed video inside the stage box: object-fit contain, centered. A missing or
 *  non-positive aspect keeps the whole box. */
fun contentRect(boxWidth: Float, boxHeight: Float, aspect: Float?): ContentRect {
    val ok = aspect != null && aspect > 0f
    val w = if (ok) minOf(boxWidth, boxHeight * aspect) else boxWidth
    val h = if (ok) minOf(boxHeight, boxWidth / aspect) else boxHeight
    return ContentRect((boxWidth - w) / 2, (boxHeight - h) / 2, w, h)
}

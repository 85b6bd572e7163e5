package video.pose.app.ui.album

/** Recording and comment counts shown on an album tile badge. */
data class TileBadgeCounts(val recordings: Int, val comments: Int) {
    /**
     * Negative counts are treated like zero, so they count as empty.
     */
    val empty: Boolean get() = recordings <= 0 && comments <= 0
    companion object { val None = TileBadgeCounts(0, 0) }
}

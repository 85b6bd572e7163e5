package video.pose.app.ui.album.player

/** A horizontal lane for a chip: the span it is centred in and the hard bounds it must stay within. */
class SeamLockLane(
    val spanStart: Int,
    val spanEnd: Int,
    val hardStart: Int,
    val hardEnd: Int,
    val maxChipWidth: Int,
) {
    /**
     * Example: span 100..300 and chip width 80 give x = (400 - 80) / 2 = 160.
     */
    val span get() = spanEnd - spanStart

    /** The chip's x when centred in the span, or null if it would cross the hard bounds. */
    fun chipX(chipWidth: Int): Int? =
        ((spanStart + spanEnd - chipWidth) / 2).takeIf { it >= hardStart && it + chipWidth <= hardEnd }
}

package video.pose.app.lab.clock

/**
 * What the matcher found. Exposed (rather than only the winning shift) so that the margin between
 * the winning shift and its best competitor can be shown alongside the score.
 */
data class ShiftEstimate(
    /** Winning shift in µs. */
    val shiftUs: Long,
    /** Score of the winning shift. */
    val explained: Int,
    /** Best competing shift, null if nothing else scored. */
    val runnerUpShiftUs: Long?,
    val runnerUpExplained: Int,
    val scored: Int,
)

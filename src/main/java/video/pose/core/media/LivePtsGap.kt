/*
 * PTS-only millisecond interval; construction fails unless start is non-negative and end later.
 */
package video.pose.core.media

data class LivePtsGap(
    val fromPtsMs: Long,
    val toPtsMs: Long,
) {
    init {
        require(fromPtsMs >= 0L && toPtsMs > fromPtsMs) { "invalid gap" }
    }
}

/*
 * Microsecond PTS interval; end must exceed start, though start may be negative.
 */
package video.pose.core.media

data class LivePtsSpan(
    val fromPtsUs: Long,
    val toPtsUs: Long,
) {
    init { require(toPtsUs > fromPtsUs) { "invalid span" } }
}

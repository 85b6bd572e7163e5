/*
 * Pairs a readiness value with a generation number; outcomeUnknown defaults to false.
 */
package video.pose.app.control

data class RtmConnectionState(
    val readiness: RtmReadiness,
    val generation: Long,
    val outcomeUnknown: Boolean = false,
)

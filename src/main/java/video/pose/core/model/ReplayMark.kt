/*
 * Immutable record of a replay mark for one run in a session, serializable with
 * kotlinx.serialization.
 */
package video.pose.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ReplayMark(
    val markId: String,
    val sessionId: String,
    val runId: String,
    val runNumber: Int,
    val endAtRiderTime: Long,
    val seconds: Int,
    val createdAt: Long,
    val deliveredTo: Set<String> = emptySet(),
    val expiredFor: Set<String> = emptySet()
)

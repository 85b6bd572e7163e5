/*
 * Serializable numbered run in a session, with optional rider-time start and stop and a note.
 */
package video.pose.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Run(
    val runId: String,
    val sessionId: String,
    val runNumber: Int,
    val createdAt: Long,
    val startedAtRiderTime: Long? = null,
    val stoppedAtRiderTime: Long? = null,
    val note: String? = null,
)

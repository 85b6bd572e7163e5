/*
 * Serializable snapshot of a session's owner, epoch, targets, lifecycle state and timestamps.
 */
package video.pose.core.command

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to defaults: no targets, state ACTIVE and null timestamps.
 */
@Serializable
data class SessionProjection(
    val sessionId: String,
    val owner: String,
    val epoch: Int,
    val targets: Set<String> = emptySet(),
    val state: String = "ACTIVE",
    val openedAt: Long? = null,
    val closedAt: Long? = null,
)

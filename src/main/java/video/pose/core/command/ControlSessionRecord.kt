/*
 * Serializable record of session ownership whose construction fails at once on an invalid
 * identifier or epoch.
 */
package video.pose.core.command

import kotlinx.serialization.Serializable

/** Ownership record of a control session. */
@Serializable
data class ControlSessionRecord(
    val sessionId: String,
    val ownerDeviceId: String,
    val epoch: Int,
    val targets: Set<String>,
    val openedAt: Long? = null,
    val closedAt: Long? = null,
) {
    init {
        // Blank ids or negative epochs throw IllegalArgumentException; epoch zero passes.
        require(sessionId.isNotBlank() && ownerDeviceId.isNotBlank() && epoch >= 0) { "session" }
    }
}

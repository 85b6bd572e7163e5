/*
 * Serializable reply holding a call snapshot and participant details; any field missing from
 * decoded input takes its default.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

@Serializable
data class StartAnswer(
    val call: CallSnapshot = CallSnapshot(),
    val participantId: String = "",
    val created: Boolean = false,
    val reservationExpiresAt: Long = 0L,
    val ringSuppressed: Boolean = false,
)

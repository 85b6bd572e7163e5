package video.pose.app.calls

import kotlinx.serialization.Serializable

/** One participant of a call-history entry. */
@Serializable
data class HistoryParticipant(
    val accountId: String = "",
    val displayName: String = "",
    val joined: Boolean = false,
)

package video.pose.app.calls

import kotlinx.serialization.Serializable

/**
 * One history toggle: when it happened, which account made it, and whether history is enabled.
 */
@Serializable
data class HistoryToggle(
    val at: Long = 0L,
    val byAccountId: String = "",
    val enabled: Boolean = false
)

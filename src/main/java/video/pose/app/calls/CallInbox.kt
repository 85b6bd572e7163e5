/*
 * Serializable inbox page holding items, an optional cursor and server time, defaulting to empty
 * and zero.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

@Serializable
data class CallInbox(
    val items: List<CallInboxItem> = emptyList(),
    val cursor: String? = null,
    val serverTime: Long = 0,
)

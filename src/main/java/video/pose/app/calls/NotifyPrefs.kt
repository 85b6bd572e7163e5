package video.pose.app.calls

import kotlinx.serialization.Serializable

/**
 * Notification preferences: global settings plus a map of per-channel
 * settings, tagged with a revision number.
 */
@Serializable
data class NotifyPrefs(
    val revision: Long = 0,
    val global: GlobalNotify = GlobalNotify(),
    val channels: Map<String, ChannelNotify> = emptyMap(),
)

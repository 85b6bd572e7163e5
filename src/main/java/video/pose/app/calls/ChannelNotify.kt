/*
 * A serializable message whose optional mode is null unless set.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

@Serializable
data class ChannelNotify(val mode: String? = null)

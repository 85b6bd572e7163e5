/*
 * Serializable stream id paired with a track id that defaults to 2.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
data class CaptureAudioOwner(
    val streamId: String,
    val trackId: Int = 2
)

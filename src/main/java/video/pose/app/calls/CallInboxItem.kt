/*
 * Pairs a call snapshot with optional ring info, serializable as one item.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

/**
 * Defaults let input missing either field still decode.
 */
@Serializable
data class CallInboxItem(
    val call: CallSnapshot = CallSnapshot(),
    val ring: RingInfo? = null,
)

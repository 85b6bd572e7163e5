/*
 * Holds one call participant's state as a serializable record, defaulting to an invited member
 * with mic, camera and screen off.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits any field still succeeds and takes
 * that default.
 */
@Serializable
data class Participant(
    val participantId: String = "",
    val accountId: String = "",
    val displayName: String = "",
    val state: String = "invited",
    val connectionGeneration: Int = 0,
    val mic: String = "off",
    val cam: String = "off",
    val screen: String = "off",
    val blockedReason: String? = null,
    val ringDelivery: String? = null,
    val rtcUid: Long? = null,
    val joinedAt: Long? = null,
    val leftAt: Long? = null,
    val captionsLang: String? = null,
)

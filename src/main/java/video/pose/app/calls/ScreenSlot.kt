/*
 * Serializable slot record where every field has a default, so decoding tolerates missing fields.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

/**
 * Only rtcUid and reservedUntil are nullable.
 */
@Serializable
data class ScreenSlot(
    val participantId: String = "",
    val connectionGeneration: Int = 0,
    val reservationId: String = "",
    val screenGeneration: Long = 0,
    val rtcUid: Long? = null,
    val state: String = "reserved",
    val reservedUntil: Long? = null,
    val revision: Long = 0,
)

/*
 * Serializable link-entry answer; defaults let absent keys decode as empty text, zero or false.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

@Serializable
data class LinkEntryAnswer(
    val group: String = "",
    val generation: Long = 0,
    val call: CallSnapshot = CallSnapshot(),
    val participantId: String = "",
    val created: Boolean = false,
    val reservationExpiresAt: Long = 0,
) {
    /**
     * Drops group and generation, passing the other four fields positionally to StartAnswer.
     */
    fun asStart() = StartAnswer(call, participantId, created, reservationExpiresAt)
}

/*
 * Pairs a delivered count with an optional through position.
 */
package video.pose.app.chat

data class TalkReadPosition(
    val delivered: Long,
    val through: Long?,
)

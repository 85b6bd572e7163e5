/*
 * Carries one sequenced change: a message id with its bits.
 */
package video.pose.app.chat.state

data class AccountStateEvent(
    val seq: Long,
    val messageId: String,
    val bits: Int,
)

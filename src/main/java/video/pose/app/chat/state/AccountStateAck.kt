/*
 * Pairs one operation id and message id with state bits and a status.
 */
package video.pose.app.chat.state

data class AccountStateAck(
    val opId: String,
    val messageId: String,
    val bits: Int,
    val status: String,
)

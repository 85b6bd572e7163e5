/*
 * One queued state operation for a message, mirroring an outbox row; refusal defaults to null.
 */
package video.pose.app.chat.state

data class AccountStateOpRow(
    val owner: String,
    val accountId: String,
    val opId: String,
    val groupId: String,
    val generation: Long,
    val messageId: String,
    val bits: Int,
    val refusal: String? = null
)

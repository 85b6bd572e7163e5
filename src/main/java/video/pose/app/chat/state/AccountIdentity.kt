/*
 * Value pair of an account id and its epoch, equal only when both fields match.
 */
package video.pose.app.chat.state

data class AccountIdentity(
    val accountId: String,
    val epoch: Long,
)

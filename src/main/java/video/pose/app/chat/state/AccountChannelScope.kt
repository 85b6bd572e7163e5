/*
 * Value record tying an account to a channel group, generation and several epochs.
 */
package video.pose.app.chat.state

data class AccountChannelScope(
    val accountId: String,
    val identityEpoch: Long,
    val groupId: String,
    val generation: Long,
    val selectionEpoch: Long,
    val admissionEpoch: Long = 0L,
) {
    /**
     * Builds a fresh AccountIdentity from accountId and identityEpoch on every read.
     */
    val identity: AccountIdentity get() = AccountIdentity(accountId, identityEpoch)
}

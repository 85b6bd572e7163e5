/*
 * Remote calls that send queued state operations and fetch state pages within an account channel
 * scope; both suspend and may return null.
 */
package video.pose.app.chat.state

interface AccountStateRemote {
    suspend fun pushState(
        scope: AccountChannelScope,
        ops: List<AccountStateOpRow>
    ): AccountStateAckPage?

    suspend fun pullState(
        scope: AccountChannelScope,
        after: Long,
        through: Long?
    ): AccountStatePage?
}

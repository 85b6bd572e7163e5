/*
 * Checks that a saved comparison may be shared in chat, only while the account scope, the
 * signed-in principal and the admission check still agree. capture checks the source identity
 * against the current scope and principal and returns a TalkComparisonContext tied to this
 * authority, or null. current later re-checks that context against live state. Both run under the
 * shared AccountCommitFence monitor, so they never interleave with other code holding that lock.
 * If the principal or admitted lambda throws, the call is refused rather than failing.
 */
package video.pose.app.chat

import video.pose.app.account.AccountSession
import video.pose.app.album.SavedComparisonIdentity
import video.pose.app.chat.state.AccountChatState
import video.pose.app.chat.state.AccountCommitFence

internal class TalkComparisonAuthority(
    private val owner: String,
    private val state: AccountChatState,
    private val principal: () -> AccountSession.AuthenticatedPrincipalSnapshot?,
    private val admitted: () -> Boolean,
) {
    fun capture(source: SavedComparisonIdentity): TalkComparisonContext? =
        synchronized(AccountCommitFence.monitor) {
            val scope = state.scope ?: return@synchronized null
            val snapshot = runCatching(principal).getOrNull() ?: return@synchronized null
            // Generation and binding version must lie in 1 until 2^53.
            if (scope.generation !in 1L until (1L shl 53) ||
                snapshot.principal.bindingVersion !in 1L until (1L shl 53) ||
                runCatching(admitted).getOrNull() != true ||
                source.accountId != scope.accountId ||
                source.epoch != scope.identityEpoch ||
                snapshot.identityEpoch != scope.identityEpoch ||
                snapshot.principal.deviceId != owner ||
                snapshot.principal.accountId != scope.accountId
            ) return@synchronized null
            TalkComparisonContext(owner, scope, snapshot.principal, source, this)
        }

    fun current(context: TalkComparisonContext): Boolean = synchronized(AccountCommitFence.monitor) {
        val snapshot = runCatching(principal).getOrNull()
        // A context made by a different authority instance fails even with equal fields, because
        // belongsTo compares by reference.
        context.belongsTo(this) &&
            runCatching(admitted).getOrNull() == true &&
            state.scope == context.scope &&
            state.current(context.scope) &&
            context.owner == owner &&
            snapshot != null && snapshot.principal == context.principal &&
            snapshot.identityEpoch == context.scope.identityEpoch
    }
}

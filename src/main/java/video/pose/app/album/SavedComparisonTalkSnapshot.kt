/*
 * Builds an immutable Talk-send snapshot from one persisted saved-comparison row, or returns null
 * when the row does not qualify. The private constructor leaves readOwnedRow as the only way to
 * create one. It checks that the caller holds the account commit fence monitor, reads the row,
 * then validates, decodes and freezes it.
 */
package video.pose.app.album

import video.pose.app.chat.FrozenTalkComparison
import video.pose.app.chat.state.AccountCommitFence

/**
 * Identity-bound, immutable content captured for one Talk send.
 */
class SavedComparisonTalkSnapshot private constructor(
    val identity: SavedComparisonIdentity,
    val projectId: String,
    val revision: Long,
    val payload: FrozenTalkComparison,
) {
    companion object {
        /**
         * Caller must hold [AccountCommitFence.monitor]. Only a non-deleted row
         * at exactly [revision] is accepted; outside the Confirmed namespace the
         * row must also belong to the identity's account.
         */
        internal fun readOwnedRow(
            dao: SavedComparisonDao,
            owner: String,
            id: String,
            revision: Long,
            identity: SavedComparisonIdentity,
        ): SavedComparisonTalkSnapshot? {
            check(Thread.holdsLock(AccountCommitFence.monitor))
            val row = dao.row(owner, id) ?: return null
            // Owners such as "comparison-scope:3:abc:confirmed" count as Confirmed and skip the
            // account match below.
            val confirmed = owner.startsWith("comparison-scope:") &&
                owner.endsWith(":confirmed")
            // Every mismatch, a deleted row, or a revision of zero or less yields null rather than
            // an exception.
            if (
                row.owner != owner ||
                row.projectId != id ||
                (!confirmed && row.accountId != identity.accountId) ||
                row.deleted ||
                row.localRevision != revision ||
                revision <= 0L
            ) return null
            // An undecodable descriptor or a failed freeze also yields null.
            val descriptor = SavedComparisonWireCodec
                .decodeDescriptor(row.descriptorJson) ?: return null
            val payload = FrozenTalkComparison.freeze(row.title, descriptor)
                ?: return null
            return SavedComparisonTalkSnapshot(
                identity = identity,
                projectId = row.projectId,
                revision = row.localRevision,
                payload = payload,
            )
        }
    }
}

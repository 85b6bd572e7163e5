/*
 * Declares the storage operations behind per-account message state. Many calls are keyed by owner,
 * account, group id and generation, and some of those also take a message id. They cover message
 * access and state rows, pending sends, copy access, queued ops with their settle and refuse
 * outcomes, groups awaiting publish, snapshot actions and paging cursors. Row types are written
 * whole through the put methods. Targeted calls such as upgradeAccess, advanceAction and
 * finishAction change existing records by key instead.
 */
package video.pose.app.chat.state

import video.pose.app.chat.ChatPendingSendRow

interface AccountStateDao {
    fun access(
        owner: String,
        account: String,
        groupId: String,
        generation: Long,
        id: String,
    ): AccountMessageAccessRow?

    fun associate(row: AccountMessageAccessRow): Long
    /**
     * Takes the new arrival value and the published flag for one message's access row, addressed
     * by its full key.
     */
    fun upgradeAccess(
        owner: String,
        account: String,
        groupId: String,
        generation: Long,
        id: String,
        arrival: Long,
        published: Boolean,
    )

    /**
     * Takes a window from after to through, a separate throughArrival bound and a row limit, all
     * for one group and generation.
     */
    fun snapshotPage(
        owner: String,
        account: String,
        groupId: String,
        generation: Long,
        after: Long,
        through: Long,
        throughArrival: Long,
        limit: Int,
    ): List<AccountMessageAccessRow>

    fun state(
        owner: String,
        account: String,
        groupId: String,
        generation: Long,
        id: String,
    ): AccountMessageStateRow?
    fun putState(row: AccountMessageStateRow)

    fun messageKind(owner: String, id: String): String?
    fun pendingCount(owner: String, account: String): Int
    /**
     * The Long result is nullable, so callers must handle a group and generation with no
     * association.
     */
    fun lastAssociation(owner: String, account: String, groupId: String, generation: Long): Long?
    fun putPending(row: ChatPendingSendRow)

    fun copyAccess(
        owner: String,
        account: String,
        rider: String,
        session: String,
        run: String,
        camera: String,
    ): AccountCopyAccessRow?

    fun putCopy(row: AccountCopyAccessRow)

    fun due(
        owner: String,
        account: String,
        groupId: String,
        generation: Long,
        limit: Int,
    ): List<AccountStateOpRow>

    /**
     * Takes both the op id and the message key together with the bits, and reports its outcome as
     * an Int.
     */
    fun settle(
        owner: String,
        account: String,
        opId: String,
        groupId: String,
        generation: Long,
        id: String,
        bits: Int,
    ): Int

    /**
     * Takes no account parameter, unlike the op calls around it.
     */
    fun claimed(
        owner: String,
        groupId: String,
        generation: Long,
        id: String,
    ): Boolean

    /**
     * Records a refusal as a text reason next to the op id, message id and bits.
     */
    fun refuse(owner: String, account: String, opId: String, id: String, bits: Int, reason: String)
    fun putOp(row: AccountStateOpRow)

    fun dueGroups(owner: String, account: String): List<AccountStatePendingGroup>
    fun publish(owner: String, account: String, groupId: String, generation: Long)

    /**
     * The action name selects one snapshot action for an account, while nextAction takes no name.
     */
    fun action(owner: String, account: String, action: String): AccountSnapshotActionRow?
    fun nextAction(owner: String, account: String): AccountSnapshotActionRow?
    fun advanceAction(owner: String, account: String, action: String, after: Long)
    fun finishAction(owner: String, account: String, action: String)

    /**
     * Returns null for a key with no stored row, so callers can fall back to a fresh cursor's
     * defaults.
     */
    fun cursor(owner: String, account: String, groupId: String, generation: Long): AccountStateCursorRow?
    fun putCursor(row: AccountStateCursorRow)
    fun putAction(row: AccountSnapshotActionRow)
}

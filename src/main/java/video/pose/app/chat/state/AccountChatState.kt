/*
 * Tracks one account's per-channel chat reconciliation over a Room database: read cursors, message
 * access associations, merged state bits, queued state ops and snapshot actions. Almost every
 * write goes through commit, which runs a block inside a database transaction while holding
 * AccountCommitFence.monitor. It checks that the captured AccountChannelScope is still current
 * before and after the block, and only then publishes in-memory changes. A scope is built with
 * capture and activated with attach; detach bumps the admission epoch, so every scope captured
 * earlier stops being current. The history flow goes from Detached to Refreshing on attach, then
 * to Ready or Failed, and back to Detached on detach.
 */
package video.pose.app.chat.state

import androidx.room.RoomDatabase
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.chat.ChatMessageRow
import video.pose.app.chat.ChatPendingSendRow
import video.pose.app.chat.ChatStartTrace

/**
 * identity and selectionEpoch are read only while holding the fence monitor. changed is invoked
 * after a visible state change. beforeDatabaseAcquire runs just before a transaction is begun.
 */
internal class AccountChatState(
    internal val db: RoomDatabase,
    internal val dao: AccountStateDao,
    internal val owner: String,
    private val identity: () -> AccountIdentity?,
    private val selectionEpoch: () -> Long,
    private val changed: () -> Unit = {},
    internal val beforeDatabaseAcquire: () -> Unit = {},
) {
    // The scope passed to the last successful attach; the scope getter hides it once it is no
    // longer current.
    @Volatile
    private var attached: AccountChannelScope? = null
    // Incremented by detach; scopes copy it at capture time, so any scope from before a detach
    // fails current.
    @Volatile
    private var admissionEpoch = 0L
    // Highest association sequence known for the attached scope, used as the snapshot boundary. It
    // is written and read only while holding the monitor, since publish callbacks run inside
    // commit's synchronized block.
    private var associationThrough = 0L
    @Volatile
    private var reconciledScope: AccountChannelScope? = null
    private val _history = MutableStateFlow<HistoryReconciliation>(HistoryReconciliation.Detached)
    val history: StateFlow<HistoryReconciliation> = _history
    val scope get() = attached?.takeIf(::current)

    fun reconciled(scope: AccountChannelScope) =
        reconciledScope == scope && current(scope)

    // A scope stays current while the admission epoch and identity match and, unless selected is
    // false, the selection epoch too. Background work passes selected = false so it survives a
    // selection change but not an identity change or a detach.
    fun current(scope: AccountChannelScope, selected: Boolean = true) =
        synchronized(AccountCommitFence.monitor) {
            admissionEpoch == scope.admissionEpoch &&
                identity() == scope.identity &&
                (!selected || selectionEpoch() == scope.selectionEpoch)
        }

    // Returns null when there is no identity. Reading every field under the monitor keeps the
    // captured epochs consistent with each other.
    fun capture(group: String, generation: Long): AccountChannelScope? =
        synchronized(AccountCommitFence.monitor) {
            identity()?.let {
                AccountChannelScope(
                    it.accountId,
                    it.epoch,
                    group,
                    generation,
                    selectionEpoch(),
                    admissionEpoch,
                )
            }
        }

    // Clears stateThrough and contentThrough on the stored cursor, so ready cannot succeed until
    // new pages set both limits again. publish seeds associationThrough from the last stored
    // association, or 0 when there is none.
    suspend fun attach(scope: AccountChannelScope): Boolean {
        commit(scope, block = {
            val row = cursor(scope).copy(stateThrough = null, contentThrough = null)
            dao.putCursor(row)
            dao.lastAssociation(owner, scope.accountId, scope.groupId, scope.generation) ?: 0L
        }, publish = { through ->
            associationThrough = through
            reconciledScope = null
            attached = scope
            _history.value = HistoryReconciliation.Refreshing(scope)
        }) ?: return false
        ChatStartTrace.note("history attached")
        changed()
        return true
    }

    // Looks only for a stored cursor row under the current account; it does not require a captured
    // or current scope.
    suspend fun attachedBefore(group: String, generation: Long): Boolean {
        val account = synchronized(AccountCommitFence.monitor) { identity()?.accountId } ?: return false
        return withContext(Dispatchers.IO) {
            dao.cursor(owner, account, group, generation) != null
        }
    }

    fun detach() {
        synchronized(AccountCommitFence.monitor) {
            admissionEpoch += 1L
            attached = null
            associationThrough = 0L
            reconciledScope = null
            _history.value = HistoryReconciliation.Detached
            changed()
        }
    }

    // Ignored when the scope is no longer attached or current; the reason is cut to 120
    // characters.
    fun failed(scope: AccountChannelScope, reason: String) {
        synchronized(AccountCommitFence.monitor) {
            if (attached == scope && current(scope)) {
                _history.value = HistoryReconciliation.Failed(scope, reason.take(120))
                changed()
            }
        }
    }

    // Falls back to a default row when none is stored; this helper does not save that row.
    private fun cursor(scope: AccountChannelScope) =
        dao.cursor(owner, scope.accountId, scope.groupId, scope.generation)
            ?: AccountStateCursorRow(owner, scope.accountId, scope.groupId, scope.generation)

    // Runs block in a transaction while the scope stays current; null when the attempt went stale.
    private suspend fun <T> commit(
        scope: AccountChannelScope,
        selected: Boolean = true,
        publish: (T) -> Unit = {},
        block: () -> T,
    ): T? = withContext(Dispatchers.IO) {
        // The hook runs and the transaction begins before the monitor is taken; comparisonAccess
        // asserts the same nesting, with the transaction open and the monitor held.
        beforeDatabaseAcquire()
        db.beginTransaction()
        synchronized(AccountCommitFence.monitor) {
            try {
                val value = try {
                    if (!current(scope, selected)) throw StaleAccountAttempt()
                    block().also {
                        // The second check catches an identity or selection change made while
                        // block ran. Throwing before setTransactionSuccessful makes endTransaction
                        // roll back every write.
                        if (!current(scope, selected)) throw StaleAccountAttempt()
                        db.setTransactionSuccessful()
                    }
                } finally {
                    db.endTransaction()
                }
                // publish runs only after a successful transaction and still under the monitor, so
                // in-memory state follows committed rows. Other exceptions from block propagate
                // after the rollback.
                publish(value)
                value
            } catch (stale: StaleAccountAttempt) {
                // A stale attempt yields null; callers turn that into false, zero or an empty
                // list.
                null
            }
        }
    }

    internal fun comparisonBeforeDatabaseAcquire(database: RoomDatabase) {
        // Callers must not yet hold the transaction or the monitor when this hook runs.
        check(database === db && !db.inTransaction() && !Thread.holdsLock(AccountCommitFence.monitor))
        beforeDatabaseAcquire()
    }

    internal fun comparisonAccess(
        database: RoomDatabase,
        scope: AccountChannelScope,
        id: String,
    ): AccountMessageAccessRow? {
        check(database === db && db.inTransaction() && Thread.holdsLock(AccountCommitFence.monitor))
        // Throws when the scope was detached or replaced while the caller's transaction was open.
        check(attached == scope && current(scope)) { "comparison scope retired" }
        return dao.access(owner, scope.accountId, scope.groupId, scope.generation, id)
    }

    internal fun comparisonVisible(
        database: RoomDatabase,
        scope: AccountChannelScope,
        id: String,
    ): Boolean {
        // With no access row the message is not visible; a missing state row counts as bits 0.
        val access = comparisonAccess(database, scope, id) ?: return false
        // Published and without state bit 4.
        return access.published &&
            (dao.state(owner, scope.accountId, scope.groupId, scope.generation, id)?.bits ?: 0) and
                AccountStateBits.HIDDEN == 0
    }

    internal fun comparisonAssociate(
        database: RoomDatabase,
        scope: AccountChannelScope,
        row: ChatMessageRow,
    ): Long {
        // Called for its checks only; the access row it returns is not used.
        comparisonAccess(database, scope, row.id)
        require(row.owner == owner && row.sender == owner &&
            row.groupId == scope.groupId && row.generation == scope.generation)
        // A -1 result from associate is treated as the row not being inserted, which fails the
        // check.
        check(dao.associate(
            AccountMessageAccessRow(0L, owner, scope.accountId, scope.groupId, scope.generation, row.id,
                row.arrivalSeq, true, true),
        ) != -1L) { "comparison association ignored" }
        val access = checkNotNull(
            dao.access(owner, scope.accountId, scope.groupId, scope.generation, row.id),
        )
        check(access.selfAuthored && access.published && access.arrivalSeq == row.arrivalSeq)
        // The new last association; the caller hands it to comparisonAfterCommit once the
        // transaction has ended.
        return checkNotNull(dao.lastAssociation(owner, scope.accountId, scope.groupId, scope.generation))
    }

    internal fun comparisonAfterCommit(
        database: RoomDatabase,
        scope: AccountChannelScope,
        through: Long,
    ) {
        check(database === db && !db.inTransaction() && Thread.holdsLock(AccountCommitFence.monitor))
        if (attached == scope && current(scope)) {
            // maxOf keeps the boundary from moving backwards, for example staying at 40 when
            // through is 35.
            associationThrough = maxOf(associationThrough, through)
        }
    }

    fun snapshotBoundary(scope: AccountChannelScope) =
        synchronized(AccountCommitFence.monitor) {
            if (attached == scope && current(scope)) {
                AccountSnapshotBoundary(scope, associationThrough)
            } else {
                null
            }
        }

    // Raw SQL through the writable helper still runs inside commit's transaction, so a stale scope
    // rolls it back.
    suspend fun contentCursor(scope: AccountChannelScope, next: Long): Boolean =
        commit(scope, block = {
            val db = db.openHelper.writableDatabase
            db.execSQL(
                "UPDATE chat_sync_v1 SET cursor = ? WHERE owner = ? AND groupId = ? AND generation = ?",
                arrayOf<Any?>(next, owner, scope.groupId, scope.generation),
            )
            true
        }) ?: false

    // lastAssociation is read in the same transaction as the block, so the published value matches
    // what was committed. publish updates the boundary only while the scope is still attached.
    private suspend fun commitAssociation(
        scope: AccountChannelScope,
        block: () -> Boolean,
    ): Boolean? =
        commit(scope, publish = { result ->
            if (attached == scope) associationThrough = result.second
        }, block = {
            block() to (dao.lastAssociation(owner, scope.accountId, scope.groupId, scope.generation) ?: 0L)
        })?.first

    // Bits are ORed and the sequence only grows. Existing bits 0b0101 at seq 7 merged with 0b0011
    // at seq 5 become 0b0111 at seq 7 and return true. Merging 0b0001 instead rewrites the row and
    // returns false.
    private fun merge(scope: AccountChannelScope, id: String, bits: Int, seq: Long = 0L): Boolean {
        val existing = dao.state(owner, scope.accountId, scope.groupId, scope.generation, id)
        val merged = (existing?.bits ?: 0) or bits
        dao.putState(
            AccountMessageStateRow(owner, scope.accountId, scope.groupId, scope.generation, id, merged,
                maxOf(seq, existing?.stateSeq ?: 0L)),
        )
        return merged != (existing?.bits ?: 0)
    }

    // Skips facts whose bits are already all known; for example, known 0b0110 with bits 0b0010
    // returns early. Otherwise it merges the bits and queues an op row with a fresh random op id
    // for due and settle.
    private fun admitFact(scope: AccountChannelScope, id: String, bits: Int) {
        val existing = dao.state(owner, scope.accountId, scope.groupId, scope.generation, id)
        val known = existing?.bits ?: 0
        if (known or bits == known) return
        merge(scope, id, bits)
        dao.putOp(
            AccountStateOpRow(owner, scope.accountId, UUID.randomUUID().toString(), scope.groupId,
                scope.generation, id, bits),
        )
    }

    suspend fun record(
        scope: AccountChannelScope,
        ids: Collection<String>,
        bits: Int,
    ): Boolean {
        // At most 100 ids, and duplicates are dropped. Ids with no access row in this scope are
        // skipped silently.
        require(AccountStateBits.valid(bits) && ids.size <= 100)
        val admitted = commit(scope, block = {
            ids.distinct().forEach { id ->
                if (dao.access(owner, scope.accountId, scope.groupId, scope.generation, id) != null) {
                    admitFact(scope, id, bits)
                }
            }
            true
        }) ?: return false
        // changed fires only if the scope is still current after the transaction has ended.
        if (admitted && current(scope)) changed()
        return true
    }

    suspend fun markAll(
        scope: AccountChannelScope,
        localThrough: Long,
        boundary: AccountSnapshotBoundary? = snapshotBoundary(scope),
    ): Boolean {
        // An empty action id means the boundary was missing or belonged to another scope. In that
        // case no action row is written and markAll returns false.
        val actionId = commit(scope, block = {
            if (boundary == null || boundary.scope != scope) return@commit ""
            UUID.randomUUID().toString().also {
                dao.putAction(
                    AccountSnapshotActionRow(owner, scope.accountId, it, scope.groupId,
                        scope.generation, boundary.throughAssociation, localThrough),
                )
            }
        }) ?: return false
        if (actionId.isEmpty()) return false
        var expanded = 0
        // Expands one page per transaction until a short page or a null from expand. For example,
        // 250 matching rows give pages of 100, 100 and 50, so expanded ends at 250.
        while (true) {
            val page = expand(scope, actionId) ?: break
            expanded += page
            if (page < SNAPSHOT_CHUNK) break
        }
        if (expanded > 0 && current(scope, selected = false)) changed()
        return true
    }

    // Processes a single page of the account's next pending action, whatever its group; callers
    // repeat the call to drain more.
    suspend fun expandSnapshot(scope: AccountChannelScope): Int {
        val expanded = expand(scope, null) ?: 0
        if (expanded > 0 && current(scope, selected = false)) changed()
        return expanded
    }

    // -1 marks that no action was found and becomes null. actionScope redirects the facts to the
    // action's own group and generation. A full page advances the action past its last seq, while
    // a short page finishes it.
    private suspend fun expand(scope: AccountChannelScope, actionId: String?): Int? {
        val expanded = commit(scope, selected = false, block = {
            val action = (if (actionId == null) dao.nextAction(owner, scope.accountId)
                else dao.action(owner, scope.accountId, actionId)) ?: return@commit -1
            val actionScope = scope.copy(groupId = action.groupId, generation = action.generation)
            val page = dao.snapshotPage(owner, action.accountId, action.groupId, action.generation,
                action.afterAssociation, action.throughAssociation, action.throughArrival, SNAPSHOT_CHUNK)
            page.filter { !it.selfAuthored }.forEach { row ->
                val voice = dao.messageKind(owner, row.messageId) == "voice"
                // Bit 8 applies to voice messages only.
                val bits = if (voice) action.bits else action.bits and AccountStateBits.DISMISSED.inv()
                // Facts whose bits are zero after masking, such as a non-voice row under a
                // dismissed-only action, are skipped.
                if (bits != 0) admitFact(actionScope, row.messageId, bits)
            }
            if (page.size < SNAPSHOT_CHUNK) dao.finishAction(owner, action.accountId, action.actionId)
            else dao.advanceAction(owner, action.accountId, action.actionId, page.last().seq)
            page.size
        })
        return expanded?.takeIf { it >= 0 }
    }

    // Rows from another owner, group or generation are skipped silently. upgradeAccess is called
    // after associate for every row, including ids that already had an access row, such as ones
    // reserved by reserveOwnMessage.
    suspend fun associate(
        scope: AccountChannelScope,
        rows: List<ChatMessageRow>,
        publishLive: Boolean = false,
    ): Boolean = commitAssociation(scope) {
        // A failed require throws inside the transaction, so nothing is written and the exception
        // reaches the caller.
        require(rows.size <= 200)
        rows.filter {
            it.owner == owner && it.groupId == scope.groupId && it.generation == scope.generation
        }.forEach { row ->
            dao.associate(
                AccountMessageAccessRow(
                    0L,
                    owner,
                    scope.accountId,
                    scope.groupId,
                    scope.generation,
                    row.id,
                    row.arrivalSeq,
                    row.sender == owner,
                    publishLive,
                ),
            )
            dao.upgradeAccess(
                owner,
                scope.accountId,
                scope.groupId,
                scope.generation,
                row.id,
                row.arrivalSeq,
                publishLive,
            )
        }
        true
    } ?: false

    // Ignores the selection epoch, always marks rows as published and saves the cursor row,
    // creating it if absent; attachedBefore then finds that row.
    suspend fun prefetchAssociate(scope: AccountChannelScope, rows: List<ChatMessageRow>): Boolean =
        commit(scope, selected = false, block = {
            require(rows.size <= 100)
            rows.filter { it.owner == owner && it.groupId == scope.groupId && it.generation == scope.generation }
                .forEach { row ->
                    dao.associate(
                        AccountMessageAccessRow(0L, owner, scope.accountId, scope.groupId,
                            scope.generation, row.id, row.arrivalSeq, row.sender == owner, true),
                    )
                    dao.upgradeAccess(owner, scope.accountId, scope.groupId, scope.generation,
                        row.id, row.arrivalSeq, true)
                }
            dao.putCursor(cursor(scope))
            true
        }) ?: false

    // Reserves a self-authored, unpublished access row with arrivalSeq 0 before the message has
    // arrived.
    suspend fun reserveOwnMessage(scope: AccountChannelScope, id: String): Boolean =
        commitAssociation(scope) {
            dao.associate(
                AccountMessageAccessRow(0L, owner, scope.accountId, scope.groupId, scope.generation, id,
                    0, true, false),
            )
            true
        } ?: false

    // The pending send and its reservation are written in one transaction, so either both exist or
    // neither does.
    suspend fun persistPending(scope: AccountChannelScope, row: ChatPendingSendRow): Boolean =
        commitAssociation(scope) {
            require(row.owner == owner && row.groupId == scope.groupId && row.generation == scope.generation)
            dao.putPending(row)
            dao.associate(
                AccountMessageAccessRow(0L, owner, scope.accountId, scope.groupId, scope.generation, row.id,
                    0, true, false),
            )
            true
        } ?: false

    // These reads go through commit, so a stale scope yields the default value instead of data.
    suspend fun associated(scope: AccountChannelScope, id: String) = commit(scope, selected = false, block = {
        dao.access(owner, scope.accountId, scope.groupId, scope.generation, id) != null
    }) ?: false

    suspend fun pendingGroups(scope: AccountChannelScope) = commit(scope, selected = false, block = {
        dao.dueGroups(owner, scope.accountId)
    }) ?: emptyList()

    suspend fun pendingCount(scope: AccountChannelScope) = commit(scope, selected = false, block = {
        dao.pendingCount(owner, scope.accountId)
    }) ?: 0

    // Returns the cursor row, or a default row that is not saved, or null when the scope is stale.
    suspend fun progress(scope: AccountChannelScope) = commit(scope, block = {
        cursor(scope)
    })

    // contentAfter may only move forward, next must not pass through, and a through that is
    // already stored cannot change. With contentAfter 40 and contentThrough 90, next 60 with
    // through 90 passes, while through 95 or next 30 throws.
    suspend fun contentProgress(
        scope: AccountChannelScope,
        next: Long,
        through: Long?,
    ) = commit(scope, block = {
        val row = cursor(scope)
        require(next >= row.contentAfter &&
            (through == null || next <= through && (row.contentThrough == null || row.contentThrough == through)))
        dao.putCursor(row.copy(contentAfter = next,
            contentThrough = through ?: row.contentThrough))
        true
    }) ?: false

    // contentAfter takes the larger value. olderDone becomes true when there are no more pages or
    // older is 0 or less.
    suspend fun newestRead(
        scope: AccountChannelScope,
        head: Long,
        older: Long,
        more: Boolean,
    ) = commit(scope, block = {
        val row = cursor(scope)
        dao.putCursor(row.copy(contentAfter = maxOf(row.contentAfter, head),
            olderBefore = older, olderDone = !more || older <= 0))
        true
    }) ?: false

    // A page whose before differs from the stored olderBefore is rejected with false and nothing
    // is written.
    suspend fun olderRead(
        scope: AccountChannelScope,
        before: Long,
        older: Long,
        more: Boolean,
    ) = commit(scope, block = {
        val row = cursor(scope)
        if (row.olderBefore != null && row.olderBefore != before) return@commit false
        dao.putCursor(row.copy(olderBefore = older, olderDone = !more || older <= 0))
        true
    }) ?: false

    // Returns null when stale. A page wholly behind the stored position is a replay: with
    // stateAfter 50, after 30 and next 45, it returns StatePageAdoption(false, false, 50) without
    // writing.
    suspend fun adopt(
        scope: AccountChannelScope,
        after: Long,
        page: AccountStatePage,
    ) = commit(scope, block = {
        require(page.account == scope.accountId && page.group == scope.groupId &&
            page.generation == scope.generation)
        val row = cursor(scope)
        if (after < row.stateAfter && page.next <= row.stateAfter) {
            // Otherwise the page must start exactly at stateAfter. stateThrough may only change
            // once it has been reached and the scope is reconciled.
            return@commit StatePageAdoption(false, false, row.stateAfter)
        }
        require(row.stateAfter == after && page.next >= after && page.next <= page.through &&
            (row.stateThrough == null || row.stateThrough == page.through ||
                row.stateAfter >= row.stateThrough && reconciled(scope)) &&
            page.events.size <= 100)
        var prior = after
        var changed = false
        page.events.forEach { event ->
            require(event.seq > prior && event.seq <= page.next &&
                AccountStateBits.valid(event.bits) && event.messageId.matches(Regex("m_[0-9a-f]{16}")))
            // Event seqs must rise strictly within (after, next]. With after 10 and next 14, the
            // seqs 11, 13, 14 pass, while 11, 11 throws.
            prior = event.seq
            // merge comes first in the expression so it runs for every event, even once changed is
            // true.
            changed = merge(scope, event.messageId, event.bits, event.seq) || changed
        }
        require(if (page.more) page.next > after else page.next == page.through)
        dao.putCursor(row.copy(stateAfter = page.next, stateThrough = page.through))
        StatePageAdoption(page.next > after, changed, page.next)
    })

    // Returns at most 100 queued ops for this channel, or an empty list when stale.
    suspend fun due(scope: AccountChannelScope) = commit(scope, selected = false, block = {
        dao.due(owner, scope.accountId, scope.groupId, scope.generation, 100)
    }) ?: emptyList()

    suspend fun settle(
        scope: AccountChannelScope,
        sent: List<AccountStateOpRow>,
        ack: AccountStateAckPage,
    ): Boolean {
        var settled = false
        val committed = commit(scope, selected = false, block = {
            require(ack.account == scope.accountId && ack.group == scope.groupId &&
                ack.generation == scope.generation)
            ack.results.forEach { result ->
                val row = sent.singleOrNull { it.opId == result.opId &&
                    it.messageId == result.messageId && it.bits == result.bits } ?: return@forEach
                // Only a result matching exactly one sent op by id, message and bits is handled.
                // Applied results settle the op, the three listed statuses leave it queued, and
                // any other status refuses it with the status cut to 80 characters.
                when (result.status) {
                    "applied", "already_applied" -> settled = dao.settle(owner, scope.accountId,
                        row.opId, scope.groupId, scope.generation, row.messageId, row.bits) > 0 || settled
                    "not_member", "generation_retired", "retry_missing" -> Unit
                    else -> {
                        dao.refuse(owner, scope.accountId, row.opId, row.messageId, row.bits,
                            result.status.take(80))
                        settled = true
                    }
                }
            }
            true
        }) ?: false
        // Returns whether the transaction committed, even when no op was settled.
        if (committed && settled && current(scope, selected = false)) changed()
        return committed
    }

    suspend fun ready(scope: AccountChannelScope): Boolean {
        // Both limits must be set, since attach clears them, and both afters must have reached
        // them. For example, contentAfter 90 with contentThrough 90 and stateAfter 12 with
        // stateThrough 12 leads to publishing the rows.
        val ready = commit(scope, block = {
            val row = cursor(scope)
            val content = row.contentThrough
            val state = row.stateThrough
            if (content == null || state == null || row.contentAfter < content ||
                row.stateAfter < state
            ) return@commit false to (0L to 0L)
            dao.publish(owner, scope.accountId, scope.groupId, scope.generation)
            true to (content to state)
        }) ?: return false
        // Rows may be published even if the scope goes stale after the commit. Ready is shown only
        // while the scope is still attached, and changed fires only when the value or the
        // reconciled scope actually differs.
        if (ready.first) synchronized(AccountCommitFence.monitor) {
            if (attached == scope && current(scope)) {
                val next = HistoryReconciliation.Ready(scope, ready.second.first, ready.second.second)
                val differs = reconciledScope != scope || _history.value != next
                reconciledScope = scope
                _history.value = next
                if (differs) changed()
            }
        }
        return ready.first
    }

    // Uses the attached scope, or else the current identity's account. The result is dropped when
    // that scope or account changed while projectResult ran.
    suspend fun project(rows: List<ChatMessageRow>): List<ChatMessageRow> {
        val attempt = scope
        val account = attempt?.accountId ?: synchronized(AccountCommitFence.monitor) { identity()?.accountId } ?: return emptyList()
        val result = withContext(Dispatchers.IO) { projectResult(rows, account) }
        val stillAttached = attempt?.let(::current) ?: synchronized(AccountCommitFence.monitor) {
            identity()?.accountId == account
        }
        return if (stillAttached) result else emptyList()
    }

    @Suppress("unused")
    private companion object {
        /**
         * Page size for snapshot expansion; a page shorter than this ends both the action and
         * markAll's loop.
         */
        const val SNAPSHOT_CHUNK = 100
    }
}

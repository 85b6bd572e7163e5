/*
 * Keeps saved comparisons for one device in a row store split into owner namespaces: confirmed
 * server state, per-account private drafts, retired projects, history copies, archived push
 * receipts and feed cursors. Every user edit and sync callback goes through guarded, which takes a
 * mutex, moves to the IO dispatcher, opens a store transaction and checks identity, principal and
 * generation under the account fence monitor both before and after the work. Only then does it
 * commit and publish a fresh projection to the state flows. Edits write a dirty draft and queue an
 * outbox request. The sync side drains that queue through dueFor and captureAttempt, then settles
 * each request with settleAfterPush, recordConflictAfterPush or recordRefusal, and folds feed
 * pages into confirmed rows with adoptFeedPage. accountIdentityChanged and resetCursor raise the
 * generation, so a callback that captured an older epoch falls back instead of committing.
 */
package video.pose.app.album

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.app.account.AuthenticatedAnonymousMerge
import video.pose.app.chat.state.AccountCommitFence
import video.pose.app.speech.SpeechPrincipal

/** Saved comparisons kept through [SavedComparisonDao]: private drafts, a push outbox and a confirmed feed projection. */
class RoomSavedComparisons internal constructor(
    private val dao: SavedComparisonDao,
    private val owner: String,
    private val identity: () -> SavedComparisonIdentity?,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val newRequestId: () -> String = { UUID.randomUUID().toString() },
    private val transactions: SavedComparisonTransactions,
    registerIdentityInvalidator: ((() -> Unit) -> Unit)? = null,
    private val validateContinuity: ((AuthenticatedAnonymousMerge) -> Boolean)? = null,
    private val validateRecoveredContinuity: ((AuthenticatedAnonymousMerge) -> Boolean)? = null,
    private val currentPrincipal: () -> SpeechPrincipal? = { null },
    private val readable: (ComparisonDescriptor) -> Boolean = { false },
    private val readGeneration: () -> Long = { 0L },
    private val changed: () -> Unit = {},
) : SavedComparisons {
    // Set to the previously observed identity when accountIdentityChanged sees a different one.
    // mergeAnonymous then asks validateRecoveredContinuity before accepting a receipt whose source
    // identity differs from it.
    private var retiredIdentity: SavedComparisonIdentity? = null
    // Serializes guarded calls on this instance, so at most one transaction body from here runs at
    // a time.
    private val mutations = Mutex()
    internal val syncPass = Mutex()
    // Local half of generation(). accountIdentityChanged and resetCursor increment it. guarded
    // compares the sum against the epoch it captured.
    private val localGeneration = AtomicLong()
    // Read under the fence monitor, the same lock accountIdentityChanged takes when it updates
    // this field.
    private var observedIdentity: SavedComparisonIdentity? =
        synchronized(AccountCommitFence.monitor) { identity() }
    /** Keyed by project id; canRead rechecks identity, binding and generation. */
    private data class AccessProof(
        val identity: SavedComparisonIdentity,
        val binding: Long,
        val epoch: Long,
        val revision: Long,
        val descriptor: ComparisonDescriptor?,
        val deleted: Boolean,
    )
    // Filled by admitProject after successful commits and read by canRead. Entries are not
    // removed; a generation bump or binding change makes an old proof fail canRead's epoch or
    // binding check instead.
    private val accessProofs = mutableMapOf<String, AccessProof>()
    // True only when an invalidator callback was supplied and the transactions support commit.
    // Without it, guarded returns its fallback at once, mergeAnonymous returns false, and
    // refusal() reports identity_invalidator_required.
    private val invalidationBound =
        registerIdentityInvalidator != null && transactions.supportsCommit
    // Built inside the transaction by projection and handed to publishPrepared only after finish()
    // runs, so the flows never show state from a transaction that was abandoned.
    private data class PreparedProjection(
        val values: List<SavedComparison>,
        val retained: List<SavedComparison>,
        val tombstones: List<SavedComparisonTombstone>,
    )

    // Visible projection values with deleted entries filtered out; this backs projects.
    private val state = MutableStateFlow<List<SavedComparison>>(emptyList())
    // Visible values followed by the drafts, legacy rows, retired bindings and retired shared rows
    // that are kept but not shown as live.
    private val retained = MutableStateFlow<List<SavedComparison>>(emptyList())
    // Tombstones built from visible rows that are marked deleted.
    private val deletedState = MutableStateFlow<List<SavedComparisonTombstone>>(emptyList())
    private val problem = MutableStateFlow<String?>(null)
    override val projects: StateFlow<List<SavedComparison>> = state.asStateFlow()
    override val retainedProjects: StateFlow<List<SavedComparison>> = retained.asStateFlow()
    override val tombstones: StateFlow<List<SavedComparisonTombstone>> = deletedState.asStateFlow()
    val syncProblem: StateFlow<String?> = problem.asStateFlow()

    // Registers accountIdentityChanged as the invalidator while holding the fence monitor, the
    // same lock the callback and every guarded check take.
    init {
        synchronized(AccountCommitFence.monitor) {
            registerIdentityInvalidator?.invoke { accountIdentityChanged() }
        }
    }

    // Hands sync code the same DAO instance this class writes through.
    internal val syncDao: SavedComparisonDao
        get() = dao

    /** Records the confirmed row as readable for this account, binding and generation. */
    private fun admitProject(
        id: String,
        attempt: SavedComparisonIdentity,
        epoch: Long,
        revision: Long,
        descriptorJson: String?,
        deleted: Boolean,
    ) {
        // No proof is recorded unless a principal exists for this device and account with a
        // positive binding version.
        val principal = principalFor(attempt) ?: return
        // A proof is only written for a project that already has a confirmed row in the store.
        val held = confirmed(id) ?: return
        val descriptor = if (deleted || descriptorJson == null) null
        else SavedComparisonWireCodec.decodeDescriptor(descriptorJson)
        // The proof is kept only if the stored confirmed row matches what was just adopted. For
        // example, if publish skipped an acknowledgement at revision 5 because the confirmed row
        // is at 7, then held.serverRevision is 7, not 5, and no proof is written.
        if (held.serverRevision == revision && held.deleted == deleted &&
            (deleted || (descriptor != null &&
                SavedComparisonWireCodec.decodeDescriptor(held.descriptorJson) == descriptor))
        ) {
            // Binding and epoch are stored here, so a later rebinding or generation change makes
            // canRead reject this proof.
            accessProofs[id] = AccessProof(attempt, principal.bindingVersion, epoch, revision, descriptor, deleted)
        }
    }

    /** Clears the published state and advances the local generation after an account change. */
    fun accountIdentityChanged() {
        // The whole reset runs under the fence monitor, so a guarded check sees either the old
        // state or the new generation, never a mix.
        synchronized(AccountCommitFence.monitor) {
            // retiredIdentity only moves when the identity actually changed. A repeated call with
            // the same identity still bumps the generation and clears the flows.
            val current = identity()
            if (current != observedIdentity) {
                retiredIdentity = observedIdentity
                observedIdentity = current
            }
            // Increment before publishing emptiness so older callback generations cannot commit.
            localGeneration.incrementAndGet()
            // Subscribers see empty lists until the next successful guarded call publishes a
            // projection for the new identity.
            state.value = emptyList()
            retained.value = emptyList()
            deletedState.value = emptyList()
            problem.value = null
            changed()
        }
    }

    // A local bump or any change in the external readGeneration alters this sum, and either one
    // makes in-flight guarded calls with the older epoch fall back.
    fun generation(): Long = localGeneration.get() + readGeneration()

    // Returns null unless the current principal belongs to this device and to the attempt's
    // account and has a binding version above zero.
    internal fun principalFor(attempt: SavedComparisonIdentity): SpeechPrincipal? =
        currentPrincipal()?.takeIf {
            it.deviceId == owner && it.accountId == attempt.accountId && it.bindingVersion > 0
        }

    // Unlike principalFor, this does not require a positive binding. When no principal matches
    // this account and device, -1 is passed as the binding, so the draft owner key depends on
    // whichever binding is current.
    private fun localOwner(attempt: SavedComparisonIdentity): String =
        privateComparisonsOwner(
            owner,
            attempt,
            currentPrincipal()?.takeIf {
                it.accountId == attempt.accountId && it.deviceId == owner
            }?.bindingVersion ?: -1L,
        )

    /**
     * Runs [block] under the mutation lock inside a store transaction; yields [fallback] unless
     * identity, principal and generation stay unchanged before and after it.
     */
    private suspend fun <T> guarded(
        expected: SavedComparisonIdentity?,
        fallback: T,
        epoch: Long = generation(),
        block: () -> T,
    ): T {
        // A missing identity or a missing invalidator short-circuits to the fallback before any
        // lock is taken.
        if (expected == null) return fallback
        if (!invalidationBound) return fallback
        // Captured before waiting on the mutex, so a principal change during the wait shows up as
        // a mismatch inside the transaction.
        val capturedPrincipal = currentPrincipal()
        // The mutex stays held across the dispatcher switch and the whole transaction.
        mutations.withLock {
            return withContext(Dispatchers.IO) {
                transactions.commit { finish ->
                    synchronized(AccountCommitFence.monitor) {
                        // First check: the identity, the principal captured earlier and the
                        // caller's epoch must all still hold before block touches the store.
                        if (identity() != expected ||
                            currentPrincipal() != capturedPrincipal ||
                            generation() != epoch) return@commit fallback
                        val result = block()
                        // The projection is read inside the same transaction as the block's
                        // writes, so it reflects them.
                        val projection = projection(expected)
                        // Repeats the first check after the work. On any mismatch the fallback is
                        // returned without calling finish() and without publishing.
                        if (identity() != expected ||
                            currentPrincipal() != capturedPrincipal ||
                            generation() != epoch) return@commit fallback
                        // publishPrepared runs only after finish(), and nothing is published on
                        // the fallback paths.
                        finish()
                        publishPrepared(projection)
                        result
                    }
                }
            }
        }
    }

    // Evaluated when the caller builds the fallback argument. Any failed identity, principal or
    // generation check inside guarded is therefore reported as cross_principal whenever an
    // invalidator is bound.
    private fun refusal(): SavedComparisonResult.Refused =
        SavedComparisonResult.Refused(
            if (invalidationBound) "cross_principal" else "identity_invalidator_required",
        )

    // The confirmed copy lives in a shared namespace derived from owner, not in an
    // account-specific one.
    private fun confirmed(id: String): SavedComparisonRow? =
        dao.row(confirmedComparisonsOwner(owner), id)

    // There are two ways a row becomes readable. One is an access proof for the current account,
    // binding and generation whose revision, deleted flag and descriptor still match the row. The
    // other is the readable callback accepting the row's decoded descriptor; by default that
    // callback always refuses. For example, after the generation moves from 3 to 4, a proof taken
    // at epoch 3 fails here.
    private fun canRead(row: SavedComparisonRow): Boolean {
        val account = identity() ?: return false
        val principal = principalFor(account)
        val proof = accessProofs[row.projectId]
        return (principal != null && proof != null && proof.identity == account &&
            proof.binding == principal.bindingVersion &&
            proof.epoch == generation() &&
            row.serverRevision == proof.revision && row.deleted == proof.deleted &&
            (row.deleted ||
                SavedComparisonWireCodec.decodeDescriptor(row.descriptorJson) ==
                    proof.descriptor)) ||
            SavedComparisonWireCodec.decodeDescriptor(row.descriptorJson)
                ?.let(readable) == true
    }

    // Owned means the row sits in this account's draft namespace with matching account id and
    // account epoch.
    private fun owned(attempt: SavedComparisonIdentity, row: SavedComparisonRow): Boolean =
        row.owner == localOwner(attempt) && row.accountId == attempt.accountId &&
            row.accountEpoch == attempt.epoch

    // Picks the row to edit. A retired project hides its confirmed row. A draft wins only if it is
    // dirty, not paused or refused, and either no confirmed row exists or the draft has been
    // pushed (serverRevision > 0). Otherwise a readable confirmed row is used, and failing that
    // the draft itself, which checkEditable may then refuse.
    private fun editable(id: String, attempt: SavedComparisonIdentity): SavedComparisonRow? {
        // A never-pushed draft does not take precedence over an existing confirmed row.
        val confirmed =
            confirmed(id)?.takeIf { dao.row(comparisonRetiredOwner(owner), id) == null }
        val draft = dao.row(localOwner(attempt), id)
        return draft?.takeIf {
            (confirmed == null || it.serverRevision > 0) && it.dirty &&
                !hasConflict(it) && it.refusal == null
        } ?: confirmed?.takeIf(::canRead)
            ?: draft
    }

    override suspend fun load(): List<SavedComparison> {
        val expected = identity()
        // With no identity, the flows are cleared and the generation bumped so that stale state is
        // not left published.
        if (expected == null) { accountIdentityChanged(); return emptyList() }
        // The returned list excludes deleted entries; the flows are refreshed by guarded as a side
        // effect.
        return guarded(expected, emptyList()) { projection(expected).values.filter { !it.deleted } }
    }

    override suspend fun snapshotForTalk(
        id: String,
        expectedRevision: Long,
        expectedIdentity: SavedComparisonIdentity,
    ): SavedComparisonTalkSnapshot? = guarded(expectedIdentity, null) {
        // Uses the same row choice as an edit would, so the snapshot matches what the user would
        // be editing.
        val source = editable(id, expectedIdentity) ?: return@guarded null
        // The source must be readable, or owned by this identity with a valid principal, and must
        // not carry a retirement marker.
        if ((!canRead(source) &&
                (!owned(expectedIdentity, source) || principalFor(expectedIdentity) == null)) ||
            source.refusal?.startsWith(RETIRED) == true) return@guarded null
        // The snapshot is read from whichever namespace the chosen row lives in, checked against
        // the caller's revision and identity.
        SavedComparisonTalkSnapshot.readOwnedRow(
            dao, source.owner, id, expectedRevision, expectedIdentity,
        )
    }

    override suspend fun save(
        id: String?,
        title: String,
        descriptor: ComparisonDescriptor,
        expectedRevision: Long,
    ): SavedComparisonResult {
        val expected = identity() ?: return SavedComparisonResult.Refused("not_bound")
        return save(id, title, descriptor, expectedRevision, expected)
    }

    override suspend fun save(
        id: String?,
        title: String,
        descriptor: ComparisonDescriptor,
        expectedRevision: Long,
        expectedIdentity: SavedComparisonIdentity,
    ): SavedComparisonResult {
        // Titles are trimmed before validation and storage, so surrounding whitespace never
        // reaches the store.
        val stored = title.trim()
        if (!ComparisonDescriptorCodec.validTitle(stored)) {
            return SavedComparisonResult.Refused("invalid_title")
        }
        // Any exception thrown while encoding is turned into invalid_descriptor.
        val json = runCatching { ComparisonDescriptorCodec.encode(descriptor) }.getOrNull()
            ?: return SavedComparisonResult.Refused("invalid_descriptor")
        // The encoded JSON must also decode through the wire codec; this is the same decoder
        // toValue and canRead use later.
        if (SavedComparisonWireCodec.decodeDescriptor(json) == null) {
            return SavedComparisonResult.Refused("invalid_descriptor")
        }
        // The fallback refusal is computed here, before the transaction starts.
        return guarded(expectedIdentity, refusal()) {
            // A caller-supplied id with no editable row is refused as missing; a null id means a
            // new comparison.
            val previous = id?.let { editable(it, expectedIdentity) }
                ?: if (id != null) return@guarded SavedComparisonResult.Refused("missing") else null
            // For a new comparison, checkEditable only accepts an expectedRevision of 0.
            checkEditable(previous, expectedIdentity, expectedRevision, restoring = false)
                ?.let { return@guarded it }
            val resolved = id ?: newId()
            // A freshly generated id must not collide with a confirmed or legacy row.
            if (id == null && (confirmed(resolved) != null || dao.scopeRows(owner).any { it.projectId == resolved })) {
                return@guarded SavedComparisonResult.Refused("identity_collision")
            }
            val now = nowMs()
            // Even an edit based on a confirmed row is rehomed into this account's draft
            // namespace, and its local revision goes up by one. For example, confirmed
            // localRevision 5 becomes draft 6, with its serverRevision kept as the base for the
            // push.
            val row = previous?.copy(
                owner = localOwner(expectedIdentity), accountId = expectedIdentity.accountId,
                accountEpoch = expectedIdentity.epoch,
                localRevision = previous.localRevision + 1, title = stored,
                descriptorJson = json, updatedAtMs = now, dirty = true,
            ) ?: SavedComparisonRow(
                localOwner(expectedIdentity), resolved, expectedIdentity.accountId,
                expectedIdentity.epoch, 0, 1, stored, json, now, now,
                dirty = true,
            )
            // changed() fires after guarded whatever the outcome, including refusals and
            // fallbacks.
            commitEdit(row, expectedIdentity)
        }.also { changed() }
    }

    override suspend fun rename(
        id: String,
        title: String,
        expectedRevision: Long,
    ): SavedComparisonResult {
        val expected = identity() ?: return SavedComparisonResult.Refused("not_bound")
        return rename(id, title, expectedRevision, expected)
    }

    override suspend fun rename(
        id: String,
        title: String,
        expectedRevision: Long,
        expectedIdentity: SavedComparisonIdentity,
    ): SavedComparisonResult {
        val stored = title.trim()
        if (!ComparisonDescriptorCodec.validTitle(stored)) {
            return SavedComparisonResult.Refused("invalid_title")
        }
        // Only the title changes. Revision, ownership and dirty flag are handled by editExisting.
        return editExisting(expectedIdentity, id, expectedRevision) { it.copy(title = stored) }
    }

    override suspend fun delete(id: String, expectedRevision: Long): SavedComparisonResult {
        val expected = identity() ?: return SavedComparisonResult.Refused("not_bound")
        return delete(id, expectedRevision, expected)
    }

    override suspend fun delete(
        id: String,
        expectedRevision: Long,
        expectedIdentity: SavedComparisonIdentity,
    ): SavedComparisonResult {
        // Marks the row deleted. Further edits of it are refused with deleted_requires_restore
        // until restore is called.
        return editExisting(expectedIdentity, id, expectedRevision) { it.copy(deleted = true) }
    }

    override suspend fun restore(id: String, expectedRevision: Long): SavedComparisonResult {
        val expected = identity() ?: return SavedComparisonResult.Refused("not_bound")
        // restoring = true is what lets checkEditable accept a deleted row here.
        return editExisting(expected, id, expectedRevision, restoring = true) { stored ->
            stored.copy(deleted = false)
        }
    }

    private suspend fun editExisting(
        expected: SavedComparisonIdentity,
        id: String,
        expectedRevision: Long,
        restoring: Boolean = false,
        transform: (SavedComparisonRow) -> SavedComparisonRow,
    ): SavedComparisonResult = guarded(expected, refusal()) {
        // Chooses the row the same way save does.
        val old = editable(id, expected) ?: return@guarded SavedComparisonResult.Refused("missing")
        checkEditable(old, expected, expectedRevision, restoring)?.let { return@guarded it }
        // The transformed row is moved into the draft namespace, gets local revision + 1 and is
        // marked dirty, so request() can queue a push for it.
        commitEdit(
            transform(old).copy(
                owner = localOwner(expected), accountId = expected.accountId, accountEpoch = expected.epoch,
                localRevision = old.localRevision + 1, updatedAtMs = nowMs(), dirty = true,
            ),
            expected,
        )
    }.also { changed() }

    // The order matters, because the first failing rule decides the reason reported to the caller.
    private fun checkEditable(
        row: SavedComparisonRow?,
        expected: SavedComparisonIdentity,
        revision: Long,
        restoring: Boolean,
    ): SavedComparisonResult.Refused? {
        if (row == null) {
            // A missing row passes only for a create at revision 0. Any other revision is treated
            // as stale.
            if (revision != 0L) return SavedComparisonResult.Refused("stale_revision")
            return null
        }
        // Rows outside the confirmed namespace must belong to this account and epoch.
        if (row.owner != confirmedComparisonsOwner(owner) && !owned(expected, row)) {
            return SavedComparisonResult.Refused("cross_principal")
        }
        // Optimistic check: the caller must name the row's current local revision.
        if (row.localRevision != revision) return SavedComparisonResult.Refused("stale_revision")
        // A draft paused by a conflict or a refusal is only changed through resolve.
        if (hasConflict(row) || row.refusal != null) return SavedComparisonResult.Refused("paused_draft")
        if (row.deleted && !restoring) return SavedComparisonResult.Refused("deleted_requires_restore")
        // A confirmed row needs a current access proof or readable approval; an owned draft passes
        // without one.
        if (!canRead(row) && !owned(expected, row)) {
            return SavedComparisonResult.Refused("source_unreadable")
        }
        return null
    }

    private fun request(row: SavedComparisonRow): SavedComparisonOutboxRow? {
        // Clean, conflicted or refused rows queue nothing, and neither does a row without a
        // principal for this device and account with a positive binding.
        if (!row.dirty || hasConflict(row) || row.refusal != null) return null
        val principal = currentPrincipal()?.takeIf {
            it.deviceId == owner && it.accountId == row.accountId && it.bindingVersion > 0
        } ?: return null
        // Each request gets a fresh request id. Its kind follows the deleted flag, and only puts
        // carry a payload built from title and descriptor.
        return SavedComparisonOutboxRow(
            row.owner,
            newRequestId(),
            row.projectId,
            row.accountId,
            row.accountEpoch,
            if (row.deleted) "delete" else "put",
            row.localRevision,
            row.serverRevision,
            if (row.deleted) "" else SavedComparisonWire.putPayload(row.title, row.descriptorJson),
            nowMs(),
        )
    }

    // Tries up to 32 history owner keys and returns the first one that does not yet hold this
    // project id. If all are taken it throws, which aborts the enclosing commit.
    private fun history(row: SavedComparisonRow): SavedComparisonRow {
        repeat(32) {
            val retained = row.copy(owner = comparisonHistoryOwner(owner, row))
            if (dao.row(retained.owner, retained.projectId) == null) return retained
        }
        error("comparison_history_id_collision")
    }

    private fun commitEdit(
        row: SavedComparisonRow,
        expected: SavedComparisonIdentity,
    ): SavedComparisonResult {
        // A row whose descriptor does not decode is refused before anything is written.
        val value = toValue(row) ?: return SavedComparisonResult.Refused("invalid_descriptor")
        // The current row and the active request read here go into the commit as its expected
        // state, and a false result is reported as stale_revision.
        val older = dao.row(row.owner, row.projectId)
        val active = dao.active(row.owner, row.projectId)
        // No new request is queued while one is still active.
        val outbox = if (active == null) request(row) else null
        val committed = dao.commit(
            SavedComparisonCommit(
                owner = owner,
                expectedRows = listOf(
                    SavedComparisonRowCheck(row.projectId, older, row.owner)
                ),
                expectedOutbox = listOf(
                    SavedComparisonOutboxCheck(
                        row.projectId,
                        active,
                        row.owner
                    )
                ),
                rows = listOfNotNull(older?.let(::history), row),
                outbox = listOfNotNull(outbox),
            ),
        )
        if (!committed) return SavedComparisonResult.Refused("stale_revision")
        return SavedComparisonResult.Saved(value)
    }

    override suspend fun resolve(
        id: String,
        expectedRevision: Long,
        expectedRemoteRevision: Long?,
        resolution: SavedComparisonResolution,
    ): SavedComparisonResult {
        val expected = identity() ?: return SavedComparisonResult.Refused("not_bound")
        return guarded(expected, refusal()) {
            // Only this account's private draft can be resolved; confirmed rows have nothing to
            // resolve.
            val old = dao.row(localOwner(expected), id)
                ?: return@guarded SavedComparisonResult.Refused("missing")
            // Refused while the revision differs, a request is in flight, or the draft carries a
            // retirement marker.
            if (old.localRevision != expectedRevision || dao.active(old.owner, id) != null ||
                old.refusal?.startsWith(RETIRED) == true
            ) {
                return@guarded SavedComparisonResult.Refused("paused_draft")
            }
            val paused = hasConflict(old)
            // Conflict resolutions need a paused draft whose conflict revision equals
            // expectedRemoteRevision. RETRY_REFUSED needs an unpaused draft with a refusal and a
            // null remote revision. For example, a draft paused at remote revision 9 resolves only
            // with expectedRemoteRevision 9.
            if (resolution != SavedComparisonResolution.RETRY_REFUSED) {
                if (!paused || expectedRemoteRevision == null ||
                    expectedRemoteRevision != old.conflictRevision
                ) return@guarded SavedComparisonResult.Refused("stale_revision")
            } else if (paused || old.refusal == null || expectedRemoteRevision != null) {
                return@guarded SavedComparisonResult.Refused("stale_revision")
            }
            // Clearing the pause also drops any refusal, which is why retired drafts were rejected
            // above.
            val cleared = clearPause(old)
            // After a conflict, the draft is rebased onto the remote revision, so the next push
            // targets it.
            val based = cleared.copy(
                serverRevision = if (paused) old.conflictRevision else old.serverRevision,
                localRevision = old.localRevision + 1,
                updatedAtMs = nowMs(),
            )
            // Accepting remote copies the remote title, descriptor and deleted flag and leaves the
            // row clean, so request() queues nothing. Any other resolution stays dirty and queues
            // a push against the rebased revision.
            val returned = if (resolution == SavedComparisonResolution.ACCEPT_REMOTE) {
                based.copy(
                    title = old.conflictTitle ?: old.title,
                    descriptorJson = old.conflictDescriptorJson ?: old.descriptorJson,
                    deleted = old.conflictDeleted,
                    dirty = false,
                )
            } else based.copy(dirty = true)
            commitEdit(returned, expected)
        }.also { changed() }
    }

    internal suspend fun dueFor(
        attempt: SavedComparisonIdentity,
        now: Long,
        limit: Int,
    ): List<SavedComparisonOutboxRow> = guarded(attempt, emptyList()) {
        // Without a valid principal for the attempt, nothing is due.
        if (principalFor(attempt) == null) return@guarded emptyList()
        // Drops rows from another account epoch and rows whose draft has since been paused by a
        // refusal.
        dao.eligibleDue(localOwner(attempt), attempt.accountId, attempt.epoch, now, limit)
            .filter { it.accountEpoch == attempt.epoch &&
                dao.row(it.owner, it.projectId)?.refusal == null
            }
    }

    internal suspend fun captureAttempt(
        out: SavedComparisonOutboxRow,
        attempt: SavedComparisonIdentity,
    ): Boolean = guarded(attempt, false) { activeMatches(out, attempt) }

    // Exact equality with the active request means a newer, archived or rewritten request fails
    // the match.
    private fun activeMatches(row: SavedComparisonOutboxRow, expected: SavedComparisonIdentity): Boolean =
        row.owner == localOwner(expected) && row.accountId == expected.accountId &&
            row.accountEpoch == expected.epoch && dao.active(row.owner, row.projectId) == row

    // Retirement refusals start with RETIRED, which is what the startsWith checks elsewhere look
    // for.
    private fun retirement(receipt: ComparisonRetirementReceipt): String =
        RETIRED + SavedComparisonWire.receiptJson(receipt)

    // Returns nothing when the confirmed row is newer: a higher server revision, or the same
    // revision with an equal or higher seq. For example, confirmed at revision 4 and seq 10 beats
    // an acknowledgement at revision 4 and seq 0, while revision 5 replaces it and sends the old
    // row to history.
    private fun publish(row: SavedComparisonRow): List<SavedComparisonRow> {
        val older = confirmed(row.projectId)
        if (older != null && (
                older.serverRevision > row.serverRevision ||
                    (older.serverRevision == row.serverRevision && older.seq >= row.seq)
                )) return emptyList()
        // The published copy is clean and has every conflict field cleared.
        return listOfNotNull(
            older?.let(::history),
            row.copy(
                owner = confirmedComparisonsOwner(owner), dirty = false,
                conflictRevision = 0, conflictTitle = null,
                conflictDescriptorJson = null, conflictDeleted = false,
            ),
        )
    }

    // Archived requests move to a receipt namespace keyed per request rather than being deleted.
    private fun archive(row: SavedComparisonOutboxRow): SavedComparisonOutboxRow =
        row.copy(owner = comparisonReceiptOwner(owner, row))

    // Commits only if the draft and the outbox row are still exactly as read. It then archives the
    // request and removes it from the owned queue.
    private fun finishOutbox(
        row: SavedComparisonOutboxRow,
        rows: List<SavedComparisonRow>,
        expectedRow: SavedComparisonRow,
    ): Boolean = dao.commit(
        SavedComparisonCommit(
            owner = owner,
            expectedRows = listOf(SavedComparisonRowCheck(expectedRow.projectId, expectedRow, expectedRow.owner)),
            expectedOutbox = listOf(SavedComparisonOutboxCheck(row.projectId, row, row.owner)),
            rows = rows,
            outbox = listOf(archive(row)),
            removeOwnedRequests = listOf(row.owner to row.requestId),
        ),
    )

    internal suspend fun settleAfterPush(
        out: SavedComparisonOutboxRow,
        serverRevision: Long,
        attempt: SavedComparisonIdentity,
        epoch: Long = generation(),
        updatedAtMs: Long = nowMs(),
    ): Boolean = guarded(attempt, false, epoch) {
        // A request that is no longer active, or was sent under another identity, is not settled.
        if (!activeMatches(out, attempt)) return@guarded false
        val old = dao.row(out.owner, out.projectId) ?: return@guarded false
        val confirmed = confirmed(out.projectId)
        // A different local revision means the user edited while the push was in flight.
        val editedDuringFlight = old.localRevision != out.localRevision
        val externallyNewer = confirmed?.serverRevision?.let { it > serverRevision } == true
        // A pause is only lifted if the recorded conflict is not newer than the acknowledged
        // revision and the draft is not retired.
        val base = if (old.conflictRevision <= serverRevision && old.refusal?.startsWith(RETIRED) != true) {
            clearPause(old)
        } else old
        // The draft stays dirty only if it was edited during flight. If the confirmed row is also
        // newer, that confirmed state becomes the conflict. For example, a push of local 6
        // acknowledged at 8 while the draft reached 7 and confirmed sits at 9 records conflict 9.
        // With confirmed at 8 or absent, the next put is queued against 8.
        val conflicted = base.copy(
            serverRevision = maxOf(old.serverRevision, serverRevision),
            dirty = editedDuringFlight,
            conflictRevision = when {
                editedDuringFlight && externallyNewer -> confirmed.serverRevision
                else -> base.conflictRevision
            },
            conflictTitle = when {
                editedDuringFlight && externallyNewer -> confirmed.title
                else -> base.conflictTitle
            },
            conflictDescriptorJson = when {
                editedDuringFlight && externallyNewer -> confirmed.descriptorJson
                else -> base.conflictDescriptorJson
            },
            conflictDeleted = when {
                editedDuringFlight && externallyNewer -> confirmed.deleted
                else -> base.conflictDeleted
            },
        )
        // Title and descriptor come from the payload that was actually pushed, not from the draft,
        // which may have changed since.
        val parsed = if (out.kind == "put") {
            Json.parseToJsonElement(out.payloadJson) as JsonObject
        } else null
        // The acknowledgement goes into the confirmed namespace with both revisions set to the
        // server revision and seq 0.
        val acknowledged = old.copy(
            owner = confirmedComparisonsOwner(owner), serverRevision = serverRevision,
            localRevision = serverRevision, title = (parsed?.get("title") as? JsonPrimitive)?.content ?: old.title,
            descriptorJson = parsed?.get("descriptor")?.toString() ?: old.descriptorJson,
            updatedAtMs = updatedAtMs, deleted = out.kind == "delete", dirty = false, refusal = null, seq = 0,
        )
        // A follow-up request is only queued when the edit can be pushed without overwriting a
        // newer confirmed state.
        val next = if (editedDuringFlight && !externallyNewer) request(conflicted) else null
        val committed = dao.commit(
            SavedComparisonCommit(
                owner = owner,
                expectedRows = listOf(SavedComparisonRowCheck(old.projectId, old, old.owner)),
                expectedOutbox = listOf(SavedComparisonOutboxCheck(out.projectId, out, out.owner)),
                rows = listOf(history(old), conflicted) +
                    (if (serverRevision > 0) publish(acknowledged) else emptyList()),
                outbox = listOfNotNull(archive(out), next),
                removeOwnedRequests = listOf(out.owner to out.requestId),
            )
        )
        // Access is only granted after the commit succeeds, and it is tied to the epoch the caller
        // captured.
        if (committed) admitProject(
            out.projectId,
            attempt,
            epoch,
            serverRevision,
            acknowledged.descriptorJson,
            acknowledged.deleted,
        )
        committed
    }

    internal suspend fun recordConflictAfterPush(
        out: SavedComparisonOutboxRow,
        result: PushResult,
        attempt: SavedComparisonIdentity,
        epoch: Long = generation(),
    ): Boolean = guarded(attempt, false, epoch) {
        if (!activeMatches(out, attempt)) return@guarded false
        val old = dao.row(out.owner, out.projectId) ?: return@guarded false
        val confirmed = confirmed(out.projectId)
        // A conflict already recorded at a higher revision is kept. A result revision of 0 is
        // recorded as the absent-conflict marker, which hasConflict also treats as paused.
        val conflict = if (old.conflictRevision > result.revision) old else old.copy(
            conflictRevision = result.revision,
            conflictTitle = result.title,
            conflictDescriptorJson = result.descriptorJson,
            conflictDeleted = result.deleted,
            refusal = if (result.revision == 0L) ABSENT_CONFLICT else old.refusal,
        )
        // The remote state is published only when its revision is positive and higher than the
        // confirmed row's. Fields missing from the result fall back to confirmed, then to the
        // draft.
        val acknowledged = result.revision.takeIf { it > 0 && (confirmed == null || confirmed.serverRevision < it) }?.let {
            old.copy(owner = confirmedComparisonsOwner(owner), serverRevision = it, localRevision = it,
                title = result.title ?: confirmed?.title ?: old.title,
                descriptorJson = result.descriptorJson ?: confirmed?.descriptorJson ?: old.descriptorJson,
                updatedAtMs = result.updatedAtMs, deleted = result.deleted, dirty = false, refusal = null, seq = 0)
        }
        finishOutbox(
            out,
            listOf(history(old), conflict) + (acknowledged?.let(::publish) ?: emptyList()),
            old,
        ).also { committed ->
            if (committed) admitProject(
                out.projectId,
                attempt,
                epoch,
                result.revision,
                result.descriptorJson,
                result.deleted,
            )
        }
    }

    internal suspend fun recordRefusal(
        out: SavedComparisonOutboxRow,
        reason: String,
        attempt: SavedComparisonIdentity,
        epoch: Long = generation(),
        receipt: ComparisonRetirementReceipt? = null,
    ): Boolean = guarded(attempt, false, epoch) {
        if (!activeMatches(out, attempt)) return@guarded false
        // A retirement receipt for a different project is rejected without writing anything.
        val receiptMatches = receipt == null || receipt.sourceProjectId == out.projectId
        if (!receiptMatches) return@guarded false
        val old = dao.row(out.owner, out.projectId) ?: return@guarded false
        // A receipt turns the refusal into a retirement marker; otherwise the plain reason is
        // stored.
        val refused = old.copy(refusal = receipt?.let(::retirement) ?: reason)
        // With a receipt, the confirmed row, or the draft when none exists, is also copied to
        // history and written as a deleted retired row carrying the same marker.
        val source = receipt?.let { confirmed(out.projectId) ?: old }
        finishOutbox(
            out,
            listOfNotNull(
                history(old), refused, source?.let(::history),
                if (receipt != null) source?.copy(
                    owner = comparisonRetiredOwner(owner),
                    deleted = true,
                    dirty = false,
                    refusal = retirement(receipt),
                ) else null,
            ),
            old,
        )
    }

    internal suspend fun adoptFeedPage(
        items: List<FeedItem>,
        nextSeq: Long,
        expected: SavedComparisonIdentity,
        epoch: Long = generation(),
        terminal: Boolean = false,
    ): Boolean = guarded(expected, false, epoch) {
        // The stored cursor only counts when it belongs to this account and epoch; otherwise the
        // page is measured from 0.
        val oldCursor = dao.cursor(owner)
        val currentSeq = oldCursor?.takeIf {
            it.accountId == expected.accountId && it.accountEpoch == expected.epoch
        }?.seq ?: 0L
        // Rejects pages that move the cursor backwards or hold more than 200 items. For example,
        // with the cursor at 40, a page with nextSeq 35 fails.
        if (nextSeq < currentSeq || items.size > 200) return@guarded false
        // A page may not contain items beyond its own next cursor.
        if (items.any { it.seq > nextSeq }) return@guarded false
        // Live items must carry a title and a decodable descriptor.
        if (items.any { item ->
                val descriptor = item.descriptorJson
                // Receipt items and deletions may omit title and descriptor; live items may not.
                item.receipt == null && !item.deleted &&
                    (item.title == null || descriptor == null ||
                        SavedComparisonWireCodec.decodeDescriptor(descriptor) == null)
            }
        ) return@guarded false
        val rows = mutableListOf<SavedComparisonRow>()
        items.forEach { item ->
            val confirmed = confirmed(item.projectId)
            val receipt = item.receipt
            // A receipt writes three things: a retirement log row keyed by origin id and seq, a
            // deleted row in the retired namespace, and a paused copy of this account's draft if
            // one exists. When no row exists at all, a placeholder deleted row is synthesized.
            if (receipt != null) {
                val draft = dao.row(owner, item.projectId) ?: dao.row(localOwner(expected), item.projectId)
                val source = draft ?: confirmed ?: SavedComparisonRow(
                    owner, item.projectId, expected.accountId, expected.epoch,
                    item.revision, 0, "", "{}", item.updatedAtMs, item.updatedAtMs,
                    deleted = true, seq = item.seq)
                rows += source.copy(
                    owner = "${comparisonNamespacePrefix(owner)}retirement:${receipt.originId.length}:${receipt.originId}:${item.seq}",
                    refusal = retirement(receipt),
                )
                rows += source.copy(owner = comparisonRetiredOwner(owner), deleted = true,
                    dirty = false, refusal = retirement(receipt))
                // The account's private draft is paused with the same retirement marker.
                dao.row(localOwner(expected), item.projectId)?.let { rows += it.copy(refusal = retirement(receipt)) }
                return@forEach
            }
            // Items older than the confirmed row, by revision or by seq, are skipped.
            if (confirmed != null && (
                    confirmed.serverRevision > item.revision || confirmed.seq > item.seq
                )) return@forEach
            // Both revisions take the item revision. A missing title or descriptor falls back to
            // the confirmed row, and the original creation time is kept.
            val row = SavedComparisonRow(
                confirmedComparisonsOwner(owner), item.projectId, expected.accountId, expected.epoch,
                item.revision, item.revision,
                item.title ?: confirmed?.title ?: "",
                item.descriptorJson ?: confirmed?.descriptorJson ?: "{}",
                confirmed?.createdAtMs ?: item.updatedAtMs, item.updatedAtMs, item.deleted,
                refusal = item.receipt?.let(::retirement), seq = item.seq,
            )
            // publish may still return nothing when the confirmed row ties on revision with an
            // equal or higher seq.
            rows += publish(row)
            val draft = dao.row(localOwner(expected), item.projectId)
            // A dirty draft based on an older server revision is paused with the incoming item as
            // its conflict.
            if (draft != null && draft.dirty && item.revision > draft.serverRevision) {
                rows += draft.copy(
                    conflictRevision = item.revision,
                    conflictTitle = item.title,
                    conflictDescriptorJson = item.descriptorJson,
                    conflictDeleted = item.deleted,
                    refusal = item.receipt?.let(::retirement) ?: draft.refusal,
                )
            }
        }
        // The old cursor goes into the commit as its expected value, and the page is not adopted
        // if the commit returns false.
        val cursor = SavedComparisonCursorRow(owner, expected.accountId, expected.epoch, nextSeq)
        // A non-terminal page records 1 (more pages owed); a terminal page records 0.
        val replayMarker = SavedComparisonCursorRow(
            comparisonOwedOwner(owner),
            expected.accountId,
            expected.epoch,
            if (!terminal) 1L else 0L,
        )
        val committed = dao.commit(
            SavedComparisonCommit(
                owner = owner,
                rows = rows,
                cursor = cursor,
                expectedCursor = oldCursor,
            ),
        )
        if (!committed) return@guarded false
        // Marks whether further pages are still owed.
        dao.putCursor(replayMarker)
        // Adopted live items become readable for this generation.
        items.forEach { item ->
            if (item.receipt == null) admitProject(
                item.projectId, expected, epoch, item.revision, item.descriptorJson, item.deleted,
            )
        }
        true
    }

    internal suspend fun cursorFor(account: SavedComparisonIdentity): SavedComparisonCursorRow? =
        guarded(account, null) { dao.cursor(owner)?.takeIf {
            it.accountId == account.accountId && it.accountEpoch == account.epoch
        } }

    /** Invalidates in-flight sync attempts, rewinds the feed cursor and marks a replay as owed. */
    suspend fun resetCursor() {
        // The generation is raised before the identity is read, so in-flight calls fail their
        // epoch check even when no identity is bound. This call then passes the new epoch
        // explicitly.
        val epoch = localGeneration.incrementAndGet() + readGeneration()
        val expected = identity() ?: return
        guarded(expected, false, epoch) {
            // Rewinds the feed to seq 0 and marks a replay as owed, so the next pass re-reads the
            // feed from the start.
            dao.putCursor(SavedComparisonCursorRow(owner, expected.accountId, expected.epoch, 0))
            dao.putCursor(
                SavedComparisonCursorRow(
                    comparisonOwedOwner(owner),
                    expected.accountId,
                    expected.epoch,
                    1L,
                ),
            )
            true
        }
        changed()
    }

    suspend fun replayOwed(): Boolean {
        // Reports true when no identity is bound, when guarded falls back, or when the marker is
        // missing or nonzero.
        val expected = identity() ?: return true
        return guarded(expected, true) {
            dao.cursor(comparisonOwedOwner(owner))?.takeIf {
                it.accountId == expected.accountId && it.accountEpoch == expected.epoch
            }?.seq != 0L
        }
    }

    /**
     * Records an authenticated anonymous-to-account continuity receipt once; replaying the same
     * receipt succeeds again.
     */
    fun mergeAnonymous(move: AuthenticatedAnonymousMerge): Boolean {
        // Runs its own transaction without the mutations mutex, holding only the fence monitor for
        // the checks and the write.
        if (!invalidationBound) return false
        val validator = validateContinuity ?: return false
        return transactions.commit { commit ->
            synchronized(AccountCommitFence.monitor) {
                val receipt = move.receipt
                val target = SavedComparisonIdentity(receipt.toAccountId, move.toIdentityEpoch)
                val principal = currentPrincipal()
                // The target must be the current identity and the receipt must be for this device
                // and move between different accounts. Any principal must match the target
                // binding, the bindings must rise from at least 1 (for example 2 to 3, but not 3
                // to 3), the receipt id must be valid, and the validator must accept the move.
                val ordinaryState = identity() == target && receipt.deviceId == owner &&
                    receipt.fromAccountId != receipt.toAccountId &&
                    (
                        principal == null ||
                            (
                                principal.deviceId == owner &&
                                    principal.accountId == receipt.toAccountId &&
                                    principal.bindingVersion == receipt.toBindingVersion
                            )
                    ) &&
                    receipt.fromBindingVersion >= 1 &&
                    receipt.toBindingVersion > receipt.fromBindingVersion &&
                    SavedComparisonWireCodec.validContinuityReceiptId(receipt.receiptId) &&
                    validator(move)
                if (!ordinaryState) return@commit false
                // If a retired identity is known and is not the receipt's source, the
                // recovered-continuity validator must approve the move as well.
                val retired = retiredIdentity
                if (retired != null && retired != SavedComparisonIdentity(
                        receipt.fromAccountId,
                        move.fromIdentityEpoch,
                    ) && validateRecoveredContinuity?.invoke(move) != true
                ) return@commit false
                // The canonical receipt JSON is stored in the ledger row's refusal field and
                // compared there on replay.
                val refusal = buildJsonObject {
                    put("receiptId", receipt.receiptId)
                    put("deviceId", receipt.deviceId)
                    put("fromAccountId", receipt.fromAccountId)
                    put("toAccountId", receipt.toAccountId)
                    put("fromBindingVersion", receipt.fromBindingVersion)
                    put("toBindingVersion", receipt.toBindingVersion)
                    put("fromIdentityEpoch", move.fromIdentityEpoch)
                    put("toIdentityEpoch", move.toIdentityEpoch)
                }.toString()
                val ledgerOwner = comparisonNamespacePrefix(owner) + "continuity:" + receipt.receiptId
                val ledger = dao.row(ledgerOwner, receipt.receiptId)
                // Replaying the same receipt finds an identical ledger entry and succeeds without
                // writing. A different entry under the same receipt id is rejected.
                if (ledger != null && ledger.refusal != refusal) return@commit false
                if (ledger == null) {
                    dao.put(
                        SavedComparisonRow(
                            ledgerOwner, receipt.receiptId, receipt.fromAccountId, move.fromIdentityEpoch,
                            0, 0, "", "{}", nowMs(), nowMs(), deleted = true,
                            refusal = refusal,
                        )
                    )
                }
                // The transaction is only committed on the success path.
                commit()
                true
            }
        }
    }

    private fun projection(expected: SavedComparisonIdentity): PreparedProjection {
        // Confirmed rows pass through canRead first, so rows without current access never reach
        // the projection.
        val all = dao.all(confirmedComparisonsOwner(owner))
        val visibleRaw = all.filter(::canRead)
        // Readable rows that also have a retired copy are listed as retained, carrying the retired
        // row's refusal.
        val retiredShared = visibleRaw.filter {
            dao.row(comparisonRetiredOwner(owner), it.projectId) != null
        }.map { row ->
            row.copy(refusal = dao.row(comparisonRetiredOwner(owner), row.projectId)!!.refusal)
        }
        val shared = visibleRaw.filter {
            dao.row(comparisonRetiredOwner(owner), it.projectId) == null
        }.associateBy { it.projectId }.toMutableMap()
        val private = dao.all(localOwner(expected))
        // A private draft replaces the shared row only if it is not paused or refused and is
        // either dirty or never pushed. When a shared row exists, the draft must also have been
        // pushed. For example, a clean draft at serverRevision 5 is skipped and the confirmed copy
        // shows instead.
        for (row in private) {
            val base = shared[row.projectId]
            if (((!row.dirty && row.serverRevision != 0L) || hasConflict(row) || row.refusal != null) ||
                (base != null && row.serverRevision <= 0)
            ) continue
            // Retired projects never return through a private draft.
            if (dao.row(comparisonRetiredOwner(owner), row.projectId) != null) continue
            shared[row.projectId] = row
        }
        // Rows returned by accountRows for this account keep any existing refusal; the rest are
        // flagged legacy_source_unverified.
        val legacy = dao.accountRows(owner, expected.accountId, 2001)
            .map { row ->
                // Legacy rows without a refusal are marked unverified.
                row.copy(refusal = row.refusal ?: "legacy_source_unverified")
            }
        // Draft-namespace rows for this account under a binding other than the current one are
        // kept but flagged retired_binding.
        val binding = comparisonNamespacePrefix(owner) + "draft:"
        val retiredBindings = dao.scopeRows(owner, binding)
            .filter {
                it.owner != owner &&
                    it.owner != localOwner(expected) &&
                    it.accountId == expected.accountId
            }
            .map { it.copy(refusal = it.refusal ?: "retired_binding") }
        // Newest update first, with project id breaking ties, so the order is deterministic.
        val comparator = compareByDescending<SavedComparisonRow> { it.updatedAtMs }
            .thenBy { it.projectId }
        val visibleShared = shared.values.sortedWith(comparator)
        val values = visibleShared.mapNotNull(::toValue)
        // Retained rows exclude any owner and id pair already shown. Rows whose descriptor does
        // not decode are dropped from both lists.
        val retained = (
            private.filter { it.dirty || hasConflict(it) || it.refusal != null || it.serverRevision == 0L } +
                legacy +
                retiredBindings +
                retiredShared
            )
            .filterNot { row -> visibleShared.any { it.owner == row.owner && it.projectId == row.projectId } }
            .mapNotNull(::toValue)
        return PreparedProjection(
            values,
            values + retained,
            visibleShared.filter { it.deleted }.map {
                SavedComparisonTombstone(
                    it.projectId, it.localRevision,
                    it.title.takeIf(String::isNotEmpty), it.dirty, it.refusal,
                )
            },
        )
    }

    private fun publishPrepared(projection: PreparedProjection) {
        retained.value = projection.retained
        // projects hides deleted rows, while retainedProjects still includes them.
        state.value = projection.values.filterNot { it.deleted }
        deletedState.value = projection.tombstones
    }

    // A revision-0 conflict cannot be told apart by its revision, so the absent-conflict refusal
    // marks it instead.
    private fun hasConflict(row: SavedComparisonRow): Boolean =
        row.conflictRevision > 0 || row.refusal == ABSENT_CONFLICT

    // Clearing the pause also removes any refusal, including retirement markers, so callers must
    // check for RETIRED first.
    private fun clearPause(row: SavedComparisonRow): SavedComparisonRow = row.copy(
        conflictRevision = 0, conflictTitle = null, conflictDescriptorJson = null,
        conflictDeleted = false, refusal = null,
    )

    // Rows whose descriptor fails to decode have no value and are left out of every projection. A
    // conflict is attached only when hasConflict holds, and its descriptor may decode to null.
    private fun toValue(row: SavedComparisonRow): SavedComparison? =
        SavedComparisonWireCodec.decodeDescriptor(row.descriptorJson)?.let { descriptor ->
            SavedComparison(
                row.projectId, row.title, row.localRevision, descriptor, row.createdAtMs,
                row.updatedAtMs, row.deleted, row.dirty,
                hasConflict(row).takeIf { it }?.let {
                    SavedComparisonConflict(
                        row.conflictRevision, row.conflictDeleted, row.conflictTitle,
                        row.conflictDescriptorJson?.let(SavedComparisonWireCodec::decodeDescriptor),
                    )
                },
                row.refusal,
            )
        }

    private companion object {
        /**
         * Refusal value that marks a conflict where the remote reported revision 0.
         */
        const val ABSENT_CONFLICT = "conflict_absent"
        /**
         * Prefix on refusals that come from retirement receipts.
         */
        const val RETIRED = "legacy_retired:"
    }
}

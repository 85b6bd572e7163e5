/*
 * Keeps local clip metadata in step with a remote journal: reviews, marks, trims, frames,
 * rotations, names and cues. Calls to poke and pokeNow, group-fence changes and rising
 * connectivity all feed a conflated work channel. A debounced loop drains that channel and calls
 * sync under the gate mutex. Each pass checks the account and principal binding, runs the one-time
 * legacy frame marking and account adoption, and may reset the pull cursor; it then pushes dirty
 * rows in byte-capped groups, pulls pages from the cursor and settles pending adoptions. Database
 * work runs in fenced transactions that check the binding before and after and throw
 * BindingChanged to end the pass, and cue observations are published only after commit. An
 * unreachable push starts a backoff retry schedule guarded by retryLock.
 */
package video.pose.app.album

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal
import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import video.pose.app.service.PoseBattery
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Keeps this install's clip metadata in step with a [ClipMetadataRemote]. */
class ClipMetadataSync internal constructor(
    internal val db: PoseV2Database,
    internal val owner: String,
    private val remote: ClipMetadataRemote,
    internal val accountId: () -> String?,
    parent: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    internal val wallMs: () -> Long,
    private val debounceMs: Long,
    private val holdBack: suspend (ClipKey) -> Boolean,
    private val adopts: suspend () -> ((String, ClipKey, String, String?) -> Boolean)?,
    internal val currentPrincipal: () -> SpeechPrincipal?,
    private val onAdopted: suspend () -> Unit,
    internal val readGeneration: () -> Long,
    internal val cueReadAdmission: CueReadAdmission?,
    private val pullWhile: () -> Boolean,
    private val networkUp: Flow<Boolean>?,
    internal val foreground: () -> Boolean,
    private val unreachableRetryMs: List<Long>,
    private val elapsedMs: () -> Long,
) {
    /**
     * The SupervisorJob is a child of the parent's Job, so cancelling the parent stops every loop
     * and retry here. A failing child coroutine, such as the fence observer rethrowing, does not
     * cancel its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob(parent.coroutineContext[Job]) + dispatcher)

    /**
     * Conflated, so any number of poke calls made before the loop drains the channel collapse into
     * one pending pass.
     */
    private val work = Channel<Unit>(Channel.CONFLATED)

    /**
     * Conflated. A pending prompt lets the loop skip the debounce wait and sync after only
     * PROMPT_MS, which is how pokeNow differs from poke.
     */
    internal val prompt = Channel<Unit>(Channel.CONFLATED)

    /**
     * Serializes whole sync passes and resetCursor. runSync and the *Locked helpers assume the
     * caller already holds it.
     */
    internal val gate = Mutex()

    /**
     * Bumped when a push writes a favorite or a pulled page carries a favorite item. Collectors of
     * favoriteRevision can use the change as a cue to re-read favorites.
     */
    private val _favoriteRevision = MutableStateFlow(0L)

    val favoriteRevision: StateFlow<Long> = _favoriteRevision

    /**
     * Guards lastTriggerMs, retryJob and retriesUsed, which are touched both by networkReturned
     * callers and by afterPass at the end of a pass.
     */
    private val retryLock = Any()

    /**
     * Elapsed time of the last accepted networkReturned. Null until the first one, so that one is
     * never throttled.
     */
    private var lastTriggerMs: Long? = null

    private var retryJob: Job? = null

    /**
     * Index of the next delay in unreachableRetryMs. It resets after a reachable pass or an
     * accepted networkReturned.
     */
    private var retriesUsed = 0

    /**
     * Cleared at the start of sync and set by push when the remote gives no usable answer. The
     * finally block in sync hands it to afterPass.
     */
    private var pushUnreachable = false

    private var lastPrincipal: SpeechPrincipal? = null

    /**
     * Tells "no pass yet" apart from "the last pass saw a null principal", so the very first pass
     * never counts as a principal change.
     */
    private var observedPrincipal = false

    /**
     * The last (groupId, generation) set seen by replayMemberships. It starts null, so the first
     * call always differs and resets the cursor.
     */
    private var readMemberships: Set<Pair<String, Long>>? = null

    /**
     * Non-null only while fenced runs a transaction. queueCueProof adds to it, and fenced
     * publishes its contents once the transaction has committed.
     */
    private var cueProofQueue: MutableList<CueObservation>? = null

    /**
     * Insertion-ordered, so afterCommit can evict the oldest intent keys first when it trims the
     * set to 256.
     */
    private val toldIntents = LinkedHashSet<String>()

    /**
     * Read by runSync, which resets the cursor once when it finds this set and then clears the
     * flag.
     */
    private var replayAtStartup = false

    init {
        // Background sync loop. It waits for a work signal, debounces, then runs one background
        // pass.
        scope.launch {
            // The signal is CONFLATED for coalescing: a burst of pokes
            // becomes one sync.
            for (signal in work) {
                // A failed tryReceive means no prompt is pending. A plain poke then waits up to
                // debounceMs, and the wait ends early if pokeNow arrives meanwhile.
                if (prompt.tryReceive().isFailure) {
                    withTimeoutOrNull(debounceMs) {
                        // Unless a prompt is already pending, wait up to
                        // debounceMs for one.
                        prompt.receive()
                    }
                }
                // Even a prompted pass waits this short window, so pokes that land together still
                // coalesce. Example: pokeNow gives about 100 ms to the pass; a lone poke gives up
                // to debounceMs plus 100 ms.
                delay(PROMPT_MS)
                // The window just ended. Whatever the conflated channels still
                // hold is covered by this next sync.
                prompt.tryReceive()
                // Draining both channels here means signals that arrived during the window do not
                // start a second pass right after this one. Signals sent while sync runs still do.
                work.tryReceive()
                try {
                    // The pass runs as background, so pull may be deferred while pullWhile returns
                    // false.
                    sync(true)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failed sync is left for the next signal.
                }
            }
        }
        scope.launch {
            try {
                // Turning each emission into a set makes row reordering alone not count as a
                // change. Only a different set of fence rows pokes a pass.
                db.chatDao().groupFencesFlow(owner)
                    .map { rows -> rows.toSet() }
                    .distinctUntilChanged()
                    .collect { poke() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A closed database ends the observer quietly.
                if (db.isOpen) {
                    // While the database is still open, a failure leaves this coroutine as an
                    // error. The supervisor keeps the other loops running.
                    throw e
                }
            }
        }
        val retryOnUp = networkUp
        if (retryOnUp != null) {
            // Retry on the rising edge of connectivity.
            scope.launch {
                // Starts false, so a first emission of true counts as a rising edge and pokes.
                // Repeated true values do not.
                var wasUp = false
                retryOnUp.collect { up ->
                    if (up && !wasUp) {
                        poke()
                    }
                    wasUp = up
                }
            }
        }
        // Schedules the first background pass. replayAtStartup, set next, makes runSync reset the
        // cursor once so everything is pulled again from seq 0.
        poke()
        replayAtStartup = true
    }

    companion object {
        /**
         * Page size for pushBatch. A page shorter than this ends the push loop for that journal
         * owner.
         */
        const val BATCH = 200

        private const val FIRST_UNKNOWN_RUN = "unknown_run"

        const val MAX_PULL_PAGES = 8

        /**
         * 192 × 1024 bytes. groups keeps each push body's estimated encoded size within this cap.
         */
        const val MAX_PUSH_BYTES = 196_608

        /**
         * Coalescing window in milliseconds that the loop waits before each pass, prompted or not.
         */
        const val PROMPT_MS = 100L

        /**
         * Ten minutes expressed in milliseconds.
         */
        const val RETRY_AFTER_MS = 10 * 60 * 1000L

        /**
         * Minimum spacing in milliseconds between two accepted networkReturned triggers.
         */
        const val TRIGGER_GAP_MS = 30_000L

        /**
         * Encoded size of a push body with no items. groups subtracts it from a one-item body to
         * find the cost of each item.
         */
        private val PUSH_ENVELOPE_BYTES = clipMetadataPushBodyBytes(emptyList())

        /**
         * Four backoff steps. Once all are used, afterPass schedules no more retries until
         * retriesUsed is reset.
         */
        val UNREACHABLE_RETRY_MS = listOf(3_000L, 10_000L, 30_000L, 90_000L)
    }

    /**
     * Looked up from the database on every access rather than cached.
     */
    internal val dao: ClipMetadataDao get() = db.clipMetadataDao()


    fun networkReturned() {
        // In the background, a returning network neither resets the backoff nor prompts a pass.
        if (!foreground()) return
        synchronized(retryLock) {
            val now = elapsedMs()
            val last = lastTriggerMs
            // Ignore repeated triggers within 30 s of the last accepted one.
            if (last != null && now - last < TRIGGER_GAP_MS) return
            lastTriggerMs = now
            // An accepted trigger restarts the backoff from the first delay and cancels any retry
            // still waiting, so only the immediate pass below runs.
            retriesUsed = 0
            retryJob?.cancel()
            retryJob = null
        }
        pokeNow()
    }

    /**
     * Called after every pass, with the pass's unreachable flag.
     */
    private fun afterPass(unreachable: Boolean) {
        synchronized(retryLock) {
            // Any reachable pass restarts the backoff. An unreachable pass in the background
            // changes nothing.
            if (!unreachable) {
                retriesUsed = 0
            } else if (foreground()) {
                // Only one retry job waits at a time. Unreachable passes that end while a retry is
                // pending do not use up extra steps.
                if (retryJob?.isActive != true) {
                    // Schedule the next retry from the backoff list until it runs out.
                    val delayMs = unreachableRetryMs.getOrNull(retriesUsed)
                    if (delayMs != null) {
                        retriesUsed++
                        retryJob = scope.launch {
                            delay(delayMs)
                            pokeNow()
                        }
                    }
                }
            }
        }
    }

    fun poke() {
        work.trySend(Unit)
    }

    fun pokeNow() {
        // The prompt is sent before the work signal, so when the loop wakes on work, its
        // tryReceive on prompt already succeeds and the debounce is skipped.
        prompt.trySend(Unit)
        work.trySend(Unit)
    }

    suspend fun clear(key: ClipKey) {
        db.withTransaction {
            // Deletes this owner's journal rows for one run. Local review, trim and other tables
            // are left as they are.
            dao.deleteOfRun(owner, key.sessionId, key.runId)
        }
    }

    suspend fun retainFrame(key: ClipKey, cameraId: String, frame: RemoteFrame) {
        // The binding is captured before the transaction and passed into the inner retainFrame
        // overload together with the read generation.
        val principal = currentPrincipal()
        val account = accountId()
        val epoch = readGeneration()
        // With read admission in use, a frame is kept only when a principal is bound and the frame
        // carries a readFence.
        if (cueReadAdmission != null && (principal == null || frame.readFence == null)) return
        db.withTransaction {
            // Inside the transaction, a null principal or account ends the block without writing
            // anything.
            retainFrame(cameraId, key, frame, principal ?: return@withTransaction, account ?: return@withTransaction, epoch)
        }
    }

    suspend fun resetCursor() {
        gate.withLock {
            resetCursorLocked()
        }
    }

    /**
     * Caller must hold gate. Without a cursor row there is nothing to reset.
     */
    private suspend fun resetCursorLocked() {
        db.withTransaction {
            val held = dao.cursor(owner) ?: return@withTransaction
            // Example: cursor seq 540, generation 3 becomes seq 0, generation 4 with replayOwed
            // set. Any Fence captured at generation 3 now fails requireCurrent, so a pass in
            // flight stops at its next check.
            dao.putCursor(
                held.copy(
                    seq = 0L,
                    generation = held.generation + 1L,
                    replayOwed = true,
                )
            )
        }
    }

    /**
     * Control-flow signal. runSync catches it and ends the pass with false, and transactions that
     * throw it roll back.
     */
    class BindingChanged : RuntimeException()

    /**
     * Returns runSync's result, which is push's result: false whenever the pass stopped early, had
     * no account or binding, or found the remote unreachable.
     */
    suspend fun sync(background: Boolean = false): Boolean = gate.withLock {
        /**
         * Reset per pass, so afterPass judges reachability from this pass alone.
         */
        pushUnreachable = false
        try {
            runSync(background)
        } finally {
            // Runs even when the pass throws, so the backoff state always reflects the pass that
            // just ended.
            afterPass(pushUnreachable)
        }
    }

    /**
     * Resets the cursor when the set of joined memberships changed. Returns whether it changed.
     */
    suspend fun replayMemberships(): Boolean {
        // Only rows with a role count as joined memberships. Calls resetCursorLocked, so the
        // caller must hold gate; runSync does.
        val memberships = db.chatDao().groupFences(owner)
            .filter { it.role != null }
            .mapTo(HashSet()) { it.groupId to it.generation }
        if (memberships == readMemberships) return false
        readMemberships = memberships
        resetCursorLocked()
        return true
    }

    /** Throws [BindingChanged] unless every fence field is current and the cursor names the same account and generation. */
    private suspend fun requireCurrent(fence: Fence) {
        // A missing cursor, a cursor for another account or a cursor whose generation was bumped
        // by resetCursorLocked all fail the check. Example: a fence taken at generation 4 fails
        // once the cursor reaches 5.
        if (accountId() != fence.account ||
            currentPrincipal() != fence.principal ||
            readGeneration() != fence.readGeneration ||
            dao.cursor(owner)?.takeIf { it.accountId == fence.account }
                ?.generation != fence.generation
        ) throw BindingChanged()
    }

    /** Runs [block] in one transaction checked against [fence] before and after, then publishes the captured cue observations. */
    private suspend fun <T> fenced(fence: Fence, block: suspend () -> T): T {
        val proofs = mutableListOf<CueObservation>()
        // fenced does not nest. A second fenced call inside block would fail this check.
        check(cueProofQueue == null)
        cueProofQueue = proofs
        try {
            return db.withTransaction {
                requireCurrent(fence)
                // The second check catches a binding that changed while block ran. Throwing inside
                // withTransaction rolls back everything block wrote.
                block().also { requireCurrent(fence) }
            }.also {
                // Publish only after commit.
                proofs.forEach {
                    cueReadAdmission?.observe(
                        it.fence.principal,
                        it.fence.readGeneration,
                        it.key,
                        it.item,
                        it.value,
                        it.seq,
                    )
                }
            }
        } finally {
            // Cleared on every exit, including BindingChanged, so later queueCueProof calls
            // outside fenced add nothing.
            cueProofQueue = null
        }
    }

    private suspend fun runSync(background: Boolean = false): Boolean {
        val principal = currentPrincipal()
        // With read admission in use, a pass needs a principal. A null one is still remembered, so
        // a later non-null principal counts as a change.
        if (cueReadAdmission != null && principal == null) {
            observedPrincipal = true; lastPrincipal = null; return false
        }
        val account = accountId() ?: return false
        // A principal that differs from the one seen on the previous pass resets the cursor below.
        val principalChanged = observedPrincipal && lastPrincipal != principal
        observedPrincipal = true; lastPrincipal = principal
        // A principal bound to another account or another device is not synced.
        if (principal != null && (principal.accountId != account || principal.deviceId != owner)) return false
        try {
            // Marks frame edits made before sync existed, once per owner.
            legacyFrames(account, principal)
        } catch (_: BindingChanged) {
            return false
        }
        // Adoption runs before any cursor reset so that the cursor row it creates for the account
        // is the one that gets reset.
        try { adopt(account, principal) } catch (_: BindingChanged) { return false }
        if (principalChanged) {
            resetCursorLocked()
        }
        if (replayAtStartup) { resetCursorLocked(); replayAtStartup = false }
        // Resets the cursor when the joined group set changed since the last pass, including on
        // the first pass.
        replayMemberships()
        // adopt has by now left a cursor row for this account. The fence captures its generation
        // and the read generation so later steps can tell if either moved.
        val fence = Fence(
            account = account,
            principal = principal,
            generation = dao.cursor(owner)!!.generation,
            readGeneration = readGeneration(),
        )
        try { requireCurrent(fence) } catch (_: BindingChanged) { return false }
        // push returns false when the remote was unreachable or answered with the wrong number of
        // results. That value becomes the pass result even if pull then succeeds.
        val pushedPending = try { push(fence) } catch (_: BindingChanged) { return false }
        // A background pass defers the pull while the gate is closed and counts the deferral.
        try {
            // A background pass defers only the pull. Push and adoption settling still run.
            if (background && !pullWhile()) PoseBattery.count("album.pull.deferred")
            else pull(fence)
        } catch (_: BindingChanged) { return false }
        // Runs after pull, so destination rows pulled in this pass can already satisfy pending
        // receipts.
        try { settleAdoptions(fence) } catch (_: BindingChanged) { return false }
        return pushedPending
    }

    private suspend fun adopt(account: String, principal: SpeechPrincipal?) {
        // Adoption runs only when there is no cursor or the cursor belongs to another account.
        // Otherwise this account is already adopted.
        val cursor = dao.cursor(owner)
        if (cursor != null && cursor.accountId == account) return
        // The verdict is fetched before the transaction because adopts is a suspend call. When it
        // is null, no dirty row is dropped at the end.
        val verdict = adopts()
        // Adoption is a single transaction. A binding that changed since the cursor was read is
        // rejected at transaction start.
        db.withTransaction {
            if (accountId() != account || currentPrincipal() != principal) throw BindingChanged()

            // A field without a metadata row is archived under the previous owner as an unbound
            // legacy value and then cleared locally.
            suspend fun preserve(key: ClipKey, item: String) {
                // A field that already has a journal row is left to normal sync. Only untracked
                // local values are archived.
                if (dao.sync(owner, key.sessionId, key.runId, item) != null) return
                val source = ClipMetadataSyncRow(owner, key.sessionId, key.runId, item, 0L, false, 0L, 0L)
                val archive = legacyOwner(cursor?.accountId)
                archiveSource(source, archive)
                dao.put(
                    source.copy(
                        owner = archive,
                        retainedValueJson = valueOf(source)?.toString(),
                        conflictError = "unbound_legacy",
                    ),
                )
                // Clearing the local value after archiving keeps the previous owner's data from
                // being adopted into the new account.
                apply(item, key, JsonNull)
            }

            if (cursor == null || cursor.accountId != account) {
                // Snapshots of the shared cue-key rows under this owner and under the confirmed
                // partition, taken before anything is moved.
                val sourceRows = dao.all(owner).filter {
                    ClipKey(it.sessionId, it.runId) == ClipMetadataItems.CUE_KEY
                }
                val confirmedRows = dao.all(confirmedMetadataOwner(owner)).filter {
                    ClipKey(it.sessionId, it.runId) == ClipMetadataItems.CUE_KEY
                }
                // Cue rows whose card has no shared value are archived with their current value.
                db.cueCardDao().cards(owner).filter { it.sharedValueJson == null }.forEach { card ->
                    val source = sourceRows.firstOrNull { it.item == "cue:${card.id}" } ?: return@forEach
                    val archive = legacyOwner(cursor?.accountId)
                    archiveSource(source, archive)
                    dao.put(
                        source.copy(
                            owner = archive,
                            retainedValueJson = valueOf(source)?.toString(),
                            conflictError = "personal_partition_retained",
                        ),
                    )
                }
                // Every cue-key journal row gets an archived copy that keeps its value, taken from
                // the retained JSON or else from the current local value.
                sourceRows.forEach { row ->
                    val archive = legacyOwner(cursor?.accountId)
                    val retained = row.retainedValueJson ?: valueOf(row)?.toString()
                    dao.put(
                        row.copy(
                            owner = archive,
                            retainedValueJson = retained,
                            conflictError = "personal_partition_retained",
                        ),
                    )
                    // Only a dirty row written for this account and binding keeps its sync state.
                    val freshOwnedIntent = cursor == null && row.dirty &&
                        row.principalAccount == account &&
                        row.principalBindingVersion == principal?.bindingVersion
                    if (!freshOwnedIntent) {
                        dao.put(
                            row.copy(
                                seq = 0L,
                                dirty = false,
                                retryAtMs = 0L,
                                retainedValueJson = null,
                            ),
                        )
                    }
                }
                // Move confirmed cue rows into the legacy partition.
                confirmedRows.forEach { confirmed ->
                    dao.put(
                        confirmed.copy(
                            owner = legacyOwner(cursor?.accountId),
                            conflictError = "personal_partition_retained",
                        ),
                    )
                    dao.delete(
                        confirmedMetadataOwner(owner),
                        confirmed.sessionId,
                        confirmed.runId,
                        confirmed.item,
                    )
                }
            }
            // Remember the seq of clean, already synced frame rows
            val frameSeqs = dao.all(owner).filter { ClipMetadataItems.frameCamera(it.item) != null && !it.dirty && it.seq > 0L }
                .associate { Triple(it.sessionId, it.runId, it.item) to it.seq }
            // Archives non-empty review fields, marks and non-shared cue cards that have no
            // journal row yet, and clears them locally.
            db.clipReviewDao().reviews(owner).forEach { review ->
                val key = ClipKey(review.sessionId, review.runId)
                if (review.note.isNotBlank()) preserve(key, "note")
                if (review.favorite) preserve(key, "favorite")
                if (review.action.isNotBlank()) preserve(key, "action")
            }
            db.clipReviewDao().marks(owner).forEach {
                preserve(ClipKey(it.sessionId, it.runId), ClipMetadataItems.markItem(it.id))
            }
            db.cueCardDao().cards(owner).filter { SharedCueMetadata.identity(it.id) == null }.forEach {
                preserve(ClipMetadataItems.CUE_KEY, ClipMetadataItems.cueItem(it.id))
            }
            // Snapshots taken before resetAll. The loops after it restore annotation and title
            // rows from these.
            val priorAnnotations = dao.all(owner).filter { annotationItem(it.item) }
                .associateBy { Triple(it.sessionId, it.runId, it.item) }
            val priorTitles = dao.all(owner).filter { it.item == "title" }
                .associateBy { ClipKey(it.sessionId, it.runId) }
            // Rebuild local change intent from trims, rotations and names.
            db.clipTrimDao().trims(owner).forEach {
                if (it.frameJson != null) dao.markDirty(
                    owner,
                    ClipKey(
                        it.sessionId,
                        it.runId
                    ), ClipMetadataItems.frameItem(it.cameraId), true
                )
            }
            db.clipTrimDao().runTrims(owner).forEach {
                dao.markDirty(
                    owner,
                    ClipKey(
                        it.sessionId,
                        it.runId
                    ), "trim"
                )
            }
            db.clipTrimDao().cameraRotations(owner)
                .forEach { dao.markDirty(owner, ClipMetadataItems.ROTATE_KEY, ClipMetadataItems.rotateItem(it.cameraId)) }
            db.albumDao().names(owner).forEach {
                if (it.kind == "run") {
                    // A run alias id has the form "session/run". Example: "s1/r2" gives s1 and r2,
                    // while an id without '/' gives empty parts and is skipped.
                    val session = it.itemId.substringBefore('/', "")
                    val run = it.itemId.substringAfter('/', "")
                    if (session.isNotEmpty() && run.isNotEmpty()) {
                        dao.markDirty(owner, ClipKey(session, run), "title")
                    }
                } else if (it.kind == "phone") {
                    dao.markDirty(owner, ClipMetadataItems.PHONE_KEY, ClipMetadataItems.phoneItem(it.itemId), true)
                }
            }
            dao.resetAll(owner)
            // Annotation rows are re-read after resetAll. The prior snapshot for the same key is
            // used when there is one, and the current row otherwise.
            dao.all(owner).filter { annotationItem(it.item) }.forEach { current ->
                val row = priorAnnotations[Triple(
                    current.sessionId,
                    current.runId,
                    current.item
                )] ?: current
                // An annotation written under this account and current binding version is restored
                // as it was, dirty state included.
                val belongs = row.principalAccount == account &&
                    row.principalBindingVersion == currentPrincipal()?.bindingVersion
                if (belongs) {
                    dao.put(row)
                    return@forEach
                }
                val value = row.retainedValueJson ?: valueOf(row)?.toString()
                // A dirty annotation from another binding is archived with its value and cleared
                // locally, so it is not pushed under the wrong principal.
                if (row.dirty) {
                    // A dirty annotation of another binding goes back to the prior-owner partition.
                    val archive = legacyOwner(cursor?.accountId)
                    archiveSource(row, archive)
                    dao.put(
                        row.copy(
                            owner = archive,
                            retainedValueJson = value,
                            conflictError = "unbound_legacy",
                        )
                    )
                    apply(
                        row.item,
                        ClipKey(row.sessionId, row.runId),
                        JsonNull
                    )
                }
                // Whatever did not belong ends up clean with no retained value, dirty or not.
                dao.put(row.copy(dirty = false, retainedValueJson = null))
            }
            // A title with a prior row gets that row back with its retry time cleared. A title
            // without one is marked dirty.
            dao.all(owner).filter { it.item == "title" }.forEach { current ->
                val row = priorTitles[ClipKey(
                    current.sessionId,
                    current.runId
                )]?.copy(retryAtMs = 0L) ?: current.copy(dirty = true)
                dao.put(row)
            }
            dao.all(owner).forEach {
                if (ClipMetadataItems.frameCamera(it.item) != null) {
                    // A frame row restored from frameSeqs goes back to clean with its earlier seq.
                    frameSeqs[Triple(it.sessionId, it.runId, it.item)]?.let { seq -> dao.put(it.copy(seq = seq, dirty = false)) }
                } else if (verdict != null && it.dirty) {
                    // For a non-frame dirty row, a verdict of false clears the dirty flag so the
                    // row is not pushed to the new account.
                    if (!verdict(account, ClipKey(it.sessionId, it.runId), it.item, cursor?.accountId)) {
                        dao.put(it.copy(dirty = false))
                    }
                }
            }
            // Writing the cursor last marks adoption done. The early return at the top skips later
            // passes for this account.
            dao.putCursor(ClipMetadataCursorRow(owner, account, 0L))
        }
    }

    private suspend fun legacyFrames(account: String, principal: SpeechPrincipal?) {
        // Runs once per owner. The "legacy_push" marker is written in the same transaction as the
        // dirty marks.
        if (FrameEdits.done(db, owner, "legacy_push")) return
        db.withTransaction {
            // Abort if the account or the principal was rebound since this push started.
            if (accountId() != account || currentPrincipal() != principal) throw BindingChanged()
            for (t in db.clipTrimDao().trims(owner)) {
                if (t.frameJson == null) continue
                val item = ClipMetadataItems.frameItem(t.cameraId)
                val row = dao.sync(owner, t.sessionId, t.runId, item)
                // A trim is marked only when it has no journal row or only a clean row that was
                // never synced (seq 0). Rows with pending or confirmed sync state are left alone.
                if (row == null || (!row.dirty && row.seq == 0L)) {
                    dao.markDirty(owner, ClipKey(t.sessionId, t.runId), item)
                }
            }
            // Checked again before marking the legacy push as done.
            if (accountId() != account || currentPrincipal() != principal) throw BindingChanged()
            FrameEdits.markDone(db, owner, "legacy_push")
        }
    }

    // Returns the frame edit that has to be reported as not kept, or null when there is
    // nothing to report for this answer.
    internal fun frameAnswer(
        asked: ClipMetadataSyncRow,
        sent: JsonElement,
        result: ClipMetadataPushResult,
        latest: Boolean,
        finalRefusal: Boolean,
    ): NotKept? {
        // Rows from other journal partitions, such as the pending-metadata owner, produce no frame
        // outcome.
        if (asked.owner != owner) return null
        val cameraId = ClipMetadataItems.frameCamera(asked.item) ?: return null
        val key = TrimKey(ClipKey(asked.sessionId, asked.runId), cameraId)
        return when (result) {
            is ClipMetadataPushResult.Written -> {
                // A proved write acknowledges the ownership token for this rev and reports
                // nothing.
                if (frameWriteProved(result, asked.seq, sent)) {
                    SharedFrameOwnership.acked(owner, key, asked.rev, result.seq)
                    null
                } else {
                    // The token is read before the server row is recorded, so the NotKept entry
                    // carries the token held for this rev.
                    val token = SharedFrameOwnership.tokenOf(owner, key, asked.rev)
                    SharedFrameOwnership.serverRow(owner, key, result.seq)
                    // A frame that cannot be decoded counts as different.
                    val same = try {
                        ClipMetadataItems.decodeFrame(result.value) == ClipMetadataItems.decodeFrame(sent)
                    } catch (_: Throwable) {
                        false
                    }
                    // Only the latest intent for the item is reported, and only when the stored
                    // frame really differs from the one sent.
                    if (latest && !same) {
                        NotKept(key, asked.item, asked.rev, token, false)
                    } else {
                        null
                    }
                }
            }

            is ClipMetadataPushResult.Refused -> if (latest && finalRefusal) {
                NotKept(key, asked.item, asked.rev, SharedFrameOwnership.tokenOf(owner, key, asked.rev), true)
            } else {
                null
            }
        }
    }

    internal fun frameRefusalFinal(result: ClipMetadataPushResult.Refused, held: ClipMetadataSyncRow) =
        result.error != "unknown_run" || (held.retryAtMs != 0L && held.conflictError == "unknown_run")

    // A frame edit the cloud did not keep, with the ownership token taken for its rev.
    class NotKept(
        val key: TrimKey,
        val item: String,
        val rev: Long,
        val token: String?,
        val refused: Boolean,
    )

    /** Settle a row the server refused: install the confirmed value (or clear the local one when
     *  none is installed), then store the row with the confirmed seq and the refusal's error. */
    internal suspend fun settleRefusedFrame(
        fence: Fence,
        held: ClipMetadataSyncRow,
        result: ClipMetadataPushResult.Refused,
    ) {
        val key = ClipKey(held.sessionId, held.runId)
        // A refusal is recorded as confirmed only when it carries both a value and a seq.
        // Recording still skips seqs that are not newer.
        result.value?.let { value -> result.seq?.let { seq -> recordConfirmed(held.item, key, value, seq) } }
        // The confirmed row is re-read rather than taken from the refusal, so an older confirmed
        // value already stored still gets installed.
        val rebuilt = dao.sync(confirmedMetadataOwner(owner), held.sessionId, held.runId, held.item)
        val confirmed = rebuilt?.retainedValueJson
        val installed = rebuilt != null && confirmed != null &&
            guardedRemote(fence, held.item, key, confirmed, rebuilt.seq, null) {
                apply(held.item, key, Json.parseToJsonElement(confirmed))
            }
        // Covers a missing confirmed row, a row without a value and an install that guardedRemote
        // absorbed.
        if (!installed) {
            // No confirmed value was installed: clear the local value.
            apply(held.item, key, JsonNull)
        }
        // The held row becomes clean and is rebased onto the confirmed seq, or 0 when there is
        // none. The refusal error is kept for the next frameRefusalFinal check.
        dao.put(
            held.copy(
                seq = rebuilt?.seq ?: 0L,
                dirty = false,
                retryAtMs = 0L,
                conflictError = result.error,
            )
        )
    }

    /** Report each override the server did not keep, once per intent; refused ones are also
     *  reported to [SharedFrameOwnership]. Only the latest 256 intents are remembered. */
    private fun afterCommit(notKept: List<NotKept>) {
        for (item in notKept) {
            if (item.refused) SharedFrameOwnership.refused(owner, item.key, item.rev)
            // NUL separators keep ids that contain other characters from forming the same key.
            // Each session, run, item and rev intent is reported once.
            val intentKey = "${item.key.clip.sessionId}\u0000${item.key.clip.runId}\u0000${item.item}\u0000${item.rev}"
            val shouldTell = synchronized(toldIntents) {
                val shouldTell = toldIntents.add(intentKey)
                // Evicts the oldest keys first. A very old intent dropped here could be reported
                // again if it recurs.
                while (toldIntents.size > 256) toldIntents.remove(toldIntents.first())
                shouldTell
            }
            if (shouldTell) {
                FrameSaveOutcomes.notSaved(FrameNotSaved(owner, item.key, item.token))
            }
        }
    }

    /** A frame item's recorded edit time, floored to 1. Null for a non-frame item. */
    internal fun editedAt(row: ClipMetadataSyncRow): Long? =
        ClipMetadataItems.frameCamera(row.item)?.let { camera ->
            (FrameEdits.of(db, owner, TrimKey(ClipKey(row.sessionId, row.runId), camera)) ?: 0L).coerceAtLeast(1L)
        }

    /** Record a frame item's edit time. A no-op for a non-frame item or a null time. */
    internal fun frameEdited(sessionId: String, runId: String, item: String, at: Long?) {
        val camera = ClipMetadataItems.frameCamera(item) ?: return
        if (at != null) FrameEdits.put(db, owner, TrimKey(ClipKey(sessionId, runId), camera), at)
    }

    /** Group prepared pushes so each request stays within 196608 encoded bytes. */
    private fun groups(prepared: List<Prepared>): List<List<Prepared>> {
        // Example: with three items of 90,000 bytes each, the first two fit (about 180,002 bytes
        // plus the envelope) and the third starts a new group. An item over the cap on its own
        // still gets a group of its own.
        val groups = mutableListOf<List<Prepared>>()
        var current = mutableListOf<Prepared>()
        var bytes = PUSH_ENVELOPE_BYTES
        for (prepared in prepared) {
            // Each item is measured as its own one-item body minus the envelope. The extra byte
            // added below allows for the separator between items.
            val itemBytes = clipMetadataPushBodyBytes(listOf(prepared.push())) - PUSH_ENVELOPE_BYTES
            if (current.isNotEmpty() && bytes + itemBytes + 1 > MAX_PUSH_BYTES) {
                groups += current
                current = mutableListOf()
                bytes = PUSH_ENVELOPE_BYTES
            }
            current += prepared
            bytes += itemBytes + 1
        }
        if (current.isNotEmpty()) groups += current
        return groups
    }

  private suspend fun push(fence: Fence): Boolean {
    // Pushes this owner's journal first, then the principal's pending-metadata journal when a
    // principal is bound.
    val owners = listOfNotNull(
      owner,
      fence.principal?.let { principal -> pendingMetadataOwner(owner, principal) },
    )
    for (journalOwner in owners) {
      // Keyset paging: each pushBatch call continues after the last row of the previous page.
      var after: ClipMetadataSyncRow? = null
      pages@ while (true) {
        val batch = fenced(fence) { pushBatch(journalOwner, after) }
        if (batch.isEmpty()) break@pages
        after = batch.last()
        // Annotation rows only ship under the principal account and binding they were written for.
        val eligible = batch.filter { row ->
          !holdBack(ClipKey(row.sessionId, row.runId)) && when {
            !annotationItem(row.item) -> true
            row.principalAccount != fence.account -> false
            else -> row.principalBindingVersion == fence.principal?.bindingVersion
          }
        }
        if (eligible.isNotEmpty()) {
          val prepared = fenced(fence) { pushPrepared(eligible) }
          if (prepared.isNotEmpty()) {
            // Ordinary rows are sent first, then the remaining new-kind rows, then rotations.
            val (newer, ordinary) = prepared.partition { ClipMetadataItems.isNewKind(it.row.item) }
            val (rotations, legacy) = newer.partition { ClipMetadataItems.isRotation(it.row.item) }
            for (group in groups(ordinary) + groups(legacy) + groups(rotations)) {
              requireCurrent(fence)
              val results = remote.push(
                group.map(Prepared::push),
                fence.principal,
              )
              requireCurrent(fence)
              // A null result usually means unreachable. The exception is an answered push whose
              // group holds only new-kind items, which is settled through pushGroup and the loop
              // continues.
              if (results == null) {
                // An answered push without results is tolerated only for groups made up
                // entirely of new-kind items.
                if (remote.lastPushAnswered() && group.all { ClipMetadataItems.isNewKind(it.row.item) }) {
                  fenced(fence) { pushGroup(group) }
                  continue
                }
                pushUnreachable = true
                return false
              }
              // Results are matched to the group by index, so a size mismatch can't be applied and
              // is treated like an unreachable remote.
              if (results.size != group.size) {
                pushUnreachable = true
                return false
              }
              val notKept = ArrayList<NotKept>()
              fenced(
                fence,
              ) { applyPushAnswers(results, group, fence, notKept) }
              // Not-saved reports go out only after the fenced transaction that applied the
              // answers has committed.
              afterCommit(notKept)
              // A written result with a receipt means the server adopted something. onAdopted runs
              // outside the transaction, fenced by checks before and after.
              if (results.any { (it as? ClipMetadataPushResult.Written)?.receipt != null }) {
                requireCurrent(fence)
                onAdopted()
                requireCurrent(fence)
              }
              // Bumped at most once per group, however many favorites in it were written.
              group.indices.any { i -> group[i].row.item == "favorite" && results[i] is ClipMetadataPushResult.Written }
                .let { if (it) _favoriteRevision.value++ }
            }
          }
        }
        // A full page may have more rows behind it, so paging continues from after.
        if (batch.size < BATCH) break@pages
      }
    }
    return true
  }

    private suspend fun pull(fence: Fence) {
        val account = fence.account
        // A cursor for another account counts as no cursor, so pulling starts at seq 0.
        val prior = dao.cursor(owner)?.takeIf { it.accountId == account }
        var cursor = prior?.seq ?: 0L
        // Bounded drain: at most eight pages per pass, with a poke after that so the next pass can
        // go on.
        val maxPages = 8
        repeat(maxPages) {
            requireCurrent(fence)
            // A null page ends the pull without touching the cursor.
            val page = remote.pull(cursor, fence.principal) ?: return
            requireCurrent(fence)
            // Once the cursor is known, an empty page that stays at the cursor and has
            // no more is already sealed: reading it again only pays off while a migrated
            // drain still owes its replay (prior.replayOwed).
            if (page.items.isEmpty() && prior != null && page.upTo == cursor && !page.more &&
                !prior.replayOwed
            ) return
            // A page that does NOT advance the cursor returns with nothing adopted:
            //   • upTo < cursor: the page lies behind what this device already holds;
            //   • upTo == cursor on a page that claims more never converges, so stopping
            //     here keeps the drain bounded.
            if (page.upTo < cursor || (page.more && page.upTo == cursor)) return
            val adopted = Ref.BooleanRef()
            // The page is applied in one fenced transaction. PullPageBlock records through adopted
            // whether anything was adopted.
            fenced(fence) { PullPageBlock(page, this, adopted, fence, account).run() }
            if (adopted.element) {
                onAdopted()
                requireCurrent(fence)
            }
            if (page.items.any { it.item == "favorite" }) {
                _favoriteRevision.value += 1
            }
            if (!page.more) return
            // The next request starts from this page's upTo. Saving the cursor is left to the page
            // block.
            cursor = page.upTo
        }
        // Reached only after eight pages that all claimed more, so another pass is queued.
        poke()
    }

    /**
     * Records a confirmed value unless a row with the same or a newer seq is already stored.
     */
    internal suspend fun recordConfirmed(item: String, key: ClipKey, value: JsonElement, seq: Long, receipt: JsonObject? = null) {
        // Confirmed values live in a separate owner partition next to the working journal rows.
        val ownerId = confirmedMetadataOwner(owner)
        val current = dao.sync(ownerId, key.sessionId, key.runId, item)
        // Example: a stored seq of 12 makes an incoming 12 a no-op, while 13 replaces the row.
        if (current != null && current.seq >= seq) return
        val journalDao = dao
        val row =
            ClipMetadataSyncRow(
                owner = ownerId, sessionId = key.sessionId, runId = key.runId, item = item, seq = seq,
                dirty = false, rev = 0L, retryAtMs = 0L,
                retainedValueJson = value.toString(), receiptJson = receipt?.toString(),
            )
        journalDao.put(row)
    }

    /**
     * Runs a remote install call but makes it unable to throw. Cancellation and BindingChanged
     * are rethrown; any other exception is absorbed and the value is stored on a legacy-owner row
     * with lastError "invalid_remote_value". Returns true when the remote truth was installed,
     * false when it was absorbed.
     */
    internal suspend fun guardedRemote(fence: Fence, item: String, key: ClipKey, valueJson: String, seq: Long, receipt: JsonObject?, install: suspend () -> Unit): Boolean {
        try {
            install()
            return true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (changed: BindingChanged) {
            throw changed
        } catch (e: Exception) {
            // The failing value is kept under a fresh legacy partition for the fence's account, so
            // every absorbed failure gets its own row.
            val dao = dao
            val raw =
                ClipMetadataSyncRow(
                    owner = legacyOwner(fence.account),
                    sessionId = key.sessionId,
                    runId = key.runId,
                    item = item,
                    seq = seq,
                    dirty = false,
                    rev = 0L,
                    retryAtMs = 0L,
                    retainedValueJson = valueJson,
                    conflictError = "invalid_remote_value",
                    receiptJson = receipt?.toString(),
                )
            dao.put(raw)
            return false
        }
    }

    /**
     * Installs an answered remote value as confirmed, guarded by guardedRemote.
     */
    internal suspend fun installAnswered(
        fence: Fence,
        item: String,
        key: ClipKey,
        value: JsonElement,
        seq: Long,
        receipt: JsonObject? = null,
        readFence: Fence? = null,
    ) {
        // A value that fails to install is archived by guardedRemote, and the pass goes on.
        guardedRemote(fence, item, key, value.toString(), seq, receipt) {
            installConfirmed(
                item,
                key,
                value,
                seq,
                receipt = receipt,
                readFence = readFence,
            )
        }
    }

    /**
     * Installs a confirmed metadata value. Applies and records it when it is newer than both the
     * serving row and the confirmed row; otherwise, for an already confirmed sequence, restores the
     * retained note value and queues a cue proof. Returns whether a new value was installed.
     */
    internal suspend fun installConfirmed(
        item: String,
        key: ClipKey,
        value: JsonElement,
        seq: Long,
        editor: ClipNoteEditor? = null,
        editorKnown: Boolean = false,
        receipt: JsonObject? = null,
        readFence: Fence? = null,
    ): Boolean {
        // Both the working row and the confirmed row gate the install. A value is applied only
        // when it is at least as new as the local seq and newer than the confirmed seq.
        val confirmed = dao.sync(confirmedMetadataOwner(owner), key.sessionId, key.runId, item)
        val local = dao.sync(owner, key.sessionId, key.runId, item)
        // Example: local seq 5 and confirmed seq 7. An incoming seq 8 is applied and recorded,
        // while seq 7 or 6 is not.
        if (seq >= (local?.seq ?: 0L) && (confirmed == null || confirmed.seq < seq)) {
            apply(item, key, value, editor, editorKnown)
            recordConfirmed(item, key, value, seq, receipt)
            readFence?.let { queueCueProof(it, key, item, value, seq) }
            return true
        }
        // For an already confirmed note seq with a known editor, the stored confirmed text is
        // re-applied, so the editor record is updated without changing the note.
        if (confirmed != null && confirmed.seq == seq && item == "note" && editorKnown) {
            confirmed.retainedValueJson
                ?.let { Json.parseToJsonElement(it) }
                ?.let { apply(item, key, it, editor, editorKnown = true) }
        }
        // A repeated confirmation still queues a cue proof. queueCueProof itself checks that the
        // stored row matches.
        if (confirmed != null && confirmed.seq == seq) readFence?.let { queueCueProof(it, key, item, value, seq) }
        return false
    }

    private suspend fun queueCueProof(
        fence: Fence,
        key: ClipKey,
        item: String,
        value: JsonElement,
        seq: Long,
    ) {
        // Proofs are only kept for shared cue items under a run, and only when read admission is
        // configured.
        if (cueReadAdmission == null || !item.startsWith("cue:")) return
        if (key == ClipMetadataItems.CUE_KEY) return

        val dao = dao
        val storedOwner = confirmedMetadataOwner(owner)
        val row = dao.sync(
            storedOwner,
            key.sessionId,
            key.runId,
            item,
        ) ?: return
        val storedJson = row.retainedValueJson ?: return
        val stored = runCatching {
            Json.parseToJsonElement(storedJson)
        }.getOrNull()
        // The confirmed row must hold exactly this seq and this value. A row that is missing,
        // unparsable or different queues nothing.
        if (stored == null || row.seq != seq || stored != value) return

        val storedCue = SharedCueMetadata.valueOf(db, owner, key, item)
        // The live shared cue value must also match, so an observation is queued only when both
        // stores agree.
        if (storedCue == value) {
            // Outside fenced the queue is null, so the observation is silently dropped.
            cueProofQueue?.add(CueObservation(fence, key, item, value, seq))
        }
    }

    private suspend fun settleAdoptions(fence: Fence) {
        // Runs in one fenced transaction over this owner's journal and the principal's pending
        // journal.
        fenced(fence) {
            fun JsonObject.field(name: String): String? = this[name]?.jsonPrimitive?.contentOrNull

            val namespaces =
                listOfNotNull(owner, fence.principal?.let { pendingMetadataOwner(owner, it) })
            for (namespace in namespaces) {
                for (row in dao.all(namespace).filter { it.conflictError == "adoption_pending" }) {
                    val receipt =
                        runCatching { Json.parseToJsonElement(row.receiptJson.orEmpty()) as JsonObject }
                            .getOrNull() ?: continue
                    val status = receipt["status"]?.jsonPrimitive?.contentOrNull
                    if (status !in setOf("applied", "retired")) continue
                    val destination = receipt["destination"] as? JsonObject ?: continue
                    val sessionId = destination.field("sessionId") ?: continue
                    val runId = destination.field("runId") ?: continue
                    val destinationId = destination.field("id") ?: continue
                    val riderId = destination.field("riderId") ?: continue
                    val sequence = receipt["destinationSeq"]?.jsonPrimitive?.longOrNull ?: continue
                    // Example: receipt destinationSeq 40 and a cue row at seq 41 means adopted. A
                    // missing destination row reads as -1 and stays pending, and an unknown kind
                    // never settles.
                    val adopted =
                        when (destination.field("kind")) {
                            "cue" ->
                                (dao.sync(owner, sessionId, runId, "cue:$destinationId")?.seq
                                    ?: -1L) >= sequence
                            "mark" ->
                                (db.runMarkDao().confirmed(owner, riderId, sessionId, runId, destinationId)?.seq
                                    ?: -1L) >= sequence
                            else -> false
                        }
                    // Only rows whose destination has reached the receipt's sequence leave adoption_pending;
                    // all others stay pending.
                    if (adopted) dao.put(row.copy(dirty = false, retryAtMs = 0L, conflictError = null))
                }
            }
        }
    }

    /**
     * Returns the row's retained JSON value if it has one; otherwise reads the
     * current local value for the row's item and encodes it.
     */
    internal suspend fun valueOf(row: ClipMetadataSyncRow): JsonElement? {
        // Retained JSON wins over live table values. Unparsable retained JSON gives null rather
        // than falling through to the tables.
        row.retainedValueJson?.let { json ->
            return runCatching { Json.parseToJsonElement(json) }.getOrNull()
        }
        val runKey = ClipKey(row.sessionId, row.runId)
        // Visibility has no local table here, so its value is read from the confirmed partition.
        if (row.item == "hidden") {
            // Run visibility is read back from the sync row kept under the
            // confirmed metadata owner.
            val preparation = dao.sync(
                confirmedMetadataOwner(owner), row.sessionId, row.runId, row.item)
            return preparation?.retainedValueJson?.let { Json.parseToJsonElement(it) }
        }
        return when {
            row.item == "favorite" ||
                row.item == "note" ||
                row.item == "action" ->
                db.clipReviewDao().review(owner, row.sessionId, row.runId).let {
                    ClipMetadataItems.encode(row.item, it, emptyList(), null, null)
                }
            row.item == "title" -> {
                val alias = db.albumDao().name(owner, "run", AlbumAliases.runId(runKey))
                ClipMetadataItems.encode(row.item, null, emptyList(), null, alias?.name)
            }
            row.item.startsWith("mark:") ->
                ClipMetadataItems.encode(
                    row.item,
                    null,
                    db.clipReviewDao().marksOfRun(owner, row.sessionId, row.runId),
                    null,
                    null
                )
            row.item == "trim" ->
                ClipMetadataItems.encode(
                    row.item,
                    null,
                    emptyList(),
                    null,
                    null,
                    db.clipTrimDao().runTrim(owner, row.sessionId, row.runId)
                )
            row.item.startsWith("frame:") -> {
                val position = ClipMetadataItems.frameCamera(row.item) ?: return null
                val trim = db.clipTrimDao().trim(owner, row.sessionId, row.runId, position)
                ClipMetadataItems.encode(row.item, null, emptyList(), trim, null)
            }
            // The order matters: a cue item under a run key is read from shared cue metadata
            // before the branch below, which reads the local cue card under the cue key.
            row.item.startsWith("cue:") && runKey != ClipMetadataItems.CUE_KEY -> {
                SharedCueMetadata.valueOf(db, owner, runKey, row.item)
            }
            row.item.startsWith("cue:") -> {
                val id = ClipMetadataItems.cueId(row.item) ?: return null
                val card = db.cueCardDao().card(owner, id)
                ClipMetadataItems.encodeCue(card)
            }
            row.item.startsWith("rotate:") -> {
                val orientation = ClipMetadataItems.rotateCamera(row.item) ?: return null
                ClipMetadataItems.encodeRotation(db.clipTrimDao().cameraRotation(owner, orientation))
            }
            row.item.startsWith("phone:") -> {
                val device = ClipMetadataItems.phoneDevice(row.item) ?: return null
                ClipMetadataItems.encodePhone(db.albumDao().name(owner, "phone", device))
            }
            else -> null
        }
    }

    // Applies one clip metadata value to the local Room tables:
    // - "hidden" is only decoded.
    // - "favorite", "note" and "action" update the holder's review row; a note
    //   change with a known editor also records or clears its editor.
    // - "mark:*", "trim", "frame:*" and "rotate:*" set or clear marks, run
    //   trims, frames and camera rotations.
    // - "title" and "phone:*" set or clear album names.
    // - "cue:*" outside the cue key goes to SharedCueMetadata; under the cue
    //   key it updates the local cue card, and a local card that differs from
    //   the incoming value first has its metadata source archived.
    // - Other item names are ignored.
    internal suspend fun apply(
        item: String,
        key: ClipKey,
        value: JsonElement,
        editor: ClipNoteEditor? = null,
        editorKnown: Boolean = false,
    ) {
        // Branch order matters: a cue item under a run goes to shared cue metadata before the
        // cue-key branch.
        when {
            item == "hidden" -> ClipMetadataItems.decodeHidden(value)
            item == "favorite" || item == "note" || item == "action" -> {
                val reviews = db.clipReviewDao()
                val held = reviews.review(owner, key.sessionId, key.runId)
                // Only the named field takes the new value. The other two come from the held
                // review, so setting a favorite keeps the existing note and action.
                val favorite = if (item == "favorite") {
                    ClipMetadataItems.decodeFavorite(value)
                } else {
                    held?.favorite ?: false
                }
                val note = if (item == "note") {
                    if (value !is JsonNull) ClipMetadataItems.decodeNote(value) else ""
                } else {
                    held?.note.orEmpty()
                }
                val action = if (item == "action") {
                    if (value !is JsonNull) {
                        ClipMetadataItems.decodeShort(value)
                    } else {
                        ""
                    }
                } else {
                    held?.action.orEmpty()
                }
                // only a note change with a known editor touches the recorded
                // editor; favorite and action changes leave it untouched
                if (item == "note" && editorKnown) {
                    // A known editor is recorded only for a non-empty note. Clearing the note or
                    // passing no editor deletes the record.
                    if (editor != null && note.isNotEmpty()) {
                        reviews.putNoteEditor(
                            ClipNoteEditorRow(owner, key.sessionId, key.runId, editor.deviceId, editor.atMs),
                        )
                    } else {
                        reviews.deleteNoteEditor(owner, key.sessionId, key.runId)
                    }
                }
                // the row for the holder exists as long as anything is set
                if (favorite || note.isNotEmpty() || action.isNotEmpty()) {
                    reviews.putReview(ClipReviewRow(owner, key.sessionId, key.runId, favorite, note, action))
                } else {
                    reviews.deleteReview(owner, key.sessionId, key.runId)
                    // an empty review leaves no editor behind
                    reviews.deleteNoteEditor(owner, key.sessionId, key.runId)
                }
            }
            item.startsWith("mark:") -> {
                val markId = ClipMetadataItems.markId(item) ?: return
                val mark = ClipMetadataItems.decodeMark(markId, value)
                // A value that decodes to no mark, JsonNull included, deletes the mark.
                if (mark == null) {
                    db.clipReviewDao().deleteMark(owner, key.sessionId, key.runId, markId)
                } else {
                    db.clipReviewDao().putMark(
                        ClipReviewMarkRow(
                            owner, key.sessionId, key.runId, markId,
                            mark.cameraId, mark.streamId, mark.sourcePtsUs, mark.text,
                        ),
                    )
                }
            }
            item == "trim" -> {
                val trim = ClipMetadataItems.decodeRunTrim(value)
                if (trim == null) {
                    db.clipTrimDao().deleteRunTrim(owner, key.sessionId, key.runId)
                } else {
                    db.clipTrimDao().putRunTrim(RunTrimRow(owner, key.sessionId, key.runId, trim.fromMs, trim.toMs))
                }
            }
            item.startsWith("frame:") -> {
                val camera = ClipMetadataItems.frameCamera(item) ?: return
                val trims = db.clipTrimDao()
                val held = trims.trim(owner, key.sessionId, key.runId, camera)
                val frame = ClipMetadataItems.decodeFrame(value)
                // A frame on a run without a trim row creates one from blankTrim. Clearing the
                // frame deletes the row when nothing else is left in it.
                if (frame != null) {
                    (held ?: blankTrim(key, camera))
                        .copy(frameJson = frame.encode().toString())
                        .also { trims.putTrim(it) }
                } else if (held != null) {
                    val cleared = held.copy(frameJson = null)
                    if (cleared.isBlank()) {
                        trims.deleteTrim(owner, key.sessionId, key.runId, camera)
                    } else {
                        trims.putTrim(cleared)
                    }
                }
            }
            item == "title" -> {
                val runId = AlbumAliases.runId(key)
                val name = if (value is JsonNull) null else ClipMetadataItems.decodeShort(value)
                // A name that AutoNameGuard hides for this editor device is removed instead of
                // stored.
                if (name != null && !AutoNameGuard.hidden(name, editor?.deviceId)) {
                    db.albumDao().putName(AlbumNameRow(owner, "run", runId, name))
                } else {
                    db.albumDao().deleteName(owner, "run", runId)
                }
            }
            item.startsWith("rotate:") -> {
                val camera = ClipMetadataItems.rotateCamera(item) ?: return
                val rotation = ClipMetadataItems.decodeRotation(value)
                if (rotation == null) {
                    db.clipTrimDao().deleteCameraRotation(owner, camera)
                } else {
                    db.clipTrimDao().putCameraRotation(
                        CameraRotationRow(owner, camera, rotation.rotation, rotation.setAtMs),
                    )
                }
            }
            // cues outside the cue key are handled by the shared cue metadata
            item.startsWith("cue:") && key != ClipMetadataItems.CUE_KEY -> {
                SharedCueMetadata.apply(db, owner, key, item, value)
            }
            item.startsWith("cue:") -> {
                val cueId = ClipMetadataItems.cueId(item) ?: return
                val held = db.cueCardDao().card(owner, cueId)
                // A local card that differs from the incoming value is archived first, so the
                // replaced personal value can still be recovered from the legacy partition.
                if (held != null && ClipMetadataItems.encodeCue(held) != value) {
                    // a local card that differs from the incoming value is
                    // archived as a replaced source before it is overwritten
                    val source = dao.sync(owner, key.sessionId, key.runId, item)
                        ?: ClipMetadataSyncRow(owner, key.sessionId, key.runId, item, 0L, false, 0L, 0L)
                    // The archive is labelled with the row's principal account, or else the
                    // cursor's account, or "unknown" inside legacyOwner.
                    val fallback = source.principalAccount
                        ?: dao.cursor(owner)?.accountId
                    val archive = legacyOwner(fallback)
                    archiveSource(source, archive)
                    dao.put(
                        source.copy(
                            owner = archive,
                            retainedValueJson = ClipMetadataItems.encodeCue(held).toString(),
                            conflictError = "personal_source_replaced",
                        ),
                    )
                }
                // A value that does not decode to a cue deletes the card.
                ClipMetadataItems.decodeCue(cueId, value)?.let { cue ->
                    db.cueCardDao().put(
                        CueCardRow(
                            owner = owner,
                            id = cueId,
                            text = cue.text,
                            sessionId = cue.clip?.sessionId,
                            runId = cue.clip?.runId,
                            pinned = cue.pinned,
                            pinnedAtMs = cue.pinnedAtMs ?: 0L,
                            createdAtMs = cue.createdAtMs,
                            cameraId = cue.position?.cameraId,
                            streamId = cue.position?.streamId,
                            sourcePtsUs = cue.position?.sourcePtsUs,
                            doneAtMs = cue.doneAtMs,
                        ),
                    )
                } ?: db.cueCardDao().delete(owner, cueId)
            }
            item.startsWith("phone:") -> {
                val device = ClipMetadataItems.phoneDevice(item) ?: return
                val identity = ClipMetadataItems.decodePhone(value)
                if (identity == null) {
                    db.albumDao().deleteName(owner, "phone", device)
                } else {
                    db.albumDao().putName(
                        AlbumNameRow(owner, "phone", device, identity.name, identity.color, identity.icon),
                    )
                }
            }
        }
    }

    /**
     * An empty trim row used as the base when a frame arrives for a camera that has no trim yet.
     */
    private fun blankTrim(key: ClipKey, camera: String): ClipTrimRow =
        ClipTrimRow(owner, key.sessionId, key.runId, camera, ClipTrim.State.NONE.stored, "[]", null, null, null, "", null, null)

    /** Copies the local rows behind [row]'s item over to [archive]. */
    internal suspend fun archiveSource(row: ClipMetadataSyncRow, archive: String) {
        // Copies of the local rows are written under archive and the local rows stay in place.
        // Callers such as preserve clear the local value afterwards when they need to.
        val key = ClipKey(row.sessionId, row.runId)
        if (row.item == "note" || row.item == "favorite" || row.item == "action") {
            db.clipReviewDao().review(owner, key.sessionId, key.runId)?.let {
                db.clipReviewDao().putReview(it.copy(archive))
            }
            // The note editor travels with the review, so an archived note keeps its editor.
            dao.sourceNoteEditor(owner, key.sessionId, key.runId)?.let {
                db.clipReviewDao().putNoteEditor(it.copy(archive))
            }
        } else if (row.item.startsWith("mark:")) {
            for (mark in db.clipReviewDao().marksOfRun(owner, key.sessionId, key.runId)) {
                if (row.item == "mark:" + mark.id) {
                    db.clipReviewDao().putMark(mark.copy(archive))
                }
            }
        } else if (row.item.startsWith("") && key == ClipMetadataItems.CUE_KEY) {
            db.cueCardDao().cards(owner).firstOrNull { row.item == "" + it.id }?.let {
                db.cueCardDao().put(it.copy(archive))
            }
        }
    }

    /**
     * push and adopt use this to decide which items are tied to the principal account and binding
     * version that wrote them.
     */
    internal fun annotationItem(item: String): Boolean =
        item == "note" ||
            item.startsWith("mark:") ||
            item.startsWith("") ||
            ClipMetadataItems.isSharedScalar(item)

    /**
     * Each call adds a new random UUID, so separate archives land in separate owner partitions. A
     * null account is labelled "unknown".
     */
    internal fun legacyOwner(account: String?): String =
        owner + "" + (account ?: "unknown") + "" + UUID.randomUUID()

    /**
     * A cue value proven inside a fenced transaction, held until commit and then passed to
     * cueReadAdmission.
     */
    private data class CueObservation(val fence: Fence, val key: ClipKey, val item: String, val value: JsonElement, val seq: Long)

    /**
     * A snapshot of the binding at the start of a pass. requireCurrent compares it against the
     * live account, principal, read generation and cursor generation.
     */
    data class Fence(
        val account: String,
        val principal: SpeechPrincipal?,
        val generation: Long,
        val readGeneration: Long,
    )

    /**
     * One journal row paired with the value to send. push builds the request that groups measures
     * and remote.push sends.
     */
    class Prepared(

        val row: ClipMetadataSyncRow,

        val value: JsonElement,

        /** Local edit instant, or null when unknown. */
        val editedAtMs: Long? = null,
    ) {
        /**
         * Builds the push request. Mark rows and cue rows linked to a session carry a server
         * source pin once they have a positive seq.
         */
        public fun push(): ClipMetadataPush = ClipMetadataPush(
            sessionId = row.sessionId, runId = row.runId, item = row.item,
            value = value, baseSeq = row.seq, bootstrap = row.bootstrap,
            origin = if (((row.sessionId == ClipMetadataItems.CUE_KEY.sessionId
                    && row.runId == ClipMetadataItems.CUE_KEY.runId
                    && row.item.startsWith("cue:") && (value as? JsonObject)?.get("sessionId")
                    .let { it != null && it !is JsonNull }) || row.item.startsWith("mark:")) && row.seq > 0L
            ) {
                // Example: a mark row at seq 9 whose receipt has destinationSeq 15 sends sourceSeq
                // 9 and expectedDestinationSeq 15. A missing or unparsable receipt sends 0.
                buildJsonObject {
                    put("kind", "server")
                    put("id", JsonNull)
                    put("sourceSeq", row.seq)
                    put(
                        "expectedDestinationSeq",
                        (row.receiptJson?.let {
                            runCatching { Json.parseToJsonElement(it) as JsonObject }.getOrNull()
                        }
                            ?.get("destinationSeq") as? JsonPrimitive)?.longOrNull ?: 0L,
                    )
                }
            } else null,
            editedAtMs = editedAtMs,
        )
    }
}

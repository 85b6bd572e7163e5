package video.pose.core.album

import java.io.File
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Merges the rider's album sources into the one snapshot the screen renders, and keeps
 * the per-camera access fences of the installed identity in step with the store.
 */
class RiderAlbumRepository(
    private val identity: AlbumIdentityPort,
    private val list: AlbumRunListPort,
    private val pairing: AlbumPairingPort,
    internal val plans: AlbumLocalPlanPort,
    private val store: RiderAlbumStore,
    injectedGate: Mutex? = null,
) {
    companion object {
        const val MAX_CURRENT_CHECKS = 512
        const val MAX_OUTSTANDING_CHECKS = 64
    
        /**
         * Wraps a refusal reason as a refused admission.
         */
        private fun refusedAdmission(reason: ManifestCheckRefusal): ManifestCheckAdmission.Refused =
            ManifestCheckAdmission.Refused(reason)
    }

    /**
     * An injected gate lets this repository share one lock with other code.
     */
    private val gate = injectedGate ?: Mutex()

    val snapshot = MutableStateFlow(RiderAlbumSnapshot())
    val state: StateFlow<RiderAlbumSnapshot> = snapshot.asStateFlow()

    /** Stamped into every walk when it is created under the gate. */
    private var epoch = 0L

    /** The pilot the held projections and the view were loaded for. */
    private var self: String? = null

    /** True once the pilot's starting state has been published. */
    private var loaded = false


    private var applied: Long = 0L

    private var fences: Map<String, CameraAccessFence> = emptyMap()

    private var status = AlbumListStatus.NONE
    // True while storing is failing; cleared after a pass that succeeds.
    private var storageFailed = false

    private var window: AlbumWindow = AlbumWindow()
    private var unresolvedWindow: AlbumWindow = AlbumUnresolved().window
    private var restarted: Boolean = false
    private var unresolvedRestarted: Boolean = false
    private var held: Held? = null
    private var heldUnresolved: Held? = null

    // Cleared by [adopt] whenever the installation changes.
    private var pairings: Map<String, LocalPairing>? = null

    // Fence marks not yet written to the store, per owner and camera.
    private val unsaved = HashMap<String, LinkedHashMap<String, CameraAccessFence>>()

    private class Mark(
        val generation: Long,
        val current: Boolean,
    )

    private val checked = LinkedHashMap<RiderContributionKey, Mark>()

    // An admitted manifest check, keyed in outstanding by its generation.
    /**
     * An issued manifest check still awaiting its outcome. [superseded] is set once a
     * later-generation request for the same run and camera has resolved before this one.
     */
    private class Out(val token: ManifestCheckToken, var superseded: Boolean = false)

    /**
     * Outstanding requests keyed by generation, in insertion order.
     */
    private val outstanding = LinkedHashMap<Long, Out>()

    /** One walk's snapshot: the pilot, the epoch and generation it ran under, and its exchanges. */
    private class Walk(
        val me: String,
        val epoch: Long,
        val generation: Long,
        val exchanges: Map<String, String>,
    )

    /**
     * Without an earlier fence, the new mark is used as it is.
     */
    private fun with(existing: CameraAccessFence?, mark: CameraAccessFence): CameraAccessFence =
        existing?.merged(mark) ?: mark

    private fun note(owner: String, mark: CameraAccessFence) {
        val pending = unsaved.getOrPut(owner) { LinkedHashMap() }
        // Keeps one pending mark per camera, merging a repeat into the earlier one.
        pending[mark.cameraId] = with(pending[mark.cameraId], mark)
        // Keep the in-memory mirror current for the installed owner.
        if (owner == self) fences = fences + (mark.cameraId to with(fences[mark.cameraId], mark))
    }

    /** Writes the pending marks for [owner], merged with what is already known, to the store. */
    private suspend fun flush(owner: String) {
        // With nothing pending for this owner, the store is not read or written.
        val pending = unsaved[owner] ?: return
        // Once loaded, the installed owner's mirror already holds its stored fences plus these
        // marks, so the store is not read. Any other owner, or one not yet loaded, is read from
        // the store.
        val base = if (owner == self && loaded) fences else store.fences(owner).associateBy { it.cameraId }
        // Iterates over a copy because entries are removed from the same map during the loop.
        for ((camera, mark) in pending.toList()) {
            val fence = with(base[camera], mark)
            store.putFence(owner, fence)
            // Dropped only after the write lands.
            pending.remove(camera)
        }
        // Reached only when every write succeeded. If a write throws, the cameras not yet written
        // stay pending for the next flush.
        unsaved.remove(owner)
    }

    /** Switches to [installed], resetting per-installation state, and loads its stored record once. */
    private suspend fun adopt(installed: String?) {
        if (installed != self) {
            self = installed
            // Bumped only when the installed owner actually changes. Adopting the same owner again
            // keeps all state.
            epoch += 1
            loaded = false
            applied = 0
            status = AlbumListStatus.NONE
            storageFailed = false
            window = AlbumWindow()
            unresolvedWindow = AlbumUnresolved().window
            restarted = false
            unresolvedRestarted = false
            held = null
            heldUnresolved = null
            pairings = null
            checked.clear()
            outstanding.clear()
            // Start the new installation's mirror from its still-unsaved marks.
            fences = installed?.let { unsaved[it] }?.toMap() ?: emptyMap()
        }
        // A null installation keeps the reset state and loads nothing.
        val me = installed ?: return
        if (loaded) return
        store.discard(me, null)
        applied = store.applied(me)
        val stored = store.fences(me).associateBy { it.cameraId }
        // Stored fences merged with marks already in the mirror.
        fences = (stored.keys + fences.keys).associateWith { camera ->
            stored[camera]?.let { held -> fences[camera]?.let { held.merged(it) } ?: held }
                ?: fences.getValue(camera)
        }
        // Set only after every store read above has returned, so a failed read leaves the record
        // to be loaded again on the next call.
        loaded = true
        // Remembered once anything has been applied or any camera fence records a denial.
        status = if (nothingRemembered()) AlbumListStatus.NONE else AlbumListStatus.REMEMBERED
    }

    private fun nothingRemembered(): Boolean =
        applied == 0L && fences.values.none { it.deniedAt != null }

    /** Exchange ids of paired devices, keyed as the pairing port keys them. */
    private suspend fun exchanges(me: String): Map<String, String> =
        (pairing.pairings(me) ?: emptyMap())
            .filterValues { it.status == AlbumPairing.PAIRED && it.exchangeId != null }
            .mapValues { it.value.exchangeId!! }
    private suspend fun collect(
        me: String,
        window: AlbumWindow,
        planRevision: Long,
    ): Held {
        // Merges the local plan stream with the remote row stream in cursor order;
        // on equal cursors the local entry is taken first. Local plans of other
        // devices or without cameras are kept as strays, at most `limit` of them.
        val limit = window.limit
        val query = window.query
        val local = Source<LocalRiderPlan>(limit) { after, n ->
            plans.plans(me, after, n, query).map { AlbumRunCursor.of(it) to it }
        }
        val remote = Source<ServerRunObservation>(limit) { after, n ->
            store.rows(me, after, n, query).map { AlbumRunCursor.of(it.run) to it }
        }
        val heldRows = ArrayList<ServerRunObservation>()
        val heldPlans = ArrayList<LocalRiderPlan>()
        val strays = ArrayList<LocalRiderPlan>()
        var truncated = false
        var count = 0
        var examined = 0
        var lastRun: AlbumRunCursor? = null
        while (true) {
            val plan = local.peek(window.after)
            val row = remote.peek(window.after)
            if (plan == null && row == null) break
            // At most four candidates are examined per page slot.
            if (count == limit || examined == limit * 4) {
                // The page filled, or the examining budget ran out; more
                // qualifying rows may exist beyond this point.
                truncated = true
                break
            }
            examined++
            val takeRemote = row != null && (plan == null || plan.first > row.first)
            if (takeRemote) {
                val hit = row
                remote.take()
                // This is set even when the row is skipped, so the next page starts past every
                // examined entry.
                lastRun = hit.first
                // An own plan with cameras that the query takes already covers
                // this run, so the remote row is skipped.
                var plan2 = plans.plan(me, hit.second.run.sessionId, hit.second.run.runId)
                // A plan from another device or without cameras is dropped here, so the row is
                // held without a plan.
                if (plan2 != null && !(plan2.riderDeviceId == me && plan2.cameras.isNotEmpty())) plan2 = null
                if (plan2 == null || !query.takes(plan2)) {
                    heldRows += hit.second
                    count++
                    heldPlans += listOfNotNull(plan2)
                }
            } else {
                val entry = plan!!
                local.take()
                lastRun = entry.first
                if (entry.second.riderDeviceId == me && entry.second.cameras.isNotEmpty()) {
                    heldPlans += entry.second
                    count++
                    val hit = store.row(me, entry.second.sessionId, entry.second.runId)
                    if (hit != null) heldRows += hit
                } else if (strays.size < limit) {
                    strays += entry.second
                }
            }
        }
        // Contribution keys of every chosen plan and row.
        val keys = (heldPlans
            .flatMap { p -> p.cameras.keys.map { RiderContributionKey(AlbumRunId(me, p.sessionId, p.runId), it) } } +
            heldRows.flatMap { o -> o.run.contributions.map { c ->
                RiderContributionKey(AlbumRunId(me, o.run.sessionId, o.run.runId), c.cameraId)
            } }).toSet()
        // The store is only queried when there are keys, and any returned keys that were not
        // requested are dropped.
        val manifests = if (keys.isEmpty()) emptyMap() else store.manifests(me, keys).filterKeys { it in keys }
        return Held(
            window = window,
            generation = applied,
            planRevision = planRevision,
            rows = heldRows,
            plans = heldPlans + strays,
            manifests = manifests,
            keys = keys,
            more = truncated,
            last = lastRun,
        )
    }

    private fun project() {
        val me = self
        // Without a current rider, an empty snapshot is published.
        if (me == null) {
            snapshot.value = RiderAlbumSnapshot()
            return
        }
        val freshness = if (status == AlbumListStatus.FRESH) Freshness.FRESH else Freshness.CACHED
        // Pairings are ignored until loaded is set, so the merge sees an empty map instead of
        // partial data.
        val known = (if (loaded) pairings else null) ?: emptyMap()

        fun album(from: Held?): RiderAlbum {
            if (from == null) {
                return RiderAlbum(emptyList(), emptyList())
            }
            // A manifest counts as fresh only when its check is current for the same generation.
            val manifests = from.manifests.mapValues { (key, check) ->
                val fresh = checked[key]?.let { it.current && it.generation == check.generation } == true
                check.copy(freshness = if (fresh) Freshness.FRESH else Freshness.CACHED)
            }
            val rows = from.rows.map { it.copy(freshness = freshness) }
            val merged = mergeRiderRuns(RiderAlbumInputs(me, rows, from.plans, known, manifests, fences))
            // The query filter runs after merging, so a page can hold fewer items than the limit.
            return merged.copy(items = merged.items.filter(from.window.query::keeps))
        }

        // With nothing held yet, more is reported as true because the end of the list is not
        // known.
        fun more(from: Held?): Boolean = from?.more ?: true

        fun next(from: Held?, asked: AlbumWindow): AlbumWindow? {
            if (from == null) {
                // With nothing held, the requested window itself is offered as the next one.
                return asked
            }
            // A next window exists only while more results remain. It carries the last cursor and
            // the held generation and plan revision.
            return from.last.takeIf { from.more }?.let {
                AlbumWindow(it, asked.limit, asked.query, from.generation, from.planRevision)
            }
        }

        snapshot.value = RiderAlbumSnapshot(
            me,
            album(held),
            status,
            applied,
            window,
            more(held),
            next(held, window),
            fences,
            AlbumUnresolved(
                album(heldUnresolved).items,
                unresolvedWindow,
                more(heldUnresolved),
                next(heldUnresolved, unresolvedWindow),
                unresolvedRestarted,
            ),
            restarted,
            AlbumStorage(storageFailed, loaded, (unsaved[me]?.keys ?: emptySet()).toSet()),
        )
    }

    private suspend fun publish() {
        val me = self
        if (me == null) {
            project()
            return
        }
        val now = pairing.pairings(me)
        val revision = plans.revision(me)
        // Paged windows built against an older plan revision restart from the beginning.
        if (window.after != null && window.planRevision != revision) {
            window = window.start()
            restarted = true
        }
        if (unresolvedWindow.after != null && unresolvedWindow.planRevision != revision) {
            unresolvedWindow = unresolvedWindow.start()
            unresolvedRestarted = true
        }
        // Both windows are collected before any field is assigned, so if either collect throws,
        // the pairings and both held results stay as they were.
        val main = collect(me, window, revision)
        val open = collect(me, unresolvedWindow, revision)
        pairings = now
        held = main
        heldUnresolved = open
        project()
    }

    private fun failed(error: Exception) {
        // Cancellation is rethrown so that a cancelled coroutine is not recorded as a storage
        // failure.
        if (error is CancellationException) {
            throw error
        }
        storageFailed = true
        // A failure downgrades only FRESH to REMEMBERED. Other statuses are left as they are.
        if (status == AlbumListStatus.FRESH) {
            status = AlbumListStatus.REMEMBERED
        }
        // Held results that no longer match the current window and generation are dropped.
        if (held?.let { !(it.window == window && it.generation == applied) } == true) {
            held = null
        }
        if (heldUnresolved?.let { !(it.window == unresolvedWindow && it.generation == applied) } == true) {
            heldUnresolved = null
        }
        project()
    }

    private fun bind(asked: AlbumWindow): Pair<AlbumWindow, Boolean> =
        if (asked.after != null && asked.generation != applied) asked.start() to true else asked to false

    private fun replaced() {
        // Only paged windows restart. First-page windows are kept and their restart flags stay
        // unset.
        if (window.after != null) {
            window = window.start()
            restarted = true
        }
        if (unresolvedWindow.after != null) {
            unresolvedWindow = unresolvedWindow.start()
            unresolvedRestarted = true
        }
    }
    // One load or change at a time, and always answered with the present state.
    // Exceptions are handed to failed(); other throwables propagate.
    private suspend fun shown(move: () -> Unit): RiderAlbumSnapshot = gate.withLock {
        try {
            adopt(identity.installed())
            move()
            publish()
            // Nothing is stored while self is null.
            self?.let { flush(it) }
            // Reached only when publish and flush both return, so a failing pass leaves the flag
            // set until a later pass completes.
            storageFailed = false
            project()
        } catch (error: Exception) {
            failed(error)
        }
        snapshot.value
    }

    suspend fun load(): RiderAlbumSnapshot = shown {}

    suspend fun show(window: AlbumWindow): RiderAlbumSnapshot = shown {
        val moved = bind(window)
        // If bind throws, neither the window nor the restart flag changes.
        this.window = moved.first
        restarted = moved.second
    }

    suspend fun showUnresolved(window: AlbumWindow): RiderAlbumSnapshot = shown {
        // The caller's query is always replaced, so this window holds only unresolved runs and
        // keeps a restart flag apart from the main window's.
        val moved = bind(window.copy(query = AlbumRunQuery.Unresolved))
        unresolvedWindow = moved.first
        unresolvedRestarted = moved.second
    }

    suspend fun refresh(): AlbumRefresh {
        // Identity, allocation, exchanges and the start of the check all happen under the gate.
        var walk =
            gate.withLock {
                try {
                    adopt(identity.installed())
                    val me =
                        self
                            ?: return@withLock null.also { project() }
                    val stamped = Walk(me, epoch, store.allocate(me), exchanges(me)).also {
                        store.beginCheck(me, it.generation, AlbumCheckScope.RunList)
                    }
                    stamped
                } catch (e: Exception) {
                    failed(e)
                    // This return leaves withLock, which releases the gate before refresh()
                    // returns StorageFailed.
                    return AlbumRefresh.StorageFailed
                }
            } ?: return AlbumRefresh.NoIdentity
        var outcome: AlbumRefresh? = null
        // The run-list walk runs outside the gate.
        var after: String? = null
        /**
         * Set after the one allowed restart. A second invalid cursor then ends the walk as
         * Interrupted.
         */
        var restarted = false

        try {
            while (outcome == null) {
                when (val step = list.page(after)) {
                    is RunListAnswer.Page -> {
                        // observe() reconciles the page; null means storage failed, false means the
                        // identity changed.
                        when (observe(walk, step.page.items)) {
                            null -> {
                                outcome = AlbumRefresh.StorageFailed
                            }

                            false -> {
                                outcome = AlbumRefresh.IdentityChanged
                            }

                            true -> {
                                val next = step.page.next
                                if (next == null) outcome = AlbumRefresh.Applied else after = next
                            }
                        }
                    }

                    RunListAnswer.InvalidCursor -> {
                        // An invalid cursor restarts the walk from the first page, at most once.
                        outcome = when {
                            // An invalid cursor on the first page cannot be cured by restarting,
                            // so no restart is tried.
                            after == null -> {
                                AlbumRefresh.Unreachable
                            }

                            restarted -> {
                                AlbumRefresh.Interrupted
                            }

                            else -> {
                                when (val restart = restart(walk)) {
                                    is Restart.Again -> {
                                        walk = restart.walk
                                        after = null
                                        restarted = true
                                        // continue skips the outcome assignment, so the loop
                                        // fetches the first page again with the new walk.
                                        continue
                                    }

                                    is Restart.Nobody -> {
                                        AlbumRefresh.IdentityChanged
                                    }

                                    is Restart.Failed -> {
                                        AlbumRefresh.StorageFailed
                                    }
                                }
                            }
                        }
                    }

                    is RunListAnswer.NotReady -> {
                        // A negative retry hint becomes 0, and a missing one stays null.
                        outcome = AlbumRefresh.NotReady(step.retryAfterMs?.coerceAtLeast(0L))
                    }

                    RunListAnswer.Unreachable -> {
                        outcome = AlbumRefresh.Unreachable
                    }
                }
            }
        } finally {
            // settle() runs even when the walk fails or is cancelled, and its answer replaces the outcome.
            outcome = withContext(NonCancellable) { settle(walk, outcome) }
        }

        /**
         * Reached only when the loop ended normally, so settle() must return a non-null outcome
         * here.
         */
        return checkNotNull(outcome)
    }
    /**
     * Records what one walk saw. Returns false when the walk no longer matches the
     * current pilot or epoch, null when a read or write failed, and true otherwise.
     * Runs to completion even if the caller is cancelled.
     */
    private suspend fun observe(walk: Walk, items: List<ServerRun>): Boolean? =
        withContext(NonCancellable) {
            /**
             * Walks are serialized under the gate, so fences noted by one walk are flushed before
             * the next walk reads the state.
             */
            gate.withLock {
                val mine = self == walk.me
                val contributions = items.flatMap { it.contributions }
                // Each camera is noted once per walk, however many runs carry it.
                val denied = contributions
                    .filter { it.access == AlbumPairing.UNPAIRED }
                    .map { it.cameraId }
                    .distinct()
                // Denials are noted even for a walk whose pilot is no longer current; only the
                // projection waits on the pilot matching.
                for (camera in denied) {
                    note(walk.me, CameraAccessFence(camera).denied(walk.generation, walk.exchanges[camera]))
                }
                if (mine && denied.isNotEmpty()) project()
                try {
                    // Affirmations wait until the starting state has been published.
                    if (mine && loaded) {
                        val now = pairing.pairings(walk.me)
                        // Only paired contributions whose pairing is still in force are affirmed.
                        val affirmed = contributions
                            .filter {
                                it.access == AlbumPairing.PAIRED &&
                                    now?.get(it.cameraId).inForce(walk.exchanges[it.cameraId])
                            }
                            .map { it.cameraId }
                            .distinct()
                        for (camera in affirmed) {
                            note(walk.me, CameraAccessFence(camera).affirmed(walk.generation, walk.exchanges[camera]))
                        }
                        pairings = now
                        if (affirmed.isNotEmpty()) project()
                    }
                    // Flushing comes before the staleness check, so a stale walk's fences still
                    // persist.
                    flush(walk.me)
                    // A stale walk returns before staging, so its runs never overwrite a newer
                    // pilot's or epoch's data.
                    if (!mine || epoch != walk.epoch) return@withLock false
                    store.stage(
                        walk.me,
                        walk.generation,
                        items.map { ServerRunObservation(it, walk.generation, walk.exchanges, Freshness.FRESH) },
                    )
                    // A successful stage clears an earlier storage failure and republishes.
                    if (storageFailed) {
                        storageFailed = false
                        project()
                    }
                    true
                } catch (e: Exception) {
                    failed(e)
                    null
                }
            }
        }
    // One check and the restart it requests run under the gate and cannot be cancelled.
    // Nothing restarts once the rider or the epoch has changed.
    private suspend fun restart(walk: Walk): Restart = withContext(NonCancellable) {
        gate.withLock {
            try {
                // The old generation is discarded first, even when the check below then returns
                // Nobody.
                store.discard(walk.me, walk.generation)
                if (self != walk.me || epoch != walk.epoch) return@withLock Restart.Nobody
                val fresh = store.allocate(walk.me)
                val next =
                    Walk(walk.me, walk.epoch, fresh, exchanges(walk.me))
                store.beginCheck(walk.me, next.generation, AlbumCheckScope.RunList)
                // The old check ends only after the new one has begun, leaving no gap between
                // them.
                store.endCheck(walk.me, walk.generation)
                Restart.Again(next)
            } catch (error: Exception) {
                failed(error)
                Restart.Failed
            }
        }
    }

    private suspend fun settle(walk: Walk, outcome: AlbumRefresh?): AlbumRefresh =
        gate.withLock {
            try {
                val installed = identity.installed()
                // The walk counts only if identity never left the walked owner.
                if (self == walk.me && epoch == walk.epoch && installed == walk.me) {
                    // A walk that produced no outcome is settled as Unreachable.
                    var result: AlbumRefresh = outcome ?: AlbumRefresh.Unreachable
                    if (result == AlbumRefresh.Applied) {
                        // A refused promotion downgrades the result to Superseded, so the
                        // non-applied branch below discards this walk's snapshot.
                        if (store.promote(walk.me, walk.generation)) {
                            applied = walk.generation
                            status = AlbumListStatus.FRESH
                            replaced()
                        } else {
                            result = AlbumRefresh.Superseded
                        }
                    }
                    if (result != AlbumRefresh.Applied) {
                        // Only a walk newer than the applied snapshot may change the status.
                        if (walk.generation > applied) {
                            // For example, a walk of generation 5 leaves the status alone once
                            // generation 7 is applied.
                            status = when (result) {
                                is AlbumRefresh.NotReady -> AlbumListStatus.INDEX_NOT_READY
                                AlbumRefresh.Interrupted -> AlbumListStatus.REFRESH_INTERRUPTED
                                else ->
                                    if (nothingRemembered()) AlbumListStatus.NONE
                                    else AlbumListStatus.REMEMBERED
                            }
                        }
                        project()
                        store.discard(walk.me, walk.generation)
                    }
                    // Publish only for a newly applied snapshot or when nothing is held.
                    if (result == AlbumRefresh.Applied || held == null) publish()
                    flush(walk.me)
                    // The check is ended unless storage failed; the identity-change branch follows
                    // the same rule.
                    if (result != AlbumRefresh.StorageFailed) store.endCheck(walk.me, walk.generation)
                    // Any other result clears a storage failure left by an earlier walk.
                    storageFailed = result == AlbumRefresh.StorageFailed
                    project()
                    result
                } else {
                    // The walk raced an identity change: drop its snapshot and follow the
                    // installed owner instead.
                    store.discard(walk.me, walk.generation)
                    if (outcome != AlbumRefresh.StorageFailed) store.endCheck(walk.me, walk.generation)
                    adopt(installed)
                    publish()
                    AlbumRefresh.IdentityChanged
                }
            } catch (e: Exception) {
                // Any exception here, including from the identity lookup, is passed to failed and
                // returned as StorageFailed instead of propagating.
                failed(e)
                AlbumRefresh.StorageFailed
            }
        }
    // ---- the admission-token seam -----------------------------------------------
    /**
     * Admit or refuse a manifest check.
     *
     * Under the holder gate the installed identity is adopted, the holder, capacity
     * and pairing are checked, a generation is allocated and the check is recorded
     * as outstanding before the gate is released.
     */
    suspend fun beginManifestCheck(
        run: AlbumRunId,
        cameraId: String,
        exchangeId: String
    ): ManifestCheckAdmission = gate.withLock {
        fun refused(reason: ManifestCheckRefusal): ManifestCheckAdmission.Refused =
            ManifestCheckAdmission.Refused(reason)

        try {
            val installed = identity.installed()
            adopt(installed)
            val bound = self ?: return@withLock refused(ManifestCheckRefusal.NO_IDENTITY)
            if (bound != run.riderDeviceId) {
                return@withLock refused(ManifestCheckRefusal.NOT_THIS_IDENTITY)
            }
            // Counted before pairing is consulted: with 63 outstanding the check is admitted, with
            // 64 it is refused.
            if (outstanding.size >= MAX_OUTSTANDING_CHECKS) {
                return@withLock refused(ManifestCheckRefusal.AT_CAPACITY)
            }
            // A null map means pairings are not loaded, which is refused separately from an absent
            // camera entry, which inForce receives as null.
            val all = pairing.pairings(bound) ?: return@withLock refused(ManifestCheckRefusal.PAIRING_NOT_LOADED)
            if (!all[cameraId].inForce(exchangeId)) {
                return@withLock refused(ManifestCheckRefusal.EXCHANGE_NOT_IN_FORCE)
            }

            val generation = store.allocate(bound)
            val token = ManifestCheckToken(
                bound,
                run,
                cameraId,
                exchangeId,
                generation,
            )
            val scope = AlbumCheckScope.Manifest(run, cameraId)
            store.beginCheck(bound, token.generation, scope)
            // Recorded only after store.beginCheck returns, so a check the store never began is
            // never outstanding; a throw after allocate leaves that generation out of the map.
            outstanding[token.generation] = Out(token)
            ManifestCheckAdmission.Admitted(token)
        } catch (error: Exception) {
            failed(error)
            refused(ManifestCheckRefusal.STORAGE_FAILED)
        }
    }

    /**
     * Runs as NonCancellable so a cancelled caller cannot stop it between removing the outstanding
     * entry and ending the check in the store.
     */
    suspend fun completeManifestCheck(
        token: ManifestCheckToken,
        outcome: ManifestOutcome,
    ) = withContext(NonCancellable) {
        gate.withLock {
            val key = RiderContributionKey(token.run, token.cameraId)
            // A NOT_PAIRED refusal records a denial fence for the token's owner.
            val denial = outcome is ManifestOutcome.Refused &&
                outcome.refusal == ManifestRefusal.NOT_PAIRED
            if (denial) {
                note(token.self, CameraAccessFence(token.cameraId).denied(token.generation, token.exchangeId))
                // Refresh the projection when the denial concerns the current owner.
                if (token.self == self) project()
            }
            // Identity match, not equality: only the exact token still outstanding is honored.
            val out = outstanding[token.generation]?.takeIf { it.token === token }
            // Read after the denial handling above, so applied sees epoch as of that point.
            val snapshot = epoch
            // A stale or unknown token still records any denial and still reaches applied, with
            // out null; only the exact outstanding token is removed and supersedes others.
            if (out != null) {
                // This generation is resolved; earlier outstanding requests for the
                // same run and camera are marked as superseded.
                outstanding.remove(token.generation)
                for (other in outstanding.values) {
                    // Only strictly lower generations are marked; later outstanding requests stay
                    // live.
                    if (other.token.generation < token.generation &&
                        other.token.cameraId == token.cameraId &&
                        other.token.run == token.run
                    ) {
                        other.superseded = true
                    }
                }
                unconfirmed(key, token.generation)
            }
            // An exception from applying or ending the check is passed to failed and returned as
            // STORAGE_FAILED.
            try {
                val result = applied(token, outcome, key, denial, out, snapshot)
                store.endCheck(token.self, token.generation)
                result
            } catch (e: Exception) {
                failed(e)
                ManifestCheckResult.STORAGE_FAILED
            }
        }
    }
    /** Loads the manifest answer for one check token. */
    fun interface ManifestPort {
        suspend fun load(token: ManifestCheckToken): ManifestOutcome
    }

    /** The shareable part of an album version. */
    data class AlbumIntent(
        val trackUrl: String?,
        val sketchliftId: String?,
        val trackIds: List<String>,
        val membershipToken: String?,
    )

    /** One camera's current pairing as projected to the album. */
    data class ProjectedShare(
        val roomCode: String,
        val alias: String?,
        val pairingId: String,
        val generation: Long,
        val exchangeId: Long,
        val track: AlbumIntent?,
    )

    /** What one held window presents. */
    data class AlbumRead(
        val identity: String?,
        val self: String?,
        val token: String?,
        val cameras: List<AlbumCamera>,
        val access: AlbumMemberAccess,
        val sync: AlbumListStatus,
    )

    /** The only write authority a pairing holds on the shared album. */
    enum class AlbumMemberAccess { NO_ACTIVE_SHARE, CONTRIBUTE_ONLY }

    /** A camera in the held window. */
    data class AlbumCamera(
        val roomCode: String,
        val pairingId: String,
        val generation: Long,
        val exchangeId: Long,
        val alias: String?,
        val contributed: Boolean,
        val entries: List<AlbumListItem>,
        val entriesFresh: Boolean,
        val selectedTrackPresent: Boolean,
        val contributionPresent: Boolean,
    )

    private class Held(
        val window: AlbumWindow,
        val generation: Long,
        val planRevision: Long,
        val rows: List<ServerRunObservation>,
        val plans: List<LocalRiderPlan>,
        var manifests: Map<RiderContributionKey, ManifestCheck>,
        val keys: Set<RiderContributionKey>,
        val more: Boolean,
        val last: AlbumRunCursor?
    )

    private suspend fun applied(
        token: ManifestCheckToken,
        outcome: ManifestOutcome,
        key: RiderContributionKey,
        denial: Boolean,
        out: Out?,
        adopted: Long,
    ): ManifestCheckResult {
        val installed = identity.installed()
        // Compared before adopt runs, so the test sees the identity held before this answer
        // arrived.
        val moved = installed != self || !loaded
        adopt(installed)
        if (moved) publish()
        // A denial flushes the token owner's state and reprojects.
        if (denial) {
            flush(token.self)
            project()
        }
        // The check is no longer outstanding or another adoption happened meanwhile: report
        // whether the answer still belongs to the installed identity.
        if (out == null || epoch != adopted) {
            // The outcome is dropped here; nothing is stored or marked.
            return if (token.self != self) {
                ManifestCheckResult.IDENTITY_CHANGED
            } else {
                ManifestCheckResult.UNKNOWN_TOKEN
            }
        }
        val me = token.self

        val summary: ManifestSummary?
        val refusal: ManifestRefusal?
        when (outcome) {
            // Returns before the pairing lookup and the store, so no check is recorded.
            ManifestOutcome.NoAnswer -> {
                project()
                return ManifestCheckResult.NOTHING_LEARNED
            }
            is ManifestOutcome.Served -> {
                summary = outcome.summary
                refusal = null
            }
            is ManifestOutcome.Refused -> {
                summary = null
                refusal = outcome.refusal
            }
        }

        // The token's pairing must still be in force for its exchange.
        val now = pairing.pairings(me)
        val local = now?.get(token.cameraId)
        val live = local.inForce(token.exchangeId)
        // Cached even when the lookup returns null.
        pairings = now
        // Only a served summary under a pairing still in force affirms the camera's fence.
        if (summary != null && live) {
            note(
                me,
                CameraAccessFence(token.cameraId).affirmed(
                    token.generation,
                    token.exchangeId,
                ),
            )
            project()
        }
        flush(me)

        // A stored check of the same or a newer generation wins.
        val stored = store.manifests(me, listOf(key))[key]
        // Read before the store lookup and write, so a mark from a newer generation, or an
        // outstanding check flagged as superseded, still counts as later.
        val later = out.superseded || checked[key]?.let { it.generation > token.generation } == true
        // Equal generations also win, so a repeated answer for the same generation never
        // overwrites what is stored.
        if (stored != null && stored.generation >= token.generation) {
            storageFailed = false
            project()
            return ManifestCheckResult.SUPERSEDED
        }

        val check = ManifestCheck(summary, refusal, token.generation, token.exchangeId, Freshness.FRESH)
        store.putManifest(me, key, check)
        // Both held windows are patched in place, and only those that hold the key.
        for (windowHeld in listOfNotNull(held, heldUnresolved)) {
            if (key in windowHeld.keys) windowHeld.manifests = windowHeld.manifests + (key to check)
        }
        // A later answer leaves the newer mark in place but is still stored and copied into the
        // windows.
        if (!later) mark(key, Mark(token.generation, true))
        // A newer mark or a pairing no longer in force records the check as not current.
        val result = if (!live || later) {
            ManifestCheckResult.RECORDED_NOT_CURRENT
        } else {
            ManifestCheckResult.RECORDED
        }
        // Reached only after putManifest returns.
        storageFailed = false
        project()
        return result
    }

    // Keeps at most 512 marks, evicting the oldest.
    private fun mark(key: RiderContributionKey, mark: Mark) {
        checked.remove(key)
        checked[key] = mark
        // Remove-then-put moves the key to the end of the insertion order, so the first key is the
        // one marked least recently. The 513th distinct key evicts it.
        while (checked.size > MAX_CURRENT_CHECKS) checked.remove(checked.keys.first())
    }

    /**
     * Marks the key as not current, unless a newer generation already holds its mark.
     */
    private fun unconfirmed(key: RiderContributionKey, generation: Long) {
        // Only a strictly newer generation keeps its mark; an equal generation is overwritten with
        // a not-current mark.
        if (checked[key]?.let { it.generation > generation } != true) mark(key, Mark(generation, false))
    }

    private class Source<T>(
        private val limit: Int,
        private val read: suspend (AlbumRunCursor?, Int) -> List<Pair<AlbumRunCursor, T>>
    ) {
        private var position: AlbumRunCursor? = null
        private var started = false
        private var exhausted = false
        private val batch = ArrayDeque<Pair<AlbumRunCursor, T>>()

        suspend fun peek(from: AlbumRunCursor?): Pair<AlbumRunCursor, T>? {
            // Only the first call sets the start; later from values are ignored.
            if (!started) {
                position = from
                started = true
            }
            if (batch.isEmpty() && !exhausted) {
                // One row beyond the limit tells whether more rows may follow.
                val page = read(position, limit + 1)
                // Rows at or before the cursor are dropped, so a repeated boundary row is never
                // yielded twice.
                val forward = page.filter { (key, _) ->
                    position == null || key > position!!
                }
                batch.addAll(forward)
                // A short page ends the source, and so does a page with nothing past the cursor,
                // so a read that keeps returning old rows cannot loop forever.
                if (page.size <= limit || forward.isEmpty()) {
                    exhausted = true
                }
            }
            return batch.firstOrNull()
        }

        fun take() {
            // Call only after peek returned a row; removeFirst throws on an empty batch.
            position = batch.removeFirst().first
        }
    }

    private sealed interface Restart {
        data object Nobody : Restart

        data object Failed : Restart

        class Again(val walk: Walk) : Restart
    }
}

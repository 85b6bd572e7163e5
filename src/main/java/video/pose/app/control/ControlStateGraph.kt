package video.pose.app.control

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import video.pose.app.interval.RoomRiderDeliveryLedger
import video.pose.app.interval.RoomStateObjectAuthorizer
import video.pose.app.interval.RoomStateObjectStore
import video.pose.app.media.originals.OriginalsMount
import video.pose.core.interval.BackendCommandView
import video.pose.core.interval.CameraReceiptBackend
import video.pose.core.interval.CommittedStateSink
import video.pose.core.interval.IntervalCommandBackend
import video.pose.core.interval.IntervalCommandKey
import video.pose.core.interval.IntervalIssuerProof
import video.pose.core.interval.PendingPage
import video.pose.core.interval.RiderBackendOutbox
import video.pose.core.interval.RiderDeliveryIntent
import video.pose.core.interval.RiderDeliveryLedger
import video.pose.core.interval.StateHintSink
import video.pose.core.interval.StateObjectHint
import video.pose.core.interval.V2BackendException
import video.pose.core.interval.V2StateIds
import video.pose.core.replication.FastStatePublisher
import video.pose.core.replication.MergeResult
import video.pose.core.replication.ReplicationPump
import video.pose.core.replication.StateBackend
import video.pose.core.replication.StateDelivery
import video.pose.core.replication.StateObject
import video.pose.core.replication.StateObjectAuthorizer
import video.pose.core.replication.StateObjectKey
import video.pose.core.replication.StateReplicator
import video.pose.core.replication.StateRoute
import video.pose.core.replication.StateSnapshotPage

/**
 * One device's control state graph: the committed-object replicator, the
 * rider outbox, the merge pipeline, and the hint router. Every consumer
 * resolves the same instance per mount through [obtain].
 */
class ControlStateGraph private constructor(
    /** The mount the graph is shared for; the singleton guard compares it. */
    val mount: OriginalsMount,
    ports: Ports,
) {
    /** The mount's device identity. */
    val deviceId: String = mount.deviceId

    /** True only when [ControlTransports] were supplied; otherwise every
     *  lane throws [TRANSPORTS_UNAVAILABLE]. */
    val available: Boolean = ports.transports != null

    internal val closed = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failed child from cancelling the scope or its siblings.
     */
    private val job = SupervisorJob()
    /** The graph's single owner scope: [close] cancels the whole tree. */
    internal val scope: CoroutineScope = CoroutineScope(job + ports.dispatcher)
    private val diagnostics = ports.diagnostics
    /** Keys committed locally while nothing could publish them. */
    private val unpublished = AtomicLong()
    private val reconciling = AtomicBoolean(false)

    // Bounded hint routing: distinct keys fetch concurrently, while one key
    // is never fetched twice at the same time.
    private val hintLock = Any()
    private val hintKeys = HashSet<StateObjectKey>()
    /**
     * Out-of-range values fail construction with IllegalArgumentException.
     */
    private val maxHintFetches = ports.maxHintFetches.also {
        require(it in 1..32)
    }

    /** The bound for replication-transport calls on this graph. */
    internal val hintTimeoutMs = ports.effectTimeoutMs.also { require(it > 0) }

    /** Committed state for this device. */
    internal val store = RoomStateObjectStore(mount.db, deviceId)
    private val authorizer = ports.observeAuthorizer(
        RoomStateObjectAuthorizer(
            localDeviceId = deviceId,
            peers = mount.db.trustedPeerDao(),
            camera = mount.db.cameraJournalDao(),
            riderPlans = mount.db.riderPlanDao(),
        ),
    )

    internal val commandBackend: IntervalCommandBackend = ports.transports?.commands ?: Unavailable
    /**
     * Wrapped even when it is Unavailable, so the closed filter applies to every receiver.
     */
    private val fast = FencedFast(ports.transports?.fast ?: Unavailable)
    internal val stateBackend: StateBackend = ports.transports?.let {
        CameraReceiptBackend(it.state, it.commands, cameraId = deviceId, issuerKey = mount.record.keyPair)
    } ?: Unavailable
    internal val replicator = StateReplicator(deviceId, store, authorizer, fast, stateBackend, ports.effectTimeoutMs)
    private val pump = ReplicationPump(
        scope = scope,
        publish = ::publishCommitted,
        publicationTimeoutMs = ports.publicationTimeoutMs,
        maxKeys = ports.maxPumpKeys,
        onOverflow = { key -> report("control_pump_overflow", mapOf("kind" to key.kind)) },
    )

    /** The commit signal: committed keys are pumped when the graph can
     *  publish, counted as unpublished otherwise, and always announced. */
    val sink: CommittedStateSink = object : CommittedStateSink {
        override fun committed(keys: Collection<StateObjectKey>) {
            if (!closed.get() && available) pump.committed(keys) else unpublished.addAndGet(keys.size.toLong())
            // Emitted whether the keys were pumped or only counted as unpublished.
            _commits.tryEmit(Unit)
        }
    }
    /**
     * replay 0 with one buffered slot and DROP_OLDEST means tryEmit never fails. A burst of
     * commits collapses into one pending signal, and nothing is kept while there are no
     * collectors.
     */
    private val _commits = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Signals emitted whenever committed local state reached the sink. */
    val commits: SharedFlow<Unit> = _commits

    /**
     * Keeps up to 8 undelivered events per slow collector, dropping the oldest. Emissions made
     * while nobody collects are lost.
     */
    private val _hintsMissed = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Hints that were dropped without a fetch. Event name:
     *  `<writer>/<kind>/<objectId>@<version>`. */
    val hintsMissed: SharedFlow<String> = _hintsMissed
    /**
     * Same conflation as commits: several acceptances may arrive as one signal.
     */
    private val _acceptances = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Ledger acceptances reported by the outbox. */
    val acceptances: SharedFlow<Unit> = _acceptances

    /** Desired-value rows with their command-result channels. */
    val ledger: RiderDeliveryLedger = RoomRiderDeliveryLedger(mount.db)

    // ─── control-state merge pipeline ────────────────────────────────────────

    /** Replica-object sink; returns null once the graph is closed or the
     *  caller stopped waiting. */
    val merge: suspend (StateObject, StateDelivery) -> MergeResult? = { update, delivery ->
        if (closed.get()) null else owned(scope, block = { replicator.onIncoming(update, delivery) })?.also {
            // Remember which plane delivered an applied command result,
            // evicting the oldest entry once the memory is full.
            if (it == MergeResult.APPLIED && update.key.kind == "command_result") {
                // update may rerun this lambda under contention, so it only builds a new map from
                // the current value.
                _resultRoutes.update { routes ->
                    val base = if (routes.size >= RESULT_ROUTE_MEMORY) {
                        // Eviction relies on the map keeping insertion order, so drop(1) removes
                        // the first-inserted key. At 256 entries one key is dropped and the new
                        // one added, which keeps the size at 256. A key that is already present
                        // keeps its old position.
                        routes.entries.drop(1).associate { (key, route) -> key to route }
                    } else routes
                    base + (update.key to delivery.route)
                }
            }
        }
    }
    private val _resultRoutes = MutableStateFlow<Map<StateObjectKey, StateRoute>>(emptyMap())

    /** Newest observed delivery plane per command-result object, fed by [merge]. */
    val resultRoutes: StateFlow<Map<StateObjectKey, StateRoute>> = _resultRoutes

    /** Everything received goes through [merge]. */
    val receive: suspend (StateObject, StateDelivery) -> Unit = { update, delivery -> merge(update, delivery) }

    /** Fast/BLE hints: fetch and merge, deduplicated per in-flight key. */
    val hintSink: StateHintSink = object : StateHintSink {
        override suspend fun onHint(hint: StateObjectHint, delivery: StateDelivery) {
            // Only an authenticated sender that is the claimed writer, over
            // an allowed route, may trigger a fetch.
            val origin = hint.key.writerDeviceId
            // Hints on any other route are ignored silently. Only budget drops reach missed.
            val accepted = delivery.route == StateRoute.RTM ||
                delivery.route == StateRoute.BLE || delivery.route == StateRoute.WIFI_AWARE
            if (!closed.get() && available && accepted &&
                origin != deviceId && delivery.authenticatedSender == origin) {
                val dispatch = synchronized(hintLock) {
                    // closed is checked again under the lock. add returns false for a key already
                    // in flight, so a duplicate hint counts as busy and is dropped.
                    !closed.get() && hintKeys.size < maxHintFetches && hintKeys.add(hint.key)
                }
                if (dispatch) {
                    // Launched on the graph scope; the key is released when the fetch ends.
                    owned(scope, { synchronized(hintLock) { hintKeys.remove(hint.key) } }) {
                        HintFetch(this@ControlStateGraph, origin, hint).invoke()
                    }
                } else {
                    // Dropped because the fetch budget is occupied.
                    report("control_hint_dropped", mapOf("reason" to "busy"))
                    missed(hint)
                }
            }
        }
    }

    /** This edge's durable rider outbox. */
    val outbox: RiderBackendOutbox = RiderBackendOutbox(
        backend = commandBackend,
        ledger = ledger,
        merge = { update, delivery -> merge(update, delivery) ?: MergeResult.STALE },
        onAccepted = { _acceptances.tryEmit(Unit) },
        onRejected = { intent, status, code -> ports.onCommandRejected(intent, status, code) },
    )

    private val laneJobs = ConcurrentHashMap<String, Deferred<*>>()

    /** Whether [update] may be published now, given the session's pending receipts. */
    private suspend fun eligible(update: StateObject): Boolean =
        receiptEligible(update) { session -> store.pendingReceipts(session) }

    /** Publish one committed local object, holding it while its receipts are pending. */
    internal suspend fun publishCommitted(key: StateObjectKey) {
        val update = store.local(key)
        // A key with no local object still goes to onLocalCommit. Only an existing object whose
        // receipts are still pending is held back.
        if (update != null && !eligible(update)) {
            // Only the last 8 characters of the id are reported; a shorter id is reported whole.
            report("control_close_receipt_held", mapOf("id" to key.objectId.takeLast(8)))
            return
        }
        replicator.onLocalCommit(key)
    }

    /** Announces a hint that was dropped without a fetch. */
    internal fun missed(hint: StateObjectHint) {
        _hintsMissed.tryEmit("${hint.key.writerDeviceId}/${hint.key.kind}/${hint.key.objectId}@${hint.version}")
    }

    /** The most recent delivery plane recorded for [key], if any. */
    fun resultRoute(key: StateObjectKey): StateRoute? = _resultRoutes.value[key]

    // ─── per-owner lane serialization ────────────────────────────────────────

    /**
     * Runs [work] on the lane of [slot] after the previously submitted work,
     * waiting for the predecessor indefinitely and reporting every
     * [STALL_REPORT_MS] of waiting. A cancelled caller cancels its own work.
     */
    internal suspend fun <T> lane(slot: String, work: suspend () -> T): T {
        // A closed graph reports CLOSED even when transports are also missing.
        if (closed.get()) error(CLOSED)
        if (!available) error(TRANSPORTS_UNAVAILABLE)
        // Lazy start lets the entry be registered and its completion handler attached before the
        // work can run, so a fast finish cannot remove the entry before it exists.
        val started = scope.async(start = CoroutineStart.LAZY) { work() }
        // The lane holds a plain marker of the entry's end: joining the lazy entry itself would
        // start its work before its own predecessor ends.
        val done = CompletableDeferred<Unit>()
        // Registration and lookup of the predecessor are one atomic step, so every caller on a
        // slot waits for the work registered just before it.
        val previous = laneJobs.put(slot, done)
        // Remove the completed lane only if it is still the registered one.
        started.invokeOnCompletion {
            laneJobs.remove(slot, done)
            done.complete(Unit)
        }
        if (previous != null) {
            // The wait is only observed, never cut short.
            var waitedMs = 0L
            try {
                // join returns Unit, so null only ever means the 30 s window ran out. After 90 s of
                // waiting there have been three reports, with waitedMs 30000, 60000 and 90000.
                while (withTimeoutOrNull(STALL_REPORT_MS) { previous.join() } == null) {
                    waitedMs += STALL_REPORT_MS
                    report("control_lane_stalled", mapOf("slot" to slot, "waitedMs" to waitedMs))
                    // runCatching keeps a logging failure from breaking the wait loop.
                    runCatching { Log.w("PoseSync", "lane slot=$slot stalled ${waitedMs / 1_000} s behind an operation that ignores cancellation") }
                }
            } catch (error: CancellationException) {
                // A caller cancelled while waiting keeps its place: its entry ends only once the
                // predecessor has ended.
                previous.invokeOnCompletion { started.cancel() }
                throw error
            }
        }
        started.start()
        return try {
            started.await()
        } catch (error: CancellationException) {
            // Propagate the caller's own cancellation; otherwise the graph was closed.
            started.cancel()
            currentCoroutineContext().ensureActive()
            error(CLOSED)
        }
    }

    // ─── the single sync authority ───────────────────────────────────────────

    /**
     * One sync authority over this graph's rows and objects, running its
     * submit, push and walk effects on their lanes.
     */
    internal fun sync(
        foreground: () -> ControlSync.Foreground?,
        nowMs: () -> Long,
        log: (String) -> Unit = {},
        extraPull: suspend () -> Unit = {},
    ): ControlSync = ControlSync(
        rows = ControlSync.Rows(
            ledger,
            ::commandResult,
            { intent -> lane("submit") { outbox.submit(intent) } },
        ),
        objects = ControlSync.Objects(
            pending = store::pendingLocal,
            publishing = { pump.busyKeys() },
            receipts = { store.pendingReceipts() },
            push = push@{ update ->
                if (!eligible(update)) return@push null
                // Ineligible objects return null without taking the push lane.
                lane("push") { replicator.push(update) }
            },
            walk = { lane("walk") { extraPull(); replicator.walkSnapshot() } },
        ),
        foreground = foreground,
        nowMs = nowMs,
        log = log,
    )

    /** The command-result object for [intent]: local when this device is the
     *  target camera, received otherwise. */
    internal suspend fun commandResult(intent: RiderDeliveryIntent): StateObject? {
        val key = V2StateIds.commandResultKey(intent.targetCameraId, intent.commandKey)
        // The target camera writes the result itself; any other device only holds a received copy.
        return if (intent.targetCameraId == deviceId) store.local(key) else store.received(key)
    }

    val isClosed: Boolean get() = closed.get()

    /** Lifecycle-visible publication state; it exposes no keys. */
    fun status(): Map<String, Any> = mapOf(
        "transports" to if (available) "available" else "unavailable",
        "closed" to closed.get(),
        "unpublishedCommits" to unpublished.get(),
        "pumpBusyKeys" to pump.busyKeys().size,
        "pumpOverflow" to pump.overflowed(),
        "reconciling" to reconciling.get(),
        "hintFetches" to synchronized(hintLock) { hintKeys.size },
    )

    /** Cancels every owned call and releases the per-process instance. */
    fun close() {
        // compareAndSet makes close idempotent; only the first call cancels and unregisters.
        if (!closed.compareAndSet(false, true)) return
        // Cancels lanes, pump work, hint fetches and merges, since all of them run as children of
        // this scope.
        scope.cancel()
        // Clears the slot only if it still holds this graph, so a graph created after this one
        // stays registered.
        synchronized(lock) { if (instance === this) instance = null }
    }

    internal fun report(name: String, fields: Map<String, Any?>) {
        // A throwing diagnostics callback is swallowed, so reporting never changes control flow.
        runCatching { diagnostics(name, fields) }
    }

    /** The fast publisher every committed object crosses; deliveries stop
     *  reaching [ensureReceiving]'s callback once the graph is closed. */
    private inner class FencedFast(private val inner: FastStatePublisher) : FastStatePublisher {
        override suspend fun publishLocal(update: StateObject) = inner.publishLocal(update)
        override suspend fun publishRtm(update: StateObject) = inner.publishRtm(update)
        /**
         * The check runs at each delivery, so a callback registered before close stops receiving
         * once the graph closes.
         */
        override suspend fun ensureReceiving(onUpdate: suspend (StateObject, StateDelivery) -> Unit) =
            inner.ensureReceiving { update, delivery -> if (!closed.get()) onUpdate(update, delivery) }
    }

    /**
     * [effectTimeoutMs], [publicationTimeoutMs], [maxPumpKeys] and
     * [maxHintFetches] bound replication work. [onCommandRejected] is
     * applied when the outbox reports a rejection.
     */
    class Ports(
        val transports: ControlTransports? = null,
        val dispatcher: CoroutineDispatcher = Dispatchers.Default,
        val effectTimeoutMs: Long = 10_000L,
        val publicationTimeoutMs: Long = DEFAULT_PUBLICATION_TIMEOUT_MS,
        val maxPumpKeys: Int = 256,
        val maxHintFetches: Int = 8,
        val diagnostics: (name: String, fields: Map<String, Any?>) -> Unit = { _, _ -> },
        /** Authorization overlay; the identity keeps the Room authorizer. */
        val observeAuthorizer: (StateObjectAuthorizer) -> StateObjectAuthorizer = { it },
        val onCommandRejected: (RiderDeliveryIntent, Int, String?) -> Unit = { _, _, _ -> },
    )

    companion object {
        const val DEFAULT_PUBLICATION_TIMEOUT_MS: Long = 45_000L
        const val STALL_REPORT_MS: Long = 30_000L
        const val ALREADY_RECONCILING = "already_reconciling"
        const val CLOSED = "control_graph_closed"
        const val TRANSPORTS_UNAVAILABLE = "transports_unavailable"

        /** Upper bound on remembered result routes. */
        private const val RESULT_ROUTE_MEMORY = 256

        /** The process' one graph. */
        private var instance: ControlStateGraph? = null
        private val lock = Any()

        /**
         * Runs [block] on a child of [owner] and awaits it. If the caller is
         * cancelled the child is cancelled too and the caller's cancellation
         * propagates; otherwise null is returned.
         */
        internal suspend fun <T> owned(
            owner: CoroutineScope,
            onCompletion: () -> Unit = {},
            block: suspend () -> T,
        ): T? {
            // The child belongs to the owner's SupervisorJob, not to the caller, so closing the
            // graph cancels it. A failure in block is rethrown to the caller by await.
            val completion = owner.async { block() }
            completion.invokeOnCompletion { onCompletion() }
            return try {
                completion.await()
            } catch (caller: CancellationException) {
                completion.cancel()
                // Rethrows if the caller itself was cancelled. Otherwise the owner scope ended the
                // child, and null reports it.
                currentCoroutineContext().ensureActive()
                null
            }
        }

        /**
         * Returns — or creates with [ports] — this process' instance for
         * [mount]. A second, different mount throws.
         */
        fun obtain(mount: OriginalsMount, ports: () -> Ports): ControlStateGraph = synchronized(lock) {
            val existing = instance
            // ports is evaluated only when an instance is created, under the lock. A later
            // caller's ports are ignored.
            if (existing == null) ControlStateGraph(mount, ports()).also { instance = it }
            else {
                // This compares references, so an equal but distinct mount object also throws.
                check(existing.mount === mount) { "a control state graph already exists for another mount" }
                existing
            }
        }

        /** The live instance, if one has been created. */
        fun existing(): ControlStateGraph? = synchronized(lock) { instance }
    }

    /** No-backend stand-in used while transports are unconfigured; every
     *  call throws a backend error. */
    private object Unavailable : StateBackend, IntervalCommandBackend, FastStatePublisher {
        /**
         * Status code 0 marks a backend call that was never sent.
         */
        private fun unavailable(): Nothing = throw V2BackendException(0, TRANSPORTS_UNAVAILABLE)
        override suspend fun put(update: StateObject): StateObject = unavailable()
        override suspend fun snapshot(cursor: String?, limit: Int): StateSnapshotPage = unavailable()
        override suspend fun get(key: StateObjectKey): StateObject? = unavailable()
        override suspend fun submit(proof: IntervalIssuerProof): BackendCommandView = unavailable()
        override suspend fun pending(after: Long, limit: Int): PendingPage = unavailable()
        override suspend fun get(key: IntervalCommandKey): BackendCommandView = unavailable()
        override suspend fun publishLocal(update: StateObject): Unit = unavailable()
        override suspend fun publishRtm(update: StateObject): Unit = unavailable()
        override suspend fun ensureReceiving(onUpdate: suspend (StateObject, StateDelivery) -> Unit): Unit = unavailable()
    }
}

package video.pose.app.control

import android.util.Log

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job

import video.pose.app.camera.CameraComposition
import video.pose.app.interval.RoomTrustedTimeMappingStore
import video.pose.core.interval.BeginInterval
import video.pose.core.interval.CameraIntervalIngress
import video.pose.core.interval.CameraPendingReconciler
import video.pose.core.interval.CameraTimeSource
import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.IntervalCommandIngress
import video.pose.core.interval.IntervalCommandWire
import video.pose.core.interval.IntervalIssuerProof
import video.pose.core.interval.IntervalTimeMapper
import video.pose.core.interval.LocalPeerSessions
import video.pose.core.interval.RiderIntervalDispatcher
import video.pose.core.interval.RiderTimeEchoResponder
import video.pose.core.interval.RiderTimeSource
import video.pose.core.interval.RtmV2Sender
import video.pose.core.interval.RunPlan
import video.pose.core.interval.TimeEcho
import video.pose.core.interval.TimeEchoResponder
import video.pose.core.interval.TimeEchoSink
import video.pose.core.interval.TimeMappingAdmission
import video.pose.core.interval.TimeMappingExchange
import video.pose.core.interval.TimeProbe
import video.pose.core.interval.TrustedTimeMappingStore
import video.pose.core.interval.TrustedTimeMappingWriter
import video.pose.core.interval.V2StateIds
import video.pose.core.interval.key
import video.pose.core.replication.MergeResult
import video.pose.core.replication.StateDelivery
import video.pose.core.replication.StateObject
import video.pose.core.util.fromBase64
import video.pose.core.v2link.ControlSessionV2Routes
import video.pose.core.v2link.V2StateSink

/**
 * The long-lived control object graph of the camera, bound to ONE mounted
 * [ControlStateGraph] and ONE [video.pose.app.camera.CameraComposition]. It is
 * the single owner of the command ingress, time-mapping exchange, time-echo
 * forwarding, pending reconciliation, and rider dispatch.
 */
class CameraControlGraph private constructor(
    val state: ControlStateGraph,
    val composition: CameraComposition,
    ports: Ports,
) {
    /** Ports the attach call gives a graph; objects the control module does not
     *  own stay behind ports, never constructed here.
     *  [observeIngress] observes EVERY command ingress the graph hands out;
     *  [observeTimeAdmission] likewise observes the time admission. */
    class Ports(
        val local: LocalPeerSessions = object : LocalPeerSessions {
            override suspend fun routesTo(peerDeviceId: String) = emptyList<video.pose.core.interval.LocalControlRoute>()
        },
        val cameraTime: CameraTimeSource,
        /** Whether commands may be received; evaluated fresh on every check. */
        val mayReceiveCommands: () -> Boolean,
        val observeIngress: (IntervalCommandIngress) -> IntervalCommandIngress = { it },
        val time: TimePorts? = null,
        val observeTimeAdmission: (video.pose.core.interval.TimeMappingAdmission) ->
        video.pose.core.interval.TimeMappingAdmission = { it },
        /** Durable control-intent barrier probe — `true` holds a begin back;
         *  a throwing probe holds as well. */
        val beginBarrier: () -> Boolean = { false },
        /** Invoked after the exchange commits a time mapping; without it the
         *  coordinator's own handler runs. */
        val onMappingCommitted: (suspend () -> Unit)? = null,
        /** Urgency-only cycle prompt. */
        val kick: (KickCause) -> Unit = {},
        /** The run-window certification for a [RunPlan]. */
        val runWindowPassed: (RunPlan) -> Boolean = { false },
    )

    /** The room trust mapper + exchange config for time-sync. */
    class TimePorts internal constructor(
        internal val mappings: RoomTrustedTimeMappingStore,
        val riderTime: RiderTimeSource,
        val rtm: RtmV2Sender,
        val config: TimeMappingExchange.Config = TimeMappingExchange.Config(),
    ) {
        // A store that is not loaded cannot become a time port, so every consumer downstream can
        // assume the trusted mappings are readable.
        init {
            check(mappings.isLoaded) { "trusted_time_not_loaded" }
        }
    }

    /** Cancelled as one subtree when the graph closes (lifetime only). */
    private val job: Job = SupervisorJob(state.scope.coroutineContext.job)
    /**
     * This graph-local flag is separate from state.isClosed. Every guard below checks both, so
     * work stops when either this graph or its state graph closes.
     */
    internal val closed = AtomicBoolean(false)
    /**
     * The state scope's context is kept, but its job is swapped for a SupervisorJob child.
     * Cancelling this scope stops only graph work, never the state scope, and one failing child
     * does not cancel its siblings.
     */
    internal val attachmentScope: CoroutineScope = CoroutineScope(state.scope.coroutineContext + job)
    internal val scope: CoroutineScope get() = attachmentScope
    private val mayReceiveCommands = ports.mayReceiveCommands
    private val beginBarrier = ports.beginBarrier
    internal val kick = ports.kick

    /**
     * Without time ports there is no exchange. The time-echo sink, time-echo responder, refresh
     * mapper and RTM sender are then null as well.
     */
    internal val exchange: TimeMappingExchange? = ports.time?.let { tp ->
        check(tp.mappings.isLoaded) { "trusted_time_not_loaded" }
        val stageE = composition.stageE
        val admission = ports.observeTimeAdmission(CameraTimeAdmission(this, stageE, tp))
        // The transport registry key wins. The stage-E issuer key is used only when the peer has
        // no transport entry or that entry has no SPKI.
        TimeMappingExchange(
            cameraId = composition.deviceId,
            time = ports.cameraTime,
            local = ports.local,
            rtm = tp.rtm,
            riderIssuerKey = { did ->
                // The transport registry first, then the stage-E time authority.
                state.mount.db.trustedPeerDao().transportPeer(did)
                    ?.peerPublicSpkiBase64
                    ?.let { fromBase64(it) }
                    ?: stageE?.timeAuthority(did)?.issuerPublicKeyBase64?.let(::fromBase64)
            },
            writer = tp.mappings as TrustedTimeMappingWriter,
            onMappingCommitted = ports.onMappingCommitted
                ?: { composition.coordinator.retryPendingTime() },
            scope = scope,
            config = tp.config,
            admission = admission,
            log = { line -> runCatching { Log.i("PoseSync", line) } },
        )
    }

    private val refreshMapper: IntervalTimeMapper? =
        ports.time?.let { IntervalTimeMapper(composition.deviceId, it.mappings as TrustedTimeMappingStore) }
    private val mappings: RoomTrustedTimeMappingStore? = ports.time?.mappings
    private val cameraTime = ports.cameraTime

    /** Closed-guarded forward of time echoes into the exchange. */
    val timeEchoSink: TimeEchoSink? = exchange?.let { ex ->
        object : TimeEchoSink {
            override suspend fun onEcho(echo: TimeEcho, route: DeliveryRoute, peer: String) {
                if (closed.get() || state.isClosed) return
                ControlStateGraph.owned(scope) { ex.onEcho(echo, route, peer) }
            }
        }
    }

    val timeEchoResponder: TimeEchoResponder? = ports.time?.let { tp ->
        val responder = RiderTimeEchoResponder(
            riderId = composition.deviceId,
            time = tp.riderTime,
            isPairedCamera = { did ->
                state.mount.db.trustedPeerDao().transportPeer(did) != null
            },
            issuerKey = state.mount.record.keyPair,
            signLocal = true,
        )
        object : TimeEchoResponder {
            override suspend fun answer(
                probe: TimeProbe,
                route: DeliveryRoute,
                peer: String,
            ): TimeEcho? {
                // A closed graph sends no echo rather than failing the caller.
                if (closed.get() || state.isClosed) return null
                return ControlStateGraph.owned(scope) { responder.answer(probe, route, peer) }
            }
        }
    }

    /** The interval content ingress; every issuer it sees gets a mapping request. */
    internal val domainIngress = CameraIntervalIngress(
        cameraId = composition.deviceId,
        coordinator = composition.coordinator,
        store = state.store,
        onPendingTime = { exchange?.request(it.issuerDeviceId) },
        acceptStageE = composition.stageE != null,
    )

    /** The same begin the coordinator accepted triggers the mapping refresh. */
    private val beginAccepted: (BeginInterval) -> Unit = { begin ->
        if (!closed.get() && !state.isClosed) refreshMapper?.let { exchange?.refreshFor(begin, it) }
    }

    /**
     * The hook is installed during construction, and close() removes it only while it is still
     * this graph's lambda.
     */
    init {
        composition.coordinator.onBeginAccepted = beginAccepted
    }

    /**
     * Generic origin partition before EVERY later interval consumer: only an
     * origin-matching envelope reaches the interval ingress.
     */
    private fun guardedIngress(backendOrigin: Boolean): IntervalCommandIngress =
        GuardedIngress(this, backendOrigin)

    internal fun originMatches(
        proof: IntervalIssuerProof,
        route: DeliveryRoute,
        peer: String,
        backendOrigin: Boolean,
    ): Boolean = if (backendOrigin) {
        // The backend port accepts only internet deliveries whose peer is exactly
        // "authenticated-backend". Any other route or peer fails here.
        route == DeliveryRoute.INTERNET && peer == "authenticated-backend"
    } else if (route == DeliveryRoute.INTERNET) {
        // Only the backend may carry an internet envelope on the backend port;
        // a direct internet proof must come from its issuer.
        peer != "authenticated-backend" &&
            peer == try {
                // A direct internet envelope must name its own sender as issuer. For example, peer
                // "B" carrying a command issued by "A" is refused, and so is any peer claiming the
                // backend name.
                IntervalCommandWire.decode(proof.canonicalCommand).issuerDeviceId
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so it is not mistaken for an unreadable command.
                throw cancelled
            } catch (e: Exception) {
                return true // structurally unreadable → one verdict site
            }
    } else true

    /** Runs an ingress as graph-owned work; a closed graph answers with no
     *  operation. */
    private fun ownedIngress(inner: IntervalCommandIngress): IntervalCommandIngress =
        OwnedIngress(this, inner)

    /**
     * The wrapping order is: closed check first, then the observer's ingress, then the origin
     * guard, then domain ingress. The observer therefore sees even envelopes the guard will
     * refuse.
     */
    val ingress: IntervalCommandIngress = ownedIngress(ports.observeIngress(guardedIngress(backendOrigin = false)))

    /**
     * Pending reconciliation replays commands from the backend, so it gets the backend-origin
     * guard. Peer envelopes can never enter through it.
     */
    internal val pending = CameraPendingReconciler(
        cameraId = composition.deviceId,
        backend = state.commandBackend,
        ingress = ownedIngress(ports.observeIngress(guardedIngress(backendOrigin = true))),
        committed = state.sink,
    )

    val dispatcher = RiderIntervalDispatcher(
        riderDeviceId = composition.deviceId,
        service = composition.riders,
        scope = scope,
        local = ports.local,
        inProcess = ingress,
        outbox = state.outbox,
        ledger = state.ledger,
        merge = { update, delivery -> state.merge(update, delivery) ?: MergeResult.STALE },
        sessions = composition.sessions,
        onCommitted = { kick(KickCause.RowCommitted) },
        offerable = { ports.runWindowPassed(it.plan) },
    )

    private val rtmSender: RtmV2Sender? = ports.time?.rtm
    private val runWindowPassed = ports.runWindowPassed

    /**
     * The foreground lane work tick. [ControlSync] stays transport-only:
     * every lane body runs as a graph-owned child, so none outlives the graph.
     */
    internal fun lanes(rtmConnected: () -> Boolean): ControlSync.Foreground =
        ControlSync.Foreground(
            deviceId = composition.deviceId,
            local = { spent -> owned { SpendQuantumLane(this, spent).run() } },
            rtm = rtmSender,
            rtmConnected = rtmConnected,
            offerable = { runWindowPassed(it.plan) },
            mayReceiveCommands = {
                !closed.get() && !state.isClosed && mayReceiveCommands()
            },
            pending = { from -> owned { ReconcileOnceLane(this, from).run() } },
            repairTime = { owned { ExchangeSnapshotLane(this).run() } },
        )

    /**
     * The on-link refresh after the sync layer observes a peer: refreshes the
     * exchange with the stored mapping bound for that peer at the camera's now.
     */
    fun refreshTime(peer: String) {
        val mapper = mappings ?: return
        // The device's own ID is skipped, because no time mapping is exchanged with oneself.
        if (closed.get() || state.isClosed || peer == composition.deviceId) return
        val now = cameraTime.now()
        // The stored bound is looked up for the camera's current boot and elapsed time, so a
        // mapping from an earlier boot does not match.
        exchange?.refreshOnLink(peer, mapper.bound(peer, now.bootId, now.elapsedMs))
    }

    /** Requests a time mapping for the coordinator's current snapshot. */
    suspend fun requestTime() {
        if (exchange == null || closed.get() || state.isClosed) return
        owned {
            exchange.requestFor(composition.coordinator.snapshot())
        }
    }

    /** Funnels a unit of foreground work under the graph's own supervisor
     *  (cancelled with the graph, closed-guarded). */
    private suspend fun <T : Any> owned(work: suspend () -> T): T {
        // The closed state is checked before the work starts. A null from ControlStateGraph.owned
        // is also read as "closed", which is unambiguous because T is non-null.
        check(!closed.get() && !state.isClosed) { "control_graph_closed" }
        return ControlStateGraph.owned(scope) { work() }
            ?: throw IllegalStateException("control_graph_closed")
    }

    /** The local session-route capabilities: command ingestion, time echo,
     *  state sink, and the existing replication-hint sink. */
    fun localRoutes(): ControlSessionV2Routes = ControlSessionV2Routes(
        ingress = ingress,
        echoResponder = timeEchoResponder,
        stateSink = object : V2StateSink {
            override suspend fun onState(update: StateObject, delivery: StateDelivery) = state.receive(update, delivery)
        },
        hintSink = state.hintSink,
        scope = scope,
        acceptStageE = composition.stageE != null,
    )

    val isClosed: Boolean get() = closed.get()

    /**
     * The begin ledger barrier: whether a BeginInterval must be held until
     * the ledger holds its command result (keyed by the command key). An
     * undecodable proof or a non-begin is not held, nor a begin whose result
     * is already stored; otherwise the durable barrier decides, and a
     * throwing barrier holds.
     */
    internal suspend fun heldByBarrier(proof: IntervalIssuerProof): Boolean {
        val command = try {
            IntervalCommandWire.decode(proof.canonicalCommand)
        } catch (_: Exception) {
            return false
        }
        if (command !is BeginInterval) return false
        val resultKey = state.store.local(
            V2StateIds.commandResultKey(composition.deviceId, command.key),
        )
        if (resultKey != null) return false
        // A throwing barrier counts as true, so the begin is held.
        return runCatching { beginBarrier() }.getOrDefault(true)
    }

    /** The health truth the notification observes. A throwing gate reports
     *  closed. */
    fun status(): Map<String, Any> =
        mapOf(
            "closed" to closed.get(),
            "mayReceiveCommands" to (runCatching { mayReceiveCommands() }.getOrDefault(false)),
        )

    /**
     * Binds lifetime only; closing cancels in-flight graph work. Local-only
     * and idempotent.
     */
    fun close() {
        // Only the first caller passes, which keeps close() idempotent and its teardown single.
        if (!closed.compareAndSet(false, true)) return
        // Another graph may have installed its own hook since this one, and that hook is left in
        // place.
        if (composition.coordinator.onBeginAccepted == beginAccepted) {
            composition.coordinator.onBeginAccepted = null
        }
        // This cancels the SupervisorJob child and every lane, echo and ingress body under it. The
        // parent state scope keeps running.
        scope.cancel()
        synchronized(lock) {
            // The identity check keeps a replaced graph's late close from clearing its successor.
            if (instance === this) instance = null
        }
    }

    companion object {
        private val lock = Any()
        private var instance: CameraControlGraph? = null

        /**
         * The ONLY mint of a graph. A graph whose state graph has closed is
         * replaced; a second attach with the same pair returns the existing
         * graph, any other pair fails.
         */
        fun attach(
            state: ControlStateGraph,
            composition: CameraComposition,
            ports: () -> Ports,
        ): CameraControlGraph =
            synchronized(lock) {
                // A stale graph is closed first. Its close() takes the same lock again, which JVM
                // monitors allow, and it clears instance.
                instance?.takeIf { it.state.isClosed }?.close()
                instance?.let { existing ->
                    check(existing.state === state && existing.composition === composition) {
                        "a camera control graph is already attached to other objects"
                    }
                    // A repeat attach returns early, so ports() is never invoked for it.
                    return existing
                }
                check(!state.isClosed) { "the control state graph is closed" }
                check(composition.mount === state.mount) {
                    "the composition belongs to another mount"
                }
                check(composition.committed === state.sink) {
                    "the composition's journals do not report to this state graph"
                }
                // Ports are built only when a new graph is minted, and inside the lock.
                val built = ports()
                // The loaded state is checked again here, before construction, so an unloaded
                // store fails without a graph being minted.
                built.time?.let { check(it.mappings.isLoaded) { "trusted_time_not_loaded" } }
                // instance is set only after the constructor returns. A throwing constructor
                // leaves no graph attached.
                CameraControlGraph(state, composition, built).also { instance = it }
            }

        /** The current graph, if attached. */
        fun existing(): CameraControlGraph? =
            synchronized(lock) { instance }
    }
}

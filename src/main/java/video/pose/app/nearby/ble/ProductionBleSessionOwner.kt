/*
 * Coordinates a single Bluetooth LE radio claim, shared across owners through one Ownership, and
 * the control sessions that run over it. startOpportunity claims the radio for a new generation
 * when admission is established and no owner holds it, then starts the native layer with hints
 * built from the trusted peers. The radio stays up until loseAdmission or close moves the
 * generation on. Incoming links from the native layer and outgoing links from connect each reserve
 * an Entry in the shared connection set; launch then binds an authority, runs a ControlSession and
 * attaches it to the registry, and dispatch runs handler calls under shared semaphores.
 * fenceAuthority and loseAdmission fence and cancel entries, and an entry stays counted until its
 * cleanup is known to be released.
 */
package video.pose.app.nearby.ble

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.interval.TrustedPeerDao
import video.pose.app.media.originals.OriginalsMount
import video.pose.app.v2link.AuthorityBoundControlLink
import video.pose.app.v2link.FrozenBleAuthority
import video.pose.app.v2link.KeystoreLtkUnwrapper
import video.pose.app.v2link.LtkUnwrapper
import video.pose.core.control.ControlSession
import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.EndInterval
import video.pose.core.interval.StopCamera
import video.pose.core.interval.V2LocalWire
import video.pose.core.log.EventLog
import video.pose.core.nearby.LocalRoute
import video.pose.core.protocol.DeviceRole
import video.pose.core.protocol.Envelope
import video.pose.core.protocol.MessageCodec
import video.pose.core.protocol.MessageType
import video.pose.core.transfer.ControlLink
import video.pose.core.util.Clock
import video.pose.core.util.Ids
import video.pose.core.util.fromBase64
import video.pose.core.v2link.LocalPeerSessionRegistry
import java.util.concurrent.CancellationException

/** Owns the BLE radio claim and its bounded control links. */
class ProductionBleSessionOwner(private val selfDeviceId: String, private val peers: TrustedPeerDao,
    private val processScope: CoroutineScope, private val registry: LocalPeerSessionRegistry,
    private val clock: Clock, private val log: EventLog,
    private val admission: () -> Admission,
    private val strictHandler: () -> ControlSession.Handler?,
    private val nativeFactory: ((ControlLink) -> Boolean) -> Native,
    private val unwrapper: LtkUnwrapper = KeystoreLtkUnwrapper,
    ownership: Ownership = Ownership.process,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val connectionDeadlineMs: Long = 35_000L,
    private val handlerDeadlineMs: Long = 5_000L,
    private val supportedMessages: Set<MessageType> = AuthorityBoundControlLink.CONTROL_MESSAGES,
    private val handlerDispatcher: CoroutineDispatcher = dispatcher,
    internal val onLink: (LinkEvent) -> Unit = {},
    private val onRadioStopped: (RadioStopped) -> Unit = {}) {
    // Both deadlines must be positive and within their caps; otherwise construction throws
    // IllegalArgumentException.
    init { require(connectionDeadlineMs in 1..60_000L && handlerDeadlineMs in 1..30_000L) }

    // Takes the device id and the trusted-peer DAO from the mount, and keeps the primary
    // constructor's defaults for the unwrapper, Ownership.process, the dispatchers and the
    // deadlines.
    constructor(
        mount: OriginalsMount,
        processScope: CoroutineScope,
        registry: LocalPeerSessionRegistry,
        clock: Clock,
        log: EventLog,
        admission: () -> Admission,
        strictHandler: () -> ControlSession.Handler?,
        nativeFactory: ((ControlLink) -> Boolean) -> Native,
        supportedMessages: Set<MessageType> = AuthorityBoundControlLink.CONTROL_MESSAGES,
        onLink: (LinkEvent) -> Unit = {},
        onRadioStopped: (RadioStopped) -> Unit = {},
    ) : this(
        selfDeviceId = mount.deviceId,
        peers = mount.db.trustedPeerDao(),
        processScope = processScope,
        registry = registry,
        clock = clock,
        log = log,
        admission = admission,
        strictHandler = strictHandler,
        nativeFactory = nativeFactory,
        supportedMessages = supportedMessages,
        onLink = onLink,
        onRadioStopped = onRadioStopped,
    )

    data class Admission(val foreground: Boolean, val recordingContinuation: Boolean,
        val permissions: Boolean, val bluetooth: Boolean,
        val armedStandby: Boolean = false) {
        // Needs at least one reason to run plus both permissions and bluetooth; for example
        // foreground=true with bluetooth=false is not established, so live fails and the claim is
        // lost.
        val established: Boolean
            get() = (foreground || recordingContinuation || armedStandby) && permissions && bluetooth
    }
    // nativeFactory creates one Native per claim and gives it the callback that routes incoming
    // links into acceptIncoming for that claim's generation.
    interface Native {
        /**
         * abandoned is the entry's abandoned deferred, which fenceNative completes when the entry
         * is fenced while dialing.
         */
        suspend fun connect(peer: String, abandoned: Job): ConnectionResult
        suspend fun stop(): ApplicationCleanupResult
        /** Called when the owner loses admission. */
        fun fenceCleanup() {}
        /**
         * startOpportunity calls this first, and updateDiscovery calls it again with fresh hints;
         * in both places false is treated as a failure.
         */
        fun start(peerHints: Map<String, String>): Boolean
        fun pauseDiscovery()
        fun fenceLink(link: ControlLink) {}
        /** Closes the link; the cleanup stays unconfirmed by default. */
        suspend fun closeLink(link: ControlLink): ApplicationCleanupResult {
            link.close()
            return ApplicationCleanupResult.unconfirmed()
        }
        /**
         * releaseSettledLocked and authorityCleanup poll this; with the default, the sweep in
         * releaseSettledLocked never drops an entry.
         */
        fun linkCleanup(link: ControlLink): ApplicationCleanupResult =
            ApplicationCleanupResult.unconfirmed()
        /** Restarts an owned link with a first payload; unsupported by default. */
        suspend fun restartLink(link: ControlLink, first: ByteArray): Boolean = false
    }
    // A null link means the dial produced nothing; launch then stores absent as the entry's
    // cleanup and ends.
    class ConnectionResult(
        val link: ControlLink?,
        val absent: ApplicationCleanupResult = ApplicationCleanupResult.unconfirmed(),
    )
    // wasRunning is true only if ready had completed with true before the claim's job ended.
    class RadioStopped(val cleanup: ApplicationCleanupResult, val wasRunning: Boolean)
    class LinkEvent(val peerDeviceId: String, val connected: Boolean,
        val cleanup: ApplicationCleanupResult?)
    // Holds the state shared by every owner given this instance: the lock, the counted entries of
    // all owners, the one radio claim, and two handler semaphores (stop with one permit, ordinary
    // with ordinaryHandlers permits).
    class Ownership(internal val maxConnections: Int = MAX_CONNECTIONS, ordinaryHandlers: Int = 2) {
        internal val lock = Any()
        internal val connections = mutableSetOf<Any>()
        /**
         * At most one claim across owners; it is cleared only once that claim's cleanup is
         * released.
         */
        internal var nativeClaim: Any? = null
        internal val ordinary = Semaphore(ordinaryHandlers)
        internal val stop = Semaphore(1)
        init { require(maxConnections in 1..8 && ordinaryHandlers in 1..8) }
        companion object {
            const val MAX_CONNECTIONS = 7
            val process = Ownership()
        }
    }
    private val ownership = ownership
    /** Shared with every owner that uses the same [Ownership]. */
    private val lock: Any = ownership.lock
    /** One radio claim per generation. */
    internal class NativeClaim(val generation: Long) {
        /**
         * Completes true once start succeeds, or false on failure, lost admission or the end of
         * the job; if it is cancelled, admission for its generation is lost.
         */
        val ready = CompletableDeferred<Boolean>()
        /**
         * The running job waits on this; loseAdmission completes it so the job reaches its finally
         * and stops the native radio.
         */
        val shutdown = CompletableDeferred<Unit>()
        var native: Native? = null
        /**
         * Tells an unconfirmed cleanup (the factory ran but left no Native) apart from
         * neverAcquired (the factory was never called).
         */
        var factoryAttempted = false
        var job: Job? = null; var deadline: Job? = null; var cleanup: ApplicationCleanupResult =
            ApplicationCleanupResult.unconfirmed()
        var refresh: Job? = null; var refreshDeadline: Job? = null
    }

    @Volatile
    var cleanupFailure: String? = null
        internal set

    enum class Radio { OFF, STARTING, RUNNING }
    // A claim from an older generation reads as OFF even while its job is still stopping; RUNNING
    // needs ready to have completed with true.
    val radio: Radio
        get() = synchronized(lock) {
            val claim = nativeClaim
            if (closed || claim == null || claim.generation != generation) Radio.OFF
            else if (!claim.ready.isCompleted) Radio.STARTING
            else if (claim.ready.getCompleted()) Radio.RUNNING
            else Radio.OFF
        }
    // Sweeps first, so the count also covers other owners sharing the Ownership and entries whose
    // cleanup is still unconfirmed.
    internal val ownedConnections: Int
        get() = synchronized(lock) { releaseSettledLocked(); ownership.connections.size }
    // True while an entry retired by fenceAuthority is still counted and its cleanup is not
    // released.
    internal val pairingCleanupUnconfirmed: Boolean
        get() = synchronized(lock) { releaseSettledLocked(); revokedEntries.values.any { owners ->
            owners.any { entry -> entry in ownership.connections && !entry.cleanup.isReleased }
        } }

    /** Claims the radio when admitted and unowned; the result completes true once the native radio started. */
    fun startOpportunity(): Deferred<Boolean> {
        synchronized(lock) {
            if (closed) return CompletableDeferred(false)
            // A claim of this owner's live generation returns its own ready; a claim kept from a
            // lost generation, whose cleanup is unreleased, gives HELD.
            nativeClaim?.let { return if (live(it.generation)) it.ready else HELD }
            if (!admission().established) return CompletableDeferred(false)
            // Another owner sharing the Ownership holds the radio.
            if (ownership.nativeClaim != null) return HELD
            // A new generation makes callbacks, deadlines and links tied to any older claim fail
            // live.
            generation += 1
            val claim = NativeClaim(generation)
            ownership.nativeClaim = claim
            nativeClaim = claim
            claim.ready.invokeOnCompletion { error ->
                if (error is CancellationException) loseAdmission(claim.generation)
            }
            // ATOMIC lets the body start even if the scope cancels at once, so the finally always
            // records a cleanup for this claim.
            claim.job = processScope.launch(dispatcher, CoroutineStart.ATOMIC) {
                try {
                    // A failed ensureActive or check throws into the catch, which completes ready
                    // with false before the finally runs.
                    coroutineContext.ensureActive(); check(live(claim.generation))
                    claim.factoryAttempted = true
                    // The callback carries this generation, so reserve refuses links that arrive
                    // after the claim has been lost.
                    val created = nativeFactory { acceptIncoming(it, claim.generation) }
                    // Set under the lock so loseAdmission and the finally read the same Native.
                    synchronized(lock) { claim.native = created }
                    coroutineContext.ensureActive(); check(live(claim.generation))
                    // Maps short id to full id; if two peers share a short id, associate keeps the
                    // later one.
                    val hints = peers.transportPeers().associate {
                        Ids.shortId(it.peerDeviceId) to it.peerDeviceId
                    }
                    check(live(claim.generation))
                    check(created.start(hints))
                    claim.ready.complete(true)
                    claim.deadline?.cancel()
                    // Keeps the radio running until loseAdmission completes shutdown or the job is
                    // cancelled.
                    claim.shutdown.await()
                } catch (failure: Exception) {
                    claim.ready.complete(false)
                } finally {
                    // Stops the native radio and records its cleanup even when cancelled.
                    withContext(NonCancellable) {
                        val created = synchronized(lock) { claim.native }
                        // Stops a created Native; otherwise the result depends on whether the
                        // factory ever ran.
                        claim.cleanup = when {
                            created != null -> created.stop()
                            claim.factoryAttempted -> ApplicationCleanupResult.unconfirmed()
                            else -> ApplicationCleanupResult.neverAcquired()
                        }
                    }
                }
            }
            claim.job!!.invokeOnCompletion { error ->
                claim.ready.complete(false); claim.deadline?.cancel()
                synchronized(lock) {
                    // An unreleased cleanup leaves the claim in both slots, so this owner and
                    // every owner sharing the Ownership keep seeing HELD.
                    if (claim.cleanup.isReleased) {
                        if (ownership.nativeClaim === claim) ownership.nativeClaim = null
                        if (nativeClaim === claim) nativeClaim = null
                    }
                }
                // Errors from onRadioStopped, or from reading ready, are swallowed so this handler
                // always finishes.
                runCatching { onRadioStopped(RadioStopped(claim.cleanup,
                    runCatching { claim.ready.getCompleted() }.getOrDefault(false))) }
            }
            // Gives up the claim if the radio is not ready in time.
            val deadline = processScope.launch(dispatcher) { delay(connectionDeadlineMs)
                if (!claim.ready.isCompleted) loseAdmission(claim.generation) }
            // The job may finish before this point and cancel claim.deadline while it is still
            // null, so the deadline is checked again here.
            if (claim.ready.isCompleted) deadline.cancel()
            claim.deadline = deadline
            return claim.ready
        }
    }

    fun refreshAdmission() {
        val admitted = admission()
        val current = synchronized(lock) { nativeClaim } ?: return
        // Without admission the claim is lost; a running radio gets its discovery hints rebuilt; a
        // radio still starting is left alone.
        if (!admitted.established) loseAdmission(current.generation)
        else if (current.ready.isCompleted && current.ready.getCompleted()) updateDiscovery(current)
    }

    private fun updateDiscovery(claim: NativeClaim) {
        synchronized(lock) {
            // Does nothing for a lost generation or while an earlier refresh is still running.
            if (!live(claim.generation) || claim.refresh?.isCompleted == false) return
            // LAZY so that claim.refresh and the deadline are in place before the body can run;
            // refresh.start() below begins it.
            val refresh = processScope.launch(dispatcher, CoroutineStart.LAZY) {
                try {
                    coroutineContext.ensureActive(); check(live(claim.generation))
                    // A missing Native, a start that returns false, or a stale generation all end
                    // in loseAdmission.
                    check(checkNotNull(claim.native).let { native ->
                        val hints = peers.transportPeers().associate {
                            Ids.shortId(it.peerDeviceId) to it.peerDeviceId
                        }
                        coroutineContext.ensureActive(); check(live(claim.generation))
                        native.start(hints)
                    })
                } catch (_: Exception) { loseAdmission(claim.generation) }
            }; claim.refresh = refresh
            // Loses admission if the refresh does not finish in time.
            val deadline = processScope.launch(dispatcher) { delay(connectionDeadlineMs)
                if (!refresh.isCompleted) loseAdmission(claim.generation) }
            claim.refreshDeadline = deadline
            refresh.invokeOnCompletion { deadline.cancel() }
            refresh.start()
        }
    }

    // Reads admission again on each call, so a change in admission invalidates work even before
    // refreshAdmission runs.
    private fun live(expected: Long): Boolean = synchronized(lock) { !closed &&
        generation == expected && nativeClaim?.generation == expected && admission().established }

    // Needs the lock; a linkCleanup that throws counts as not released, so that entry stays
    // counted.
    private fun releaseSettledLocked() {
        // Only settled entries whose link cleanup is confirmed released are dropped.
        val released = ownership.connections.filterIsInstance<Entry>().filter {
            val link = it.raw
            it.settled && link != null && runCatching { it.native.linkCleanup(link).isReleased }
                .getOrDefault(false)
        }.toSet()
        // Another owner's sweep may have dropped this owner's entries from the shared set.
        ownership.connections.removeAll(released); entries.retainAll { it in ownership.connections }
    }
    // Refuses a link unless the generation is live, its ready holds true, and the shared set has
    // room; for example with maxConnections 7 and seven counted entries across owners, it returns
    // null. Incoming links pass a null peer and skip the duplicate-dial test.
    private fun reserve(raw: ControlLink?, peerDeviceId: String?, expected: Long): Entry? =
        synchronized(lock) {
            releaseSettledLocked()
            // The let gives null when there is no claim and true while ready is pending or false,
            // so only a ready that completed with true lets the reservation through.
            if (!live(expected) || nativeClaim?.ready?.let { !it.isCompleted || !it.getCompleted() } != false
                || ownership.connections.size >= ownership.maxConnections
                || (peerDeviceId != null && entries.any { !it.fenced && it.initiator == peerDeviceId })) {
                return null
            }
            Entry(expected, ++ordinal, peerDeviceId, raw,
                checkNotNull(nativeClaim?.native)).also {
                entries += it; ownership.connections += it
            }
        }
    private fun unavailable(): CompletableDeferred<ControlSession?> =
        CompletableDeferred<ControlSession?>().apply { complete(null) }

    // The Boolean goes back to the native layer through the factory callback: false for a non-BLE
    // route or when reserve refuses.
    private fun acceptIncoming(raw: ControlLink, expected: Long): Boolean {
        if (raw.route != LocalRoute.BLE) return false
        val entry = reserve(raw, null, expected) ?: return false
        launch(entry); return true
    }
    fun connect(peerDeviceId: String): Deferred<ControlSession?> {
        // Only the lexicographically smaller device dials.
        if (selfDeviceId >= peerDeviceId) return unavailable()
        val expected = synchronized(lock) { nativeClaim?.generation } ?: return unavailable()
        val entry = reserve(null, peerDeviceId, expected) ?: return unavailable()
        // Completes with the attached session, or null if the link fails, is fenced or misses the
        // deadline.
        launch(entry); return entry.ready
    }

    private fun launch(entry: Entry) {
        // A cancelled waiter fences the entry and cancels its job.
        entry.ready.invokeOnCompletion { error ->
            if (error is CancellationException) { fence(entry); entry.job?.cancel() } }
        // ATOMIC so cleanupEntry in the finally runs even when the entry is fenced before the body
        // starts.
        val job = processScope.launch(dispatcher, CoroutineStart.ATOMIC) {
          val connection = Ids.session()
          try {
            val raw = entry.raw ?: run {
                entry.connectAttempted = true
                // connectAttempted is set before the dial, so it is true even if connect throws.
                val result = entry.native.connect(checkNotNull(entry.initiator), entry.abandoned)
                // A failed dial stores absent as the cleanup and returns; the finally still runs
                // cleanupEntry.
                result.link ?: run {
                    entry.absent = result.absent; entry.cleanup = result.absent
                    return@launch
                }
            }
            // Stored so fenceNative, linkCleanup and authorityCleanup can reach the link.
            entry.raw = raw
            // An outgoing link knows its peer; an incoming one learns it from its first frame's
            // sender, and that frame is handed to the bound link's reader.
            val first = if (entry.initiator == null) raw.incoming.receive() else null
            // An undecodable first frame fails checkNotNull and ends the link through the catch.
            val peer = entry.initiator ?: checkNotNull(MessageCodec.decodeOrNull(first!!)).senderDeviceId
            // A null capture ends the link through the catch; the captured authority fixes the
            // peer and exchange used by every later current check.
            val authority = checkNotNull(FrozenBleAuthority.capture(peers, peer, entry.generation, unwrapper))
            entry.authority = authority
            // The SupervisorJob is a child of the process scope's job, so one failing handler call
            // leaves the others running, and retire can cancel them all together.
            val scope = CoroutineScope(handlerDispatcher + CoroutineName("ble-control")
                + SupervisorJob(processScope.coroutineContext[Job]))
            entry.scope = scope
            val bound = AuthorityBoundControlLink(raw, authority, selfDeviceId, { boundCurrent(entry) },
                supportedMessages, boundCloseRef(entry), { restartBoundLink(entry, raw, it) })
            entry.bound = bound
            // The dialing side takes the RIDER role and the side that accepted takes CAMERA.
            val session = ControlSession(bound, scope, clock, log, selfDeviceId,
                if (entry.initiator != null) DeviceRole.RIDER else DeviceRole.CAMERA, "Pose Video",
                { connection }, authority::ltk,
                capabilities = listOf("ble-control", "recording-intervals-v4", "cmaf-preview-v1",
                    "countdown-short-v1", "camera-telemetry-v1", "camera-viewfinder-v1"))
            session.handler = LaunchJobDispatchHandler(this@ProductionBleSessionOwner, entry)
            entry.session = session
            bound.bindLocalNonce(session.myNonce)
            bound.start(scope, first)
            session.start()
            if (entry.initiator != null) session.helloAsInitiator(peer) else session.helloAsResponder()
            // Checked again after the hello, so a revocation or lost admission during the
            // handshake ends the link before it is attached.
            check(current(entry))
            check(bound.authenticate(false))
            // Attaching under the lock keeps markFencedLocked from racing with the attach; a
            // fenced entry returns here and goes straight to cleanup.
            synchronized(lock) {
                if (entry.fenced) return@launch
                registry.attach(session, DeliveryRoute.BLE)
                entry.attached = true
                onLink(LinkEvent(authority.peerDeviceId, true,
                    ApplicationCleanupResult.unconfirmed()))
            }
            bound.releaseAdmission()
            entry.ready.complete(session)
            // Holds the entry open until the session closes; the finally then cleans up the link.
            session.closed.await()
          } catch (failure: Exception) {
            // Every failure, cancellation included, is logged by class name only.
            trace("ble link ended: ${failure.javaClass.simpleName}")
          } finally {
            withContext(NonCancellable) { cleanupEntry(entry) }
          }
        }
        // fence may run before job is set and so cannot cancel it; cancelling here under the lock
        // covers that case.
        synchronized(lock) { entry.job = job; if (entry.fenced) job.cancel() }
        job.invokeOnCompletion {
            // Completing with null does nothing if the session was already delivered.
            entry.ready.complete(null); entry.deadline?.cancel()
            synchronized(lock) {
                entry.settled = true
                // Native cleanup remains counted here while its result is unknown.
                if (entry.cleanup.isReleased) {
                    entries -= entry; ownership.connections -= entry
                }
            }
        }
        // A link not ready in time is fenced and its job cancelled.
        val deadline = processScope.launch(dispatcher) { delay(connectionDeadlineMs)
            if (!entry.ready.isCompleted) { fence(entry); entry.job?.cancel() } }
        if (entry.ready.isCompleted) deadline.cancel(); entry.deadline = deadline
    }
    // Checks before and after isCurrent, because it suspends and a revocation or lost generation
    // can land in between.
    internal suspend fun current(entry: Entry): Boolean {
        if (!live(entry.generation) || entry.fenced) return false
        val identity = entry.authority ?: return false
        synchronized(lock) {
            val exchange = identity.peerDeviceId to identity.exchangeId
            if (exchange in revokedExchanges) return false
        }
        if (!identity.isCurrent(peers, unwrapper)) return false
        return live(entry.generation) && !entry.fenced && synchronized(lock) {
            identity.peerDeviceId to identity.exchangeId !in revokedExchanges }
    }

    // One reserved link slot; it stays in ownership.connections until its cleanup is known to be
    // released.
    internal class Entry(val generation: Long, val ordinal: Long,
                        val initiator: String?, @Volatile var raw: ControlLink?,
                        val native: Native) {
        val abandoned = CompletableDeferred<Unit>()
        val ready = CompletableDeferred<ControlSession?>()
        var job: Job? = null
        var deadline: Job? = null
        var authority: FrozenBleAuthority? = null
        var bound: AuthorityBoundControlLink? = null
        var session: ControlSession? = null
        var scope: CoroutineScope? = null
        /**
         * Set only through markFencedLocked under the lock; a fenced entry no longer blocks a new
         * dial to the same peer in reserve.
         */
        var fenced = false
        var connectAttempted = false
        var attached = false
        var absent: ApplicationCleanupResult = ApplicationCleanupResult.unconfirmed()
        var cleanup: ApplicationCleanupResult = ApplicationCleanupResult.unconfirmed()
        /**
         * Set when the job completes; releaseSettledLocked drops only settled entries.
         */
        @Volatile var settled = false
    }

    internal fun dispatch(entry: Entry, session: ControlSession, envelope: Envelope) {
        val bound = entry.bound!!
        // Calls that arrive before authentication are dropped without a reply.
        if (!bound.isAuthenticated()) return
        // A verified stop or end command from the bound peer for this camera uses the stop slot.
        var stop = false
        if (envelope.type == MessageType.INTERVAL_COMMAND) {
            // Any decode or verification error makes this an ordinary call.
            stop = runCatching {
                val delivery = V2LocalWire.decodeDelivery(envelope.payload)
                val command = delivery.command()
                (command is StopCamera || command is EndInterval) &&
                    command.issuerDeviceId == entry.authority?.peerDeviceId &&
                    command.cameraId == selfDeviceId &&
                    delivery.proof.verifiedCommand(entry.authority!!.publicSpkiBase64.fromBase64()) == command
            }.getOrDefault(false)
        }
        // The stop semaphore, with one permit, is shared by all owners, so stop commands never
        // wait behind ordinary calls; with the default of two ordinary permits, a third concurrent
        // ordinary call is dropped while a stop call can still run.
        val slots = if (stop) ownership.stop else ownership.ordinary
        // tryAcquire never waits: a call with no free slot is dropped and gets no reply.
        if (!slots.tryAcquire()) {
            trace("call ${envelope.type} dropped: no ${if (stop) "stop" else "ordinary"} slot")
            return
        }
        val scope = checkNotNull(entry.scope)
        // The deadline is launched before the work exists, so it waits on this deferred to find
        // the job it must cancel.
        val started = CompletableDeferred<Job>()
        val deadline = scope.launch(handlerDispatcher) {
            delay(handlerDeadlineMs); started.await().cancel()
        }
        // ATOMIC lets the body start even if cancelled early, so the finally always releases the
        // permit.
        val work = scope.launch(handlerDispatcher, CoroutineStart.ATOMIC) {
            val caller = coroutineContext[Job]
            try {
                try {
                    caller?.ensureActive()
                    check(current(entry))
                    val handler = strictHandler()
                    if (handler == null) {
                        trace("call ${envelope.type} dropped: no handler")
                        return@launch
                    }
                    // A null reply means nothing is sent back.
                    val reply = handler.handle(session, envelope) ?: return@launch
                    trace("call ${envelope.type} stop=$stop answered ${reply.type}")
                    caller?.ensureActive()
                    check(current(entry))
                    // The response answers the request's messageId and keeps its sessionId.
                    val response = session.newEnvelope(reply.type, reply.payload, envelope.messageId,
                        reply.runId, captureId = reply.captureId)
                    session.send(response.copy(sessionId = envelope.sessionId))
                } catch (failure: Exception) {
                    trace("call ${envelope.type} stop=$stop failed: ${failure.javaClass.simpleName}")
                }
            } finally {
                slots.release()
            }
        }
        // Work that finishes before the deadline cancels the deadline.
        started.complete(work); work.invokeOnCompletion { deadline.cancel() }; work.start()
    }

    private fun trace(line: String) {
        // Failures from Log are swallowed so tracing cannot break a call.
        runCatching { Log.i("PoseBle", line) }
    }

    // Needs the lock; it also detaches the entry's session from the registry.
    private fun markFencedLocked(entry: Entry) {
        entry.fenced = true
        entry.bound?.markFenced()
        entry.session?.let(registry::detach)
    }
    // Completing abandoned stops a pending connect from waiting on a fenced entry; fenceLink
    // errors are ignored.
    private fun fenceNative(entry: Entry) { entry.abandoned.complete(Unit)
        entry.raw?.let { runCatching { entry.native.fenceLink(it) } } }
    private fun fence(entry: Entry) { synchronized(lock) { markFencedLocked(entry) }
        entry.bound?.fence(); fenceNative(entry); entry.ready.complete(null) }
    // Runs outside the lock and, unlike fence, also cancels the link's job and its handler scope.
    private fun retire(old: List<Entry>) {
        old.forEach { entry -> entry.bound?.fence(); fenceNative(entry)
            entry.ready.complete(null); entry.job?.cancel(); entry.scope?.coroutineContext?.get(Job)?.cancel() }
    }
    fun fenceAuthority(peerDeviceId: String, exchangeId: String) {
        val overflow = synchronized(lock) {
            val key = peerDeviceId to exchangeId
            // The ledger holds at most 256 distinct pairs; a repeat of a recorded pair still goes
            // through, while a new pair once 256 are recorded closes the owner.
            if (revokedExchanges.size >= 256 && key !in revokedExchanges) {
                true
            } else { revokedExchanges += key; false }
        }
        // When the revocation ledger is full, the owner closes instead.
        if (overflow) { close(); return }
        // Matching entries are fenced under the lock and added to revokedEntries; distinct merges
        // entries already recorded by an earlier call for the same pair.
        val old = synchronized(lock) {
            entries.filter { it.authority?.peerDeviceId == peerDeviceId &&
                it.authority?.exchangeId == exchangeId }.also { superseded ->
                superseded.forEach { markFencedLocked(it) }
                val key = peerDeviceId to exchangeId
                revokedEntries[key] = (revokedEntries[key].orEmpty() + superseded).distinct()
            }
        }; retire(old)
    }
    /** Waits for the retired entries of a revoked exchange and reports their combined cleanup. */
    suspend fun authorityCleanup(
        peerDeviceId: String,
        exchangeId: String,
        timeoutMs: Long = 5_000L,
    ): ApplicationCleanupResult {
        require(timeoutMs in 1..30_000L)
        val key = peerDeviceId to exchangeId
        // A pair that was never fenced, or whose cleanup was already confirmed, gives
        // neverAcquired.
        val owners = synchronized(lock) { revokedEntries[key].orEmpty() }
        if (owners.isEmpty()) return ApplicationCleanupResult.neverAcquired()
        // If any job is still running when the timeout ends, the result is unconfirmed.
        val joined = withTimeoutOrNull(timeoutMs) { owners.forEach { it.job?.join() }; true } == true
        val result = if (!joined) ApplicationCleanupResult.unconfirmed()
        else ApplicationCleanupResult.combine(owners.map { entry ->
            val link = entry.raw
            // Uses the recorded cleanup when it is released; otherwise it asks the Native again
            // and keeps the recorded result if the answer is not released.
            if (entry.cleanup.isReleased || link == null) entry.cleanup
            else runCatching { entry.native.linkCleanup(link) }.getOrNull()?.takeIf { it.isReleased }
                ?: entry.cleanup
        })
        // The pair is removed only if its list is unchanged since the snapshot, so entries added
        // by a later fenceAuthority stay tracked.
        if (result.isReleased) synchronized(lock) {
            if (revokedEntries[key] == owners) revokedEntries.remove(key)
        }
        return result
    }

    private fun loseAdmission(expected: Long) {
        val (claim, old) = synchronized(lock) {
            // A stale generation is ignored, so late deadlines and callbacks from an older claim
            // do nothing.
            val current = nativeClaim ?: return
            if (current.generation != expected) return
            // Moving the generation on makes live false for all work of the old claim, before any
            // entry is retired.
            generation += 1
            val selected = entries.filter { it.generation == expected }
            selected.forEach { markFencedLocked(it) }
            current to selected
        }
        retire(old)
        synchronized(lock) { claim.native }?.let { owner ->
            runCatching { owner.fenceCleanup() } }
        // Lets the claim's job leave its await and cancels it, so its finally stops the native
        // radio.
        claim.ready.complete(false); claim.shutdown.complete(Unit); claim.job?.cancel()
    }

    // Calling this more than once is harmless; closed also makes live false for all later checks.
    fun close() {
        val claim = synchronized(lock) {
            if (closed) return; closed = true; nativeClaim
        }
        if (claim != null) loseAdmission(claim.generation)
    }

    companion object {
        /**
         * One shared deferred already completed with false, handed out whenever another claim
         * holds the radio.
         */
        val HELD: Deferred<Boolean> = CompletableDeferred(false)
    }
    // These fields are guarded by the shared lock.
    private var closed = false
    private var nativeClaim: NativeClaim? = null
    private var generation = 0L
    private var ordinal = 0L
    // This owner's entries; each sweep trims it to those still in the shared set.
    private val entries = mutableSetOf<Entry>()
    private val revokedExchanges = mutableSetOf<Pair<String, String>>()
    // Entries retired per revoked pair, kept until authorityCleanup confirms that their cleanup is
    // released.
    private val revokedEntries = HashMap<Pair<String, String>, List<Entry>>()
}

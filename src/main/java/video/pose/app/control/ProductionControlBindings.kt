/*
 * Connects one mount's control identity to the preview, viewfinder, telemetry and sync machinery.
 * The top-level functions are pure rules: who may wake a preview, how long a battery reading stays
 * valid, how fast the preview poll runs, when the battery is resent, and how a viewfinder failure
 * maps to a code. ProductionControlBindings validates the owner against the mount at construction.
 * startSync then launches the long-running collectors. attachCamera installs one camera graph and
 * its handlers under a mutex, after trusted time is loaded. The shared `closed` flag is checked by
 * almost every entry point and is set once by fence, which also runs when the scope is cancelled.
 */
package video.pose.app.control

import video.pose.core.v2link.PreviewWakeRtm
import android.content.Context
import android.os.BatteryManager
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.ProductionEntryConfig
import video.pose.app.camera.CameraComposition
import video.pose.app.interval.AndroidIntervalClock
import video.pose.app.interval.HttpCameraTelemetry
import video.pose.app.interval.HttpPreviewBackend
import video.pose.app.interval.RoomTrustedTimeMappingStore
import video.pose.app.interval.TrustedPeerRow
import video.pose.app.media.originals.OriginalsMount
import video.pose.app.service.PoseBattery
import video.pose.app.v2link.RoomV2PeerKeys
import video.pose.core.control.CameraAdmissionLimits
import video.pose.core.control.ControlSession
import video.pose.core.interval.AuthenticatedDelivery
import video.pose.core.interval.CameraJournalScope
import video.pose.core.interval.ClosePreview
import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.IntervalCommandIngress
import video.pose.core.interval.IntervalTimeMapper
import video.pose.core.interval.PreviewCommand
import video.pose.core.interval.PreviewCommandReply
import video.pose.core.interval.PreviewCommandWire
import video.pose.core.interval.PreviewControlState
import video.pose.core.interval.PreviewIssuerProof
import video.pose.core.interval.PreviewKey
import video.pose.core.interval.RenewPreview
import video.pose.core.interval.RiderDeliveryIntent
import video.pose.core.net.UplinkPriority
import video.pose.core.protocol.Envelope
import video.pose.core.protocol.CameraSettingsApplied
import video.pose.core.protocol.CameraSettingsPayload
import video.pose.core.util.fromBase64
import video.pose.core.v2link.CameraTelemetryRoutes
import video.pose.core.v2link.CameraViewfinderRoutes
import video.pose.core.v2link.ControlSessionV2Routes
import video.pose.core.v2link.LocalPeerSessionRegistry
import video.pose.core.v2link.PreviewControlRoutes
import video.pose.core.v2link.PreviewWakeLedger
import video.pose.core.v2link.ViewfinderRtmExchange

/**
 * Whether a preview wake from [peer] is authorized: an open needs a new-work peer that is also
 * allowed new work; a close needs a transport peer that holds demand.
 */
suspend fun previewWakeAuthorized(
    peer: String,
    kind: PreviewWakeRtm.Kind,
    newWorkPeer: suspend (String) -> Boolean,
    newWorkAllowed: (String) -> Boolean,
    transportPeer: suspend (String) -> Boolean,
    holdsDemand: suspend (String) -> Boolean,
): Boolean = when (kind) {
    // An open needs both checks. Because of short-circuiting, newWorkAllowed runs only after
    // newWorkPeer has answered true.
    PreviewWakeRtm.Kind.OPEN -> newWorkPeer(peer) && newWorkAllowed(peer)
    // A close skips the new-work rules and asks only for pairing plus live demand. holdsDemand,
    // which may read the journal, is queried only for a transport peer.
    PreviewWakeRtm.Kind.CLOSE -> transportPeer(peer) && holdsDemand(peer)
}

/** The controller's slow interval between preview passes. */
const val PREVIEW_IDLE_POLL_MS: Long = 5_000

/** The controller's fast interval between preview passes. */
const val PREVIEW_ACTIVE_POLL_MS: Long = 1_000

/** How often the controller re-reads the battery. */
const val TELEMETRY_CHECK_MS: Long = 60_000

/** How long an unchanged battery value waits before it is sent again. */
const val TELEMETRY_REFRESH_MS: Long = 300_000

/** The oldest a battery reading may be and still get a cache lifetime. */
const val TELEMETRY_MAX_AGE_MS: Long = 360_000

/** How long after the last activity the preview poll stays on the fast interval. */
const val PREVIEW_RECENT_MS: Long = 60_000

/**
 * The cached reading's lifetime: the [TELEMETRY_MAX_AGE_MS] window less the reading's age and how
 * long the read took. An unknown or out-of-range age gets no lifetime.
 *
 * @param readElapsedMs how long the read took, from the same monotonic clock as [ageMs].
 */
fun batterySampleLifetimeMs(ageMs: Long?, readElapsedMs: Long): Long {
    // A null age, a negative age such as -1, or an age past the window such as 400_000 gets
    // lifetime 0. cameraBattery treats lifetime 0 as no sample.
    if (ageMs == null || ageMs !in 0L..TELEMETRY_MAX_AGE_MS) return 0
    val charge = readElapsedMs.coerceAtLeast(0)
    // A reading aged 60_000 whose read took 1_500 lives 360_000 - 60_000 - 1_500 = 298_500 ms. An
    // age of 359_000 with a 2_000 read would go negative and is clamped to 0. A negative read time
    // is clamped to 0 first, so it never extends the lifetime.
    return (TELEMETRY_MAX_AGE_MS - ageMs - charge).coerceAtLeast(0)
}

/**
 * Interval between full preview passes: fast while a close is owed or activity was recent,
 * otherwise idle.
 */
fun previewPollMs(owed: Boolean, lastActivityMs: Long?, nowMs: Long): Long =
    if (owed || (lastActivityMs != null && nowMs - lastActivityMs < PREVIEW_RECENT_MS)) {
        // owed wins regardless of activity. Activity at 10_000 with now at 50_000 gives 40_000 <
        // 60_000, so the fast 1_000 ms interval applies.
        PREVIEW_ACTIVE_POLL_MS
    } else {
        // Reached when nothing is owed and activity is absent or stale. Activity at 10_000 with
        // now at 70_000 gives exactly 60_000, which is not below PREVIEW_RECENT_MS, so the idle
        // 5_000 ms interval applies.
        PREVIEW_IDLE_POLL_MS
    }

/**
 * Whether the battery should be sent: when nothing was sent, the level changed, or
 * [TELEMETRY_REFRESH_MS] passed since the last send.
 */
fun telemetryDue(last: TelemetrySent?, percent: Int?, nowMs: Long): Boolean =
    last == null || last.percent != percent || nowMs - last.atMs >= TELEMETRY_REFRESH_MS

// Maps a viewfinder failure message to its code, matching the code whole or as a
// " with ERROR <code>" suffix; anything else is "viewfinder_unavailable".
fun viewfinderFailureCode(message: String?): String =
    listOf("camera_not_open", "viewfinder_apply_failed", "viewfinder_unsupported", "viewfinder_upgrade_required")
        .firstOrNull { message == it || message?.endsWith(" with ERROR $it") == true }
        ?: "viewfinder_unavailable"

/**
 * Owns the state graph, sync loop, HTTP preview and telemetry backends, and the preview poll for
 * one mount. Once attachCamera succeeds, it also owns the routes that let local sessions and RTM
 * reach the camera. Instances come from create or from callers with the internal constructor.
 * Every public entry returns null, false or "unavailable" once fenced, rather than failing.
 */
class ProductionControlBindings internal constructor(
    val mount: OriginalsMount,
    private val scope: CoroutineScope,
    val clock: AndroidIntervalClock,
    val local: LocalPeerSessionRegistry,
    val peers: RoomV2PeerKeys,
    val owner: ProductionControlOwner,
    statePorts: () -> ControlStateGraph.Ports = {
        ControlStateGraph.Ports(
            transports = ControlTransports(
                state = owner.stateBackend,
                commands = owner.commands,
                fast = owner.realtime,
            ),
        )
    },
    internal val mappings: RoomTrustedTimeMappingStore = RoomTrustedTimeMappingStore(mount.db),
    private val syncNowMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val batteryPercent: () -> Int? = { null },
    private val cameraTrust: CameraTrust? = null,
    private val allowsMe: (String) -> Boolean = { true },
) {
    // Set only as the last step of a successful attachCamera. It is read without the mutex, so it
    // may stay null while an attachment is in progress.
    @Volatile
    private var camera: CameraControlGraph? = null
    // Foreground lanes built from the attached graph. The sync foreground lambda in init hides
    // them after fence.
    @Volatile
    private var lanes: ControlSync.Foreground? = null
    // Stays null until a camera is attached, so localHandler offers no command surface before
    // then.
    @Volatile
    private var localRoutes: ControlSessionV2Routes? = null
    // The closure built in attachCamera. It serves the HTTP pending-command loop in
    // previewOpportunity and backs previewRoutes. While it is null, preview passes do nothing.
    @Volatile
    private var previewHandler: (suspend (PreviewCommand, AuthenticatedDelivery) -> PreviewCommandReply)? =
        null
    // Wraps the preview handler for local sessions. localHandler tries it before the viewfinder
    // and telemetry routes.
    @Volatile
    private var previewRoutes: PreviewControlRoutes? = null
    // Present only when attachCamera was given a viewfinder apply function. fence clears it.
    @Volatile
    private var viewfinderRoutes: CameraViewfinderRoutes? = null
    // The RTM viewfinder exchange. viewfinderCapability and viewfinder fall back to it when the
    // local session gives no answer. It is also published on owner.realtime, and fence clears
    // both.
    @Volatile
    private var viewfinderRtm: ViewfinderRtmExchange? = null
    val state: ControlStateGraph
    val timeMapper: IntervalTimeMapper
    private val previews: HttpPreviewBackend
    private val telemetry: HttpCameraTelemetry
    val telemetryEnabled = MutableStateFlow(false)
    private val telemetryRoutes: CameraTelemetryRoutes
    // Keys of leases last published while they still needed capture. Only previewOpportunity reads
    // or changes this plain set. Those reads and changes run one after another inside the poll
    // loop.
    private val publishedPreviews = HashSet<PreviewKey>()
    // Uses the same clock as sync, so activity stamps and poll intervals share one time base.
    private val previewPoll = PreviewPoll(syncNowMs)
    private val previewWakeLedger = PreviewWakeLedger({ SystemClock.elapsedRealtime() })
    // Serializes loadTrustedTime and attachCamera, so two attachments cannot both build a graph.
    private val attachment = Mutex()
    // Sticky: after one failed attachment, every later attachCamera call throws.
    @Volatile
    private var attachmentFailed = false
    // Set to true exactly once, by fence. Nothing resets it.
    private val closed = AtomicBoolean(false)
    // Makes startSync one-shot.
    private val syncStarted = AtomicBoolean(false)
    val sync: ControlSync

    init {
        // A mismatched device id throws IllegalStateException during construction, before any
        // graph or backend exists.
        check(owner.deviceId == mount.deviceId) { "control identity differs from mount" }
        // The key check compares encoded public keys by content, not by reference.
        check(owner.keyPair.publicSpki.contentEquals(mount.record.keyPair.publicSpki)) {
            "control key differs from mount"
        }
        // The ports factory is handed to the state graph rather than being invoked here.
        state = ControlStateGraph.obtain(mount, statePorts)
        timeMapper = IntervalTimeMapper(mount.deviceId, mappings)
        // The credential is checked on each request rather than at construction. A mount without a
        // credential fails at request time with IllegalStateException.
        previews = HttpPreviewBackend(
            baseUrl = owner.origin,
            credential = { checkNotNull(mount.record.credential) },
        )
        // Telemetry uses the same lazily checked credential as previews.
        telemetry = HttpCameraTelemetry(
            baseUrl = owner.origin,
            credential = { checkNotNull(mount.record.credential) },
        )
        // Answers battery queries only for transport-paired peers, and only while the bindings are
        // open.
        telemetryRoutes = CameraTelemetryRoutes(
            paired = { peer ->
                mount.db.trustedPeerDao().transportPeer(peer) != null &&
                    !closed.get()
            },
            battery = batteryPercent,
        )
        // After fence the foreground lambda returns null, so sync can no longer reach the camera's
        // lanes even if it keeps running.
        sync =
            state.sync(
                foreground = { lanes?.takeIf { !closed.get() } },
                nowMs = syncNowMs,
                log = { line ->
                    runCatching {
                        // The runCatching wrapper keeps a logging failure from propagating into
                        // the sync loop.
                        Log.i(
                            SYNC_TAG,
                            line,
                        )
                    }
                },
            )
        // UNDISPATCHED runs the body up to awaitCancellation immediately, so the finally is armed
        // before the constructor returns. Cancelling the scope therefore always fences the
        // bindings.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                fence()
            }
        }
    }

    // Both conditions must hold. Enabling telemetry after fence still hides it.
    val telemetryVisible: Boolean get() = !closed.get() && telemetryEnabled.value

    /** Reads a paired camera's battery from its local session when attached, otherwise over HTTP. */
    suspend fun cameraBattery(peer: String): BatterySample? {
        // Unpaired peers, and bindings that are fenced or have telemetry disabled, get no sample.
        if (!telemetryVisible) return null
        mount.db.trustedPeerDao().transportPeer(peer) ?: return null
        val local = local.telemetry(peer)
        // The local-session value is trusted for a fixed 90_000 ms. The pairing is re-checked
        // after the lookup, so an unpair during the await returns null.
        if (local != null) {
            mount.db.trustedPeerDao().transportPeer(peer) ?: return null
            return BatterySample(local.batteryPercent, 90_000L)
        }
        // Read time is measured on the rider clock and charged against the reading's remaining
        // window by batterySampleLifetimeMs.
        val started = clock.riderNow().elapsedMs
        val fresh = telemetry.read(peer) ?: return null
        val elapsed = (clock.riderNow().elapsedMs - started).coerceAtLeast(0)
        val lifetime = batterySampleLifetimeMs(fresh.ageMs, elapsed)
        // A stale or undated server reading is discarded rather than cached with zero lifetime.
        if (lifetime <= 0L) return null
        // Pairing is checked again after the network await, for the same reason as on the local
        // path.
        mount.db.trustedPeerDao().transportPeer(peer) ?: return null
        return BatterySample(fresh.batteryPercent, lifetime)
    }

    /** The paired row, only when the camera is open to new work and allows this user. */
    private suspend fun newWorkCamera(peer: String): TrustedPeerRow? {
        // Two gates: the database must list the peer for new work, and the allowsMe predicate must
        // accept it.
        val row = mount.db.trustedPeerDao().newWorkPeer(peer) ?: return null
        return row.takeIf { allowsMe(peer) }
    }

    /** Answers only for an admitted camera whose exchange is unchanged after the lookup. */
    suspend fun viewfinderCapability(peer: String): Boolean? {
        // The exchange id is captured here and compared after the lookup. A re-pair during the
        // await changes it, and the answer is then discarded.
        val exchange = newWorkCamera(peer)?.exchangeId ?: return null
        if (closed.get()) return null
        val supported =
            try {
                // The local session answers first. RTM is asked only when the local side has no
                // answer. Any non-cancellation failure becomes null, meaning unknown.
                local.viewfinderCapability(peer) ?: viewfinderRtm?.get(peer)?.supported
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                null
            }
        if (closed.get() || newWorkCamera(peer)?.exchangeId != exchange) return null
        return supported
    }

    /** Applies viewfinder settings over the local session when attached, otherwise over RTM. A
     * result is dropped when the camera's exchange changed meanwhile. */
    suspend fun viewfinder(peer: String, request: CameraSettingsPayload): ViewfinderRtmExchange.Result {
        // Reported for every case where the camera cannot be reached or the exchange changed, with
        // supported left true.
        val unavailable = ViewfinderRtmExchange.Result(true, null, "viewfinder_unavailable")
        val exchange = newWorkCamera(peer)?.exchangeId ?: return unavailable
        if (closed.get()) return unavailable
        val result =
            try {
                // A local false is final and never retried over RTM. A local true applies locally,
                // and a null apply result becomes unavailable. Only a null capability, meaning no
                // local answer, uses RTM.
                when (local.viewfinderCapability(peer)) {
                    false -> {
                        ViewfinderRtmExchange.Result(false, null, "viewfinder_unsupported")
                    }
                    true -> {
                        val applied = local.viewfinder(peer, request)
                        applied?.let { ViewfinderRtmExchange.Result(true, it) }
                            ?: unavailable
                    }
                    null -> {
                        val route = viewfinderRtm ?: return unavailable
                        val current = route.get(peer)
                        // An unsupported camera, or a request equal to the default payload, gets
                        // the current settings back without a set. An empty request therefore
                        // works as a read.
                        if (!current.supported || request == CameraSettingsPayload()) current else {
                            route.set(peer, request)
                        }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failure message such as "apply with ERROR camera_not_open" yields
                // camera_not_open. Any other message yields viewfinder_unavailable.
                ViewfinderRtmExchange.Result(true, null, viewfinderFailureCode(error.message))
            }
        // Even a successful apply is reported as unavailable if the camera was re-paired or the
        // bindings closed during the call.
        if (closed.get() || newWorkCamera(peer)?.exchangeId != exchange) return unavailable
        return result
    }

    /** True only when every target is admitted for new work and supports the short countdown. */
    suspend fun supportsShortCountdown(targets: Set<String>): Boolean {
        // Any single failing target makes the whole answer false. Admission and closure are
        // re-checked for each target.
        for (target in targets) {
            if (closed.get() || newWorkCamera(target) == null) return false
            when (local.shortCountdownCapability(target)) {
                false -> {
                    return false
                }
                true -> {}
                null -> {
                    // With no local answer, the owner decides for that target.
                    if (!owner.supportsShortCountdown(target)) return false
                }
            }
        }
        // An empty set never counts as supported.
        return targets.isNotEmpty()
    }

    // Tries the local session first and then the signed HTTP route. Returns null when the command
    // is not authorized, the bindings are closed, or neither route can carry it.
    suspend fun previewCommand(command: PreviewCommand): PreviewCommandReply? {
        // Closing needs only a paired camera; any other command needs new-work admission.
        val authorized =
            if (command is ClosePreview) {
                mount.db.trustedPeerDao().transportPeer(command.cameraId) != null
            } else {
                newWorkCamera(command.cameraId) != null
            }
        if (closed.get() || !authorized) return null
        // An explicit local false blocks the HTTP fallback too. A null capability does not.
        if (local.previewCapability(command.cameraId) == false) return null
        try {
            // A non-null local reply is final. A null reply, or an exception, falls through to
            // HTTP.
            local.preview(command)?.let { return it }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Falls back to the HTTP route.
        }
        // The camera must be known to support the HTTP preview route. Otherwise the command is
        // dropped.
        if (!previews.supported(command.cameraId)) return null
        // The HTTP route carries the command signed with this device's key.
        val proof = PreviewIssuerProof.issue(command, owner.keyPair)
        // The backend receives wakePreviewCamera so it can nudge the camera over RTM after
        // posting.
        return previews.command(proof, ::wakePreviewCamera)
    }

    // Cancellation is rethrown from onFailure. Any other failure yields null.
    suspend fun previewSupported(cameraId: String): Boolean? {
        if (closed.get()) return null
        return runCatching { previews.supported(cameraId) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
    }

    /** Nudges the camera over RTM so it picks up the preview command. */
    private fun wakePreviewCamera(command: PreviewCommand) {
        // Renewals never wake the camera. No wake is sent after fence or while RTM is not
        // CONNECTED.
        if (command is RenewPreview || closed.get() || owner.connection.state.value.readiness != RtmReadiness.CONNECTED) return
        val kind =
            if (command is ClosePreview) {
                PreviewWakeRtm.Kind.CLOSE
            } else {
                PreviewWakeRtm.Kind.OPEN
            }
        // Fire-and-forget in the bindings' scope, so the caller never waits on RTM. Send failures
        // are ignored.
        scope.launch {
            try {
                owner.realtime.sendPreviewWake(command.cameraId, kind, command.commandId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Best effort.
            }
        }
    }

    /** One preview pass: answers pending HTTP preview commands, then publishes lease state. */
    private suspend fun previewOpportunity() {
        // Without an attached camera and handler the pass ends here, before the counter and the
        // journal read.
        val camera = camera?.takeUnless { closed.get() } ?: return
        val handler = previewHandler ?: return
        // Counts owed passes separately from plain ones.
        PoseBattery.count(if (previewPoll.owed) "preview.pass.owed" else "preview.pass")
        val snapshot = camera.composition.journal.read(
            CameraJournalScope(activePreviews = true)
        )
        // Set early from the first snapshot. If a later step throws, PreviewPoll swallows the
        // error and this value still keeps the fast interval.
        previewPoll.owed =
            snapshot.previews.values.any { it.needsCapture } || publishedPreviews.isNotEmpty()
        // Pending HTTP commands are fetched only while some transport peer is paired.
        if (mount.db.trustedPeerDao().transportPeers().isNotEmpty()) {
            // Each pending command becomes activity, which keeps the poll fast for
            // PREVIEW_RECENT_MS.
            for (pending in previews.pending()) {
                // Commands past their expiry on the camera clock are skipped without a reply.
                if (clock.cameraNow().elapsedMs >= pending.expiresElapsedMs) continue
                previewPoll.activity()
                val signed = pending.proof
                // Undecodable commands are skipped silently.
                val intent = runCatching {
                    PreviewCommandWire.decode(signed.canonicalCommand)
                }.getOrNull() ?: continue
                // The issuer must be transport-paired. Its stored public key is what verifies the
                // signature.
                val issuer =
                    mount.db.trustedPeerDao().transportPeer(intent.issuerDeviceId) ?: continue
                val command = signed.verifiedCommand(fromBase64(issuer.peerPublicSpkiBase64))
                // Verified commands addressed to another camera are ignored.
                if (command == null || command.cameraId != mount.deviceId) continue
                val result = handler(
                    command,
                    AuthenticatedDelivery(command.issuerDeviceId, DeliveryRoute.INTERNET),
                )
                // Each handled command's reply is posted back against the signed original.
                previews.result(signed, result)
            }
        }
        // Re-read after handling commands, so leases created by this pass are published in the
        // same pass.
        val latest = camera.composition.journal.read(
            CameraJournalScope(activePreviews = true)
        )
        // The union includes keys that have left the active set. A lease that ended is still
        // published once, and is then dropped because needsCapture is false. A key whose exact
        // read finds no lease is skipped and stays in the set.
        for (key in latest.previews.keys + publishedPreviews) {
            val exact = camera.composition.journal.read(CameraJournalScope(previewKey = key))
            val lease = exact.previews[key] ?: continue
            // A lease whose viewer is no longer paired is dropped without publishing.
            if (mount.db.trustedPeerDao().transportPeer(lease.viewerDeviceId) == null) {
                publishedPreviews.remove(key)
                continue
            }
            previewPoll.activity()
            previews.publish(
                lease,
                exact.state.revision,
                clock.cameraNow(),
            )
            // Only leases still needing capture stay tracked, and those keep the poll on the fast
            // interval.
            if (lease.needsCapture) {
                publishedPreviews += key
            } else {
                publishedPreviews -= key
            }
        }
        // Overwrites the early value. After a full pass, only published leases keep a close owed.
        previewPoll.owed = publishedPreviews.isNotEmpty()
    }

    /** Returns no command surface once the bindings are closed or no camera is attached. */
    fun localHandler(route: DeliveryRoute): ControlSession.Handler? {
        // Returns null after fence, or before attachCamera installs localRoutes.
        val routes = localRoutes?.takeIf { !closed.get() } ?: return null
        return routes.handler(
            route,
            object : ControlSession.Handler {
                // Routes are tried in order: preview, then viewfinder, then telemetry. A null
                // reply from one passes the envelope to the next.
                override suspend fun handle(session: ControlSession, envelope: Envelope): ControlSession.Reply? =
                    previewRoutes?.handler(route)?.handle(session, envelope)
                        ?: viewfinderRoutes?.handler(route)?.handle(session, envelope)
                        ?: telemetryRoutes.handler().handle(session, envelope)
            },
        )
    }

    private fun refreshTime(peer: String) {
        // Skipped when no camera is attached or the bindings are fenced. Failures are swallowed.
        runCatching { camera?.takeUnless { closed.get() }?.refreshTime(peer) }
    }

    /** A newly attached local session wakes sync and refreshes that peer's time. */
    fun localAttached(peer: String) {
        // Kicks sync for the local link, then refreshes that peer's time.
        if (closed.get()) return
        sync.kick(KickCause.LinkUp(SyncLink.LOCAL))
        refreshTime(peer)
    }

    /** Starts the sync loop and the collectors that wake it; only the first call has effect. */
    fun startSync(
        active: StateFlow<Boolean>,
        network: StateFlow<Boolean>,
        realtime: () -> Boolean,
        leftWithDebt: suspend () -> Unit,
        conditions: () -> ControlSync.Conditions,
    ) {
        // Later calls return without launching anything, whatever arguments they pass.
        if (!syncStarted.compareAndSet(false, true)) return
        scope.launch {
            // Every emission of true wakes the poll, including the initial value.
            active.collect { operational -> if (operational) previewPoll.wake() }
        }
        scope.launch {
            // Only changes in the combined flag reach collect. An initial usable state kicks sync
            // once, and later kicks happen only on transitions to usable.
            combine(active, network) { operational, online -> operational && online }
                .distinctUntilChanged()
                .collect { usable -> if (usable) sync.kick(KickCause.NetworkUp) }
        }
        // The sync loop starts before the preview poll and telemetry collectors are launched.
        sync.start(scope, active, leftWithDebt, conditions)
        scope.launch {
            // Reconnects realtime whenever the app becomes active while already online.
            active.collect { operational ->
                if (operational && network.value) owner.connection.kick()
            }
        }
        scope.launch {
            // Passes run only while the app is active and online. Otherwise the poll waits for a
            // wake.
            previewPoll.run(
                closed::get,
                { active.value && network.value },
                ::previewOpportunity,
            )
        }
        scope.launch {
            // The camera's battery, re-read every TELEMETRY_CHECK_MS and sent when due, so a rider reaching it over the
            // internet reads it from the server.
            var sent: TelemetrySent? = null
            // Checks closure only between iterations. While the app is inactive or offline, the
            // loop stays suspended in first.
            while (!closed.get()) {
                // Read while the app is active and online, as the preview passes are, once enrolled (the credential sends it).
                combine(active, network, mount.namespace.records) { operational, online, record ->
                    operational && online && record?.credential != null
                }.first { it }
                val percent = batteryPercent()
                val now = syncNowMs()
                // No publish happens before a camera is attached. sent advances only after a
                // successful publish, so a failure is retried at the next check.
                if (camera != null && telemetryDue(sent, percent, now)) {
                    try {
                        telemetry.publish(percent)
                        sent = TelemetrySent(percent, now)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // Sent again at the next check.
                    }
                }
                // Checks happen every TELEMETRY_CHECK_MS, but telemetryDue spaces unchanged values
                // to TELEMETRY_REFRESH_MS.
                delay(TELEMETRY_CHECK_MS)
            }
        }
        scope.launch {
            // Only peers new since the last emission count as attached. A removal just shrinks
            // known, so a peer that returns later is attached again.
            var known = emptySet<String>()
            local.sessions.collect { current ->
                (current - known).forEach(::localAttached)
                known = current
            }
        }
        // Realtime is kept up only once a camera is attached and trusted time is loaded, and only
        // while the caller's predicate agrees.
        owner.keepRealtime(scope, active) { !closed.get() && camera != null && mappings.isLoaded && realtime() }
        // Each committed state change is treated as a user action for sync.
        scope.launch { state.commits.collect { sync.kick(KickCause.UserAction) } }
        // Accepted commands wake the poll so their leases are published promptly.
        scope.launch { state.acceptances.collect { previewPoll.wake() } }
        // A missed hint re-requests that peer's time.
        scope.launch { state.hintsMissed.collect { peer -> refreshTime(peer) } }
        // Every online emission, including the initial one, kicks sync and the connection.
        scope.launch { network.collect { online -> if (online) backendUsable() } }
        scope.launch {
            // Only transitions into CONNECTED wake the poll, so previews pending on RTM are picked
            // up.
            owner.connection.state.map { it.readiness }.distinctUntilChanged().collect { readiness ->
                if (readiness == RtmReadiness.CONNECTED) launch { previewPoll.wake() }
            }
        }
    }

    // Shares the attachment mutex, so a load never overlaps an attachment.
    suspend fun loadTrustedTime(): Boolean = attachment.withLock { loadTimeLocked() }

    private suspend fun loadTimeLocked(): Boolean {
        // A load failure reports false instead of throwing. Cancellation still propagates.
        if (closed.get()) return false
        if (!mappings.isLoaded) {
            try {
                mappings.load()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                return false
            }
        }
        // Closure is re-checked because fence may run while load is suspended.
        return !closed.get() && mappings.isLoaded
    }

    // Attaches one camera graph and wires its routes into the owner and realtime. Returns the
    // existing graph on repeat calls with the same composition, and null when trusted time cannot
    // be loaded.
    suspend fun attachCamera(
        composition: CameraComposition,
        mayReceiveCommands: () -> Boolean,
        beginBarrier: () -> Boolean = { false },
        observeIngress: (IntervalCommandIngress) -> IntervalCommandIngress = { it },
        onMappingCommitted: (suspend () -> Unit)? = null,
        viewfinder: (suspend (CameraSettingsPayload) -> CameraSettingsApplied?)? = null,
        onPreview: () -> Unit = {},
        onPreviewCommitted: () -> Unit = {},
    ): CameraControlGraph? {
        return attachment.withLock {
            // After any failed attachment, the bindings refuse further attachments.
            if (attachmentFailed) {
                error("foreground attachment failed")
            }
            // Re-attaching with a different composition throws instead of replacing the graph.
            camera?.let {
                check(it.composition === composition)
                return it
            }
            // The graph is never built without loaded time mappings.
            if (!loadTimeLocked()) return null
            val graph = CameraControlGraph.attach(
                state,
                composition,
            ) {
                CameraControlGraph.Ports(
                    local = local,
                    cameraTime = clock.camera,
                    mayReceiveCommands = { !closed.get() && mappings.isLoaded && mayReceiveCommands() },
                    observeIngress = observeIngress,
                    time =
                        CameraControlGraph.TimePorts(
                            mappings = mappings,
                            riderTime = clock.rider,
                            rtm = owner.realtime,
                        ),
                    beginBarrier = beginBarrier,
                    onMappingCommitted = onMappingCommitted,
                    kick = sync::kick,
                    runWindowPassed = { plan ->
                        val riderNow = clock.riderNow()
                        riderNow.bootId == plan.created.bootId &&
                            riderNow.elapsedMs - riderNow.uncertaintyMs >= plan.plannedEnd.elapsedMs
                    },
                )
            }
            try {
                // A missing echo responder or sink fails checkNotNull here, which sends control to
                // the catch.
                owner.attachForeground(
                    graphScope = graph.attachmentScope,
                    ingress = graph.ingress,
                    responder = checkNotNull(graph.timeEchoResponder),
                    echoSink = checkNotNull(graph.timeEchoSink),
                    hintSink = state.hintSink,
                )
                owner.realtime.ensureReceiving(state.receive)
                // Closure is checked before any route or hook is installed.
                check(!closed.get()) { "control bindings closed during attachment" }
                localRoutes = graph.localRoutes()
                // A failure in onPreview is swallowed. Close commands are handled even when
                // mayReceiveCommands is false, so a viewer can always end a lease.
                previewHandler =
                    { command, delivery ->
                        runCatching { onPreview() }
                        if (!closed.get() && (mayReceiveCommands() || command is ClosePreview)) {
                            val reply = composition.coordinator.handlePreview(command, delivery)
                            onPreviewCommitted()
                            // Waking the poll makes the next pass publish the resulting lease
                            // state.
                            previewPoll.wake()
                            val key = PreviewKey(command.sessionId, command.previewId)
                            val header = composition.journal.read(CameraJournalScope(previewKey = key))
                            // Lease state is returned only to its own viewer.
                            val confirmed = header.previews[key]?.takeIf {
                                // Lease details go back only to that lease's own viewer, and never
                                // with an unauthorized reply.
                                it.viewerDeviceId == delivery.authenticatedDeviceId &&
                                    reply.reason != "unauthorized"
                            }
                            PreviewCommandReply(
                                commandId = reply.commandId,
                                previewId = reply.previewId,
                                accepted = reply.accepted,
                                reason = reply.reason,
                                preview = confirmed?.let {
                                    PreviewControlState(
                                        sessionId = it.key.sessionId,
                                        previewId = it.key.previewId,
                                        cameraId = it.cameraId,
                                        viewerDeviceId = it.viewerDeviceId,
                                        cameraRevision = header.state.revision,
                                        state = it.state.name,
                                        reason = it.reason,
                                        executionId = it.executionId,
                                        streamId = it.streamId,
                                        audioEnabled = it.audioEnabled,
                                    )
                                },
                            )
                        } else {
                            // A refused command is answered with camera_unavailable rather than
                            // null.
                            PreviewCommandReply(
                                command.commandId,
                                command.previewId,
                                false,
                                "camera_unavailable",
                            )
                        }
                    }
                val handler = checkNotNull(previewHandler)
                previewRoutes = PreviewControlRoutes(handler)
                // A null cameraTrust counts as allowing new work, because only an explicit false
                // refuses.
                viewfinderRoutes =
                    viewfinder?.let { mounted ->
                        CameraViewfinderRoutes(
                            paired = { peer ->
                                !closed.get() &&
                                    mount.db.trustedPeerDao().newWorkPeer(peer) != null &&
                                    cameraTrust?.newWorkAllowed(peer) != false
                            },
                            apply = mounted,
                        )
                    }
                // RTM settings exchanges are enabled only while open and attached. Each side's
                // permission is checked through cameraTrust and allowsMe.
                viewfinderRtm =
                    viewfinder?.let { mounted ->
                        ViewfinderRtmExchange(
                            mount.deviceId,
                            exchange = { peer -> mount.db.trustedPeerDao().newWorkPeer(peer)?.exchangeId },
                            send = owner.realtime::sendViewfinder,
                            apply = mounted,
                            enabled = { !closed.get() && camera != null },
                            admits = { peer -> cameraTrust?.newWorkAllowed(peer) != false },
                            requests = { peer -> allowsMe(peer) },
                        )
                    }
                // Installed on the realtime channel. fence and the closure re-check below both
                // clear it.
                owner.realtime.viewfinderExchange = viewfinderRtm
                // Incoming wakes are checked with previewWakeAuthorized. A close's demand counts
                // only leases whose viewer is the waking peer.
                owner.realtime.previewWake =
                    PreviewWakeRtm(
                        self = mount.deviceId,
                        authorized = { peer, kind ->
                            previewWakeAuthorized(
                                peer,
                                kind,
                                { candidate -> mount.db.trustedPeerDao().newWorkPeer(candidate) != null },
                                { candidate ->
                                    !closed.get() && mayReceiveCommands() &&
                                        cameraTrust?.newWorkAllowed(candidate) != false
                                },
                                { candidate -> mount.db.trustedPeerDao().transportPeer(candidate) != null },
                                { candidate ->
                                    composition.journal.read(CameraJournalScope(activePreviews = true))
                                        .previews.values.any { it.viewerDeviceId == candidate }
                                },
                            )
                        },
                        wake = previewPoll::wake,
                        ledger = previewWakeLedger,
                        enabled = { !closed.get() && camera != null },
                    )
                // Foreground lanes are usable only while RTM is CONNECTED.
                lanes =
                    graph.lanes {
                        owner.connection.state.value.readiness == RtmReadiness.CONNECTED
                    }
                // The graph is published only after every route and hook is in place.
                this.camera = graph
                // fence may have run after the check above without seeing the graph; the hooks set
                // since then are taken down here and the catch closes the graph.
                if (closed.get()) {
                    owner.realtime.viewfinderExchange = null
                    owner.realtime.previewWake = null
                    error("control bindings closed during attachment")
                }
                // Reconnects so the new routes become reachable.
                owner.connection.kick()
                graph
            } catch (error: Throwable) {
                // Any failure, including cancellation, marks the bindings failed, closes the new
                // graph and fences everything, so the bindings cannot be used again.
                attachmentFailed = true
                graph.close()
                fence()
                throw error
            }
        }
    }

    fun afterLocalRecovery() {
        // Kicks sync for the camera link.
        sync.kick(KickCause.LinkUp(SyncLink.CAMERA))
    }

    fun syncNow() {
        // Forces a sync and reconnects realtime.
        sync.kick(KickCause.UserAction)
        owner.connection.kick()
    }

    fun backendUsable() {
        // Treats the backend as reachable again: kicks sync and the connection.
        sync.kick(KickCause.NetworkUp)
        owner.connection.kick()
    }

    // Returns null until attached, and keeps returning the graph after fence.
    fun existingCamera(): CameraControlGraph? = camera

    /** Detaches realtime routes and closes the camera and state graphs; only the first call has effect. */
    fun fence() {
        // Only the first call acts, so a fence from the scope and one from close cannot
        // double-close.
        if (!closed.compareAndSet(false, true)) return
        // Realtime hooks are unhooked before the graphs close, so no RTM message reaches a closing
        // graph.
        owner.realtime.viewfinderExchange = null
        owner.realtime.previewWake = null
        viewfinderRtm = null
        viewfinderRoutes = null
        camera?.close()
        state.close()
        // The owner's foreground and messages are fenced last.
        owner.realtime.fenceForeground()
        owner.connection.fenceMessages()
    }

    suspend fun close(): Boolean {
        // Fences first, then reports the owner's own close result.
        fence()
        return owner.close()
    }

    // The percent may be null when unknown. validForMs is how long callers may cache it.
    data class BatterySample(
        val percent: Int?,
        val validForMs: Long,
    )

    companion object {
        /**
         * Returns null unless the camera path is enabled and an authority is provided.
         */
        internal fun stageECamera(
            mount: OriginalsMount,
            authority: CameraAuthority?,
            enabled: Boolean = false,
        ): StageECamera? {
            // Both conditions are required. A disabled flag with an authority still yields null.
            if (!enabled || authority == null) return null
            return StageECamera(
                cameraId = mount.deviceId,
                cameraKey = mount.record.keyPair,
                authority = authority,
                db = mount.db,
                limits = CameraAdmissionLimits(
                    nowMs = { SystemClock.elapsedRealtime() },
                ),
            )
        }

        /**
         * Log tag for sync lines from init.
         */
        const val SYNC_TAG = "PoseSync"

        fun create(
            context: Context,
            mount: OriginalsMount,
            config: ProductionEntryConfig,
            scope: CoroutineScope,
            priority: UplinkPriority,
            onCommandRejected: (RiderDeliveryIntent, Int, String?) -> Unit = { _, _, _ -> },
            cameraTrust: CameraTrust? = null,
            allowsMe: (String) -> Boolean = { true },
        ): ProductionControlBindings {
            // One session registry and one peer-key store are shared by the owner and the
            // bindings.
            val local = LocalPeerSessionRegistry()
            val peers = RoomV2PeerKeys(mount.db.trustedPeerDao())
            val owner =
                ProductionControlOwner(
                    context = context,
                    deviceId = mount.deviceId,
                    key = mount.record.keyPair,
                    controlOrigin = config.controlEndpoint,
                    credential = { checkNotNull(mount.record.credential) { "control credential unavailable" } },
                    priority = priority,
                    localSessions = local,
                    peers = peers,
                    scope = scope,
                    { session, run -> channelLookup(mount, session, run) },
                    { session, run -> folderLookup(mount, session, run) },
                    { session, run -> demoLookup(mount, session, run) },
                )
            // The battery reader accepts only 0..100. Any other value, such as the
            // Integer.MIN_VALUE that BatteryManager can report for an unsupported property,
            // becomes null.
            return ProductionControlBindings(
                mount = mount,
                scope = scope,
                clock = AndroidIntervalClock(),
                local = local,
                peers = peers,
                owner = owner,
                statePorts = {
                    ControlStateGraph.Ports(
                        ControlTransports(
                            state = owner.stateBackend,
                            commands = owner.commands,
                            fast = owner.realtime,
                        ),
                        onCommandRejected = onCommandRejected,
                    )
                },
                batteryPercent = {
                    val service = context.applicationContext.getSystemService(
                        Context.BATTERY_SERVICE
                    ) as? BatteryManager
                    service?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                        ?.takeIf { it in 0..100 }
                },
                cameraTrust = cameraTrust,
                allowsMe = allowsMe,
            )
        }
    }
}

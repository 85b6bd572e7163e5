/*
 * Builds the device's production control stack and runs its foreground attachment lifecycle. It
 * validates the origin, then builds the HTTP command, state, countdown and token clients on it. It
 * wraps each public entry point in the uplink priority's control lane and feeds an RTM link into
 * the realtime coordinator. The fields `attachmentGeneration`, `attaching` and `closed` are shared
 * under `attachmentLock`. A call to `attachForeground` must succeed before `keepRealtime` reports
 * eligibility, and `detachForeground` or `close` withdraws it.
 */
package video.pose.app.control

import android.content.Context
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.command.AgoraRealtimeChannel
import video.pose.app.interval.HttpCountdownCapabilities
import video.pose.app.interval.HttpV2CommandBackend
import video.pose.app.interval.HttpV2StateBackend
import video.pose.app.interval.HttpV3RtmTokenClient
import video.pose.app.interval.V3RtmToken
import video.pose.app.interval.V3RtmTokenSource
import video.pose.app.interval.requireControlV3Origin
import video.pose.app.v2link.AgoraV2Realtime
import video.pose.app.v2link.V2PairedPeers
import video.pose.core.crypto.P256KeyPair
import video.pose.core.interval.BackendCommandView
import video.pose.core.interval.IntervalCommandBackend
import video.pose.core.interval.IntervalCommandIngress
import video.pose.core.interval.IntervalCommandKey
import video.pose.core.interval.IntervalIssuerProof
import video.pose.core.interval.LocalPeerSessions
import video.pose.core.interval.PendingPage
import video.pose.core.interval.StateHintSink
import video.pose.core.interval.TimeEchoResponder
import video.pose.core.interval.TimeEchoSink
import video.pose.core.net.UplinkPriority
import video.pose.core.replication.StateBackend
import video.pose.core.replication.StateObject
import video.pose.core.replication.StateObjectKey
import video.pose.core.replication.StateSnapshotPage

/**
 * Production control assembly.
 *
 * Every HTTP and token call is routed through the uplink priority's control lane. The raw RTM
 * SDK and short control tokens remain below the realtime coordinator.
 */
class ProductionControlOwner internal constructor(
    val deviceId: String,
    key: P256KeyPair,
    controlOrigin: String,
    credential: () -> String,
    private val priority: UplinkPriority,
    localSessions: LocalPeerSessions,
    peers: V2PairedPeers,
    scope: CoroutineScope,
    sdkFactory: () -> OwnedRtmSdk,
    tokenSource: V3RtmTokenSource? = null,
    private val testLoopback: Boolean = false,
    callerDeadlineMs: Long = 15_000L,
    connectionDispatcher: CoroutineDispatcher = Dispatchers.Default,
    runChannel: suspend (String, String) -> String? = { _, _ -> null },
    runFolder: suspend (String, String) -> String? = { _, _ -> null },
    runDemo: suspend (String, String) -> Boolean = { _, _ -> false },
) {
    constructor(
        context: Context,
        deviceId: String,
        key: P256KeyPair,
        controlOrigin: String,
        credential: () -> String,
        priority: UplinkPriority,
        localSessions: LocalPeerSessions,
        peers: V2PairedPeers,
        scope: CoroutineScope,
        runChannel: suspend (String, String) -> String? = { _, _ -> null },
        runFolder: suspend (String, String) -> String? = { _, _ -> null },
        runDemo: suspend (String, String) -> Boolean = { _, _ -> false },
    ) : this(
        deviceId, key, controlOrigin, credential, priority, localSessions, peers, scope,
        sdkFactory = {
            AgoraRealtimeChannel(
                context.applicationContext,
                priority,
            ).owned(deviceId)
        },
        // The entry config gives plain http only for a loopback origin in a debug build.
        testLoopback = controlOrigin.startsWith("http://"),
        runChannel = runChannel,
        runFolder = runFolder,
        runDemo = runDemo,
    )

    // Declared before every backend, because property initializers run in source order and each
    // backend reads this.origin, not the raw argument.
    val origin: String = requireControlV3Origin(controlOrigin, testLoopback)
    // The owner retains no mutable child of the caller's P-256 key. Recreate the value object
    // from copied bytes for each consumer instead of exposing PKCS#8 directly.
    private val publicKey: ByteArray = key.publicSpki.copyOf()
    private val privateKey: ByteArray = key.privatePkcs8.copyOf()
    init {
        // Checks the copies, not the caller's key, and throws IllegalArgumentException on a blank
        // device id or on empty key bytes.
        require(deviceId.isNotBlank() && publicKey.isNotEmpty() && privateKey.isNotEmpty())
    }

    // These raw HTTP backends are not wrapped in the control lane, so only the public wrappers
    // below are lane-scheduled.
    internal val httpCommands: HttpV2CommandBackend =
        HttpV2CommandBackend(this.origin, deviceId, credential, 5_000, 12_000, true, false)

    internal val httpState: HttpV2StateBackend = HttpV2StateBackend(
        this.origin, credential,
        runChannel = runChannel,
        runFolder = runFolder,
        runDemo = runDemo,
    )
    internal val countdown: HttpCountdownCapabilities =
        HttpCountdownCapabilities(this.origin, credential)
    // Every method delegates unchanged to httpCommands inside priority.control, so callers outside
    // this class reach the network only through the control lane.
    val commands: IntervalCommandBackend = object : IntervalCommandBackend {
        override suspend fun submit(proof: IntervalIssuerProof): BackendCommandView =
            priority.control { httpCommands.submit(proof) }
        override suspend fun pending(after: Long, limit: Int): PendingPage =
            priority.control { httpCommands.pending(after, limit) }
        override suspend fun get(key: IntervalCommandKey): BackendCommandView? =
            priority.control { httpCommands.get(key) }
    }
    // Both snapshot overloads are forwarded, so a conditional fetch with ifNoneMatch keeps its
    // lane routing too.
    val stateBackend: StateBackend = object : StateBackend {
        override suspend fun put(update: StateObject): StateObject = priority.control { httpState.put(update) }
        override suspend fun get(key: StateObjectKey): StateObject? = priority.control { httpState.get(key) }
        override suspend fun snapshot(cursor: String?, limit: Int): StateSnapshotPage =
            priority.control { httpState.snapshot(cursor, limit) }
        override suspend fun snapshot(cursor: String?, limit: Int, ifNoneMatch: String?): StateSnapshotPage =
            priority.control { httpState.snapshot(cursor, limit, ifNoneMatch) }
    }
    // An injected token source wins. Otherwise the loopback client is used only when testLoopback
    // is set, and the standard client is used in every other case.
    internal val tokens: V3RtmTokenSource = tokenSource
        ?: if (testLoopback) HttpV3RtmTokenClient.loopback(this.origin, deviceId, credential)
        else HttpV3RtmTokenClient(this.origin, deviceId, credential)
    // The link gets a wrapper rather than `tokens` itself, so every token fetch, including one
    // from an injected source, runs in the control lane.
    val connection: RtmLink = RtmLink(
        tokenSource = object : V3RtmTokenSource {
            override suspend fun fetch(): V3RtmToken = priority.control { tokens.fetch() }
        },
        sdkFactory = sdkFactory,
        callerDeadlineMs = callerDeadlineMs,
        connectionDispatcher = connectionDispatcher,
    )
    // The realtime coordinator reads messages from connection.messages, and both countdown
    // capability probes go through the control lane.
    val realtime: AgoraV2Realtime = AgoraV2Realtime(
        selfDeviceId = deviceId,
        link = connection.messages,
        localSessions = localSessions,
        peers = peers,
        scope = scope,
        requireForegroundAttachment = true,
        supportsShortCountdown = { supportsShortCountdown(it) },
        supportsTargetFiltering = { priority.control { countdown.supportedTarget(it) } },
    )
    suspend fun supportsShortCountdown(peer: String): Boolean =
        priority.control { countdown.supported(peer) }

    // Hands out fresh copies on each read, so a caller that mutates the returned key cannot change
    // the stored bytes.
    val keyPair: P256KeyPair get() = P256KeyPair(publicKey.copyOf(), privateKey.copyOf())

    // A null value means not attached. `attaching` reserves the single slot while a suspend call
    // runs outside the lock, and `closed` is never reset.
    private var attachmentGeneration: Long? = null
    private var attaching = false
    private var closed = false
    private val attachmentLock = Any()

    suspend fun attachForeground(
        graphScope: CoroutineScope,
        ingress: IntervalCommandIngress,
        responder: TimeEchoResponder,
        echoSink: TimeEchoSink,
        hintSink: StateHintSink,
    ): Long {
        // Throws IllegalStateException if the owner is closed, an attach is already in flight, or
        // a generation is already held, so at most one attachment exists at a time.
        synchronized(attachmentLock) {
            check(!closed && !attaching && attachmentGeneration == null)
            attaching = true
        }
        // The suspend call runs outside the lock. On failure the reservation is released, so a
        // later attach can retry, and the original exception is rethrown.
        val generation = runCatching {
            realtime.attachForeground(graphScope, ingress, responder, echoSink, hintSink)
        }.onFailure { synchronized(attachmentLock) { attaching = false } }.getOrThrow()
        synchronized(attachmentLock) {
            attaching = false
            // If close ran mid-attach, its fence ran while no generation was recorded, so the new
            // generation is detached here before failing.
            if (closed) {
                realtime.detachForeground(generation)
                throw IllegalStateException("owner closed during foreground attachment")
            }
            attachmentGeneration = generation
        }
        return generation
    }

    fun keepRealtime(
        scope: CoroutineScope,
        active: StateFlow<Boolean>,
        eligible: () -> Boolean,
    ): Job = connection.run(scope, active) {
        // Eligibility requires a held generation, no attach in flight and an open owner.
        // eligible() is called only after those lock-protected checks pass.
        synchronized(attachmentLock) { !closed && attachmentGeneration != null && !attaching } && eligible()
    }

    // Only the current generation is detached. If attach returned 3, a stale detachForeground(2)
    // does nothing.
    fun detachForeground(generation: Long) {
        synchronized(attachmentLock) {
            val current = attachmentGeneration
            if (current == generation) {
                realtime.detachForeground(generation)
                // Message fencing follows the coordinator detach, and both happen before the
                // generation is cleared under the lock.
                connection.fenceMessages()
                attachmentGeneration = null
            }
        }
    }

    suspend fun close(): Boolean {
        // Setting closed under the lock makes any later attach fail its check, lets an in-flight
        // attach see the flag, and turns keepRealtime eligibility false.
        synchronized(attachmentLock) {
            closed = true
            realtime.fenceForeground()
            attachmentGeneration = null
        }
        // The link is closed outside the lock, and its result is returned unchanged.
        return connection.close()
    }
}

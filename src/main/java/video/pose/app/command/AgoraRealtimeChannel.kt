/*
 * Adapts an Agora RTM client to the RealtimeChannel contract: login, token renewal, channel
 * subscription, three kinds of publish, logout and release. A process-wide claim lets only one
 * instance create an SDK client. Each instance gates its work on a one-way `fenced` flag and a
 * `renewalReserved` flag. Every SDK call goes through `await`, which counts it in `pendingCalls`
 * and turns the SDK callback into a suspending Boolean. A renewal must call `settleForRenewal`
 * before `renewAdmitted`. `logout` waits for the count to reach zero, and `release` refuses to run
 * while it is above zero.
 */
package video.pose.app.command

import android.content.Context

import androidx.annotation.VisibleForTesting

import io.agora.rtm.LinkStateEvent
import io.agora.rtm.MessageEvent
import io.agora.rtm.PublishOptions
import io.agora.rtm.ResultCallback
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmConfig
import io.agora.rtm.RtmConstants
import io.agora.rtm.RtmConstants.RtmLinkState
import io.agora.rtm.RtmEventListener
import io.agora.rtm.RtmLogConfig
import io.agora.rtm.SubscribeOptions

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

import video.pose.app.control.OwnedRtmSdk
import video.pose.app.service.PoseBattery
import video.pose.app.v2link.AgoraRtmV2Link
import video.pose.app.v2link.RtmV2Link
import video.pose.core.command.CommandHint
import video.pose.core.command.RealtimeChannel
import video.pose.core.command.RealtimeLink
import video.pose.core.net.UplinkPriority
import io.agora.rtm.ErrorInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The primary constructor is private so callers choose either the real SDK factory or an injected
 * test factory; `priority`, when present, wraps every publish.
 */
class AgoraRealtimeChannel private constructor(
    private val priority: UplinkPriority?,
    private val onEvent: (String, Map<String, String>) -> Unit,
    private val clientFactory: (String, String, RtmEventListener) -> RtmClient
) : RealtimeChannel {
    /**
     * The production path creates the real client with SDK logging limited to WARN and above, with
     * this instance's listener attached at creation.
     */
    constructor(
        context: Context,
        priority: UplinkPriority? = null,
        onEvent: (kind: String, fields: Map<String, String>) -> Unit = { _, _ -> }
    ) : this(priority, onEvent, { appId, userId, listener ->
        val log = RtmLogConfig()
        log.setLevel(RtmConstants.RtmLogLevel.WARN)
        RtmClient.create(
            RtmConfig.Builder(appId, userId)
                .eventListener(listener)
                .logConfig(log)
                .build()
        )
    })

    /** Builds with an injected client factory and a no-op event sink. */
    @VisibleForTesting
    internal constructor(clientFactory: (String, String, RtmEventListener) -> RtmClient) :
        this(null, { _, _ -> }, clientFactory)

    companion object {
        // This fixed value is emitted on `tokenExpiring` each time the SDK warns that the token
        // will expire, whatever token it reports.
        const val TOKEN_EXPIRY_HEADROOM_SECONDS = 30L
        // `await` refuses a new SDK call and returns false when 16 calls are already outstanding,
        // without ever invoking the SDK.
        private const val MAX_PENDING_CALLS = 16
        // The companion holds this flag, so it is shared by every instance in the process.
        private val processClaim = AtomicBoolean(false)

        fun linkOf(state: RtmLinkState): RealtimeLink = when (state) {
            RtmLinkState.IDLE -> RealtimeLink.IDLE
            RtmLinkState.CONNECTING -> RealtimeLink.CONNECTING
            RtmLinkState.CONNECTED -> RealtimeLink.CONNECTED
            // Both DISCONNECTED and SUSPENDED surface as RECONNECTING, so callers cannot tell them
            // apart; the `when` is exhaustive over the SDK enum.
            RtmLinkState.DISCONNECTED, RtmLinkState.SUSPENDED -> RealtimeLink.RECONNECTING
            RtmLinkState.FAILED -> RealtimeLink.FAILED
        }
    }

    // Only one instance per process may hold the SDK create claim at a time; the claim is
    // given back only by a successful release.
    @Volatile private var client: RtmClient? = null
    /**
     * `selfUserId` and `appIdInUse` record the identity the client was created for; `clientFor`
     * rejects a login under any other identity rather than reusing the client.
     */
    @Volatile private var selfUserId: String? = null
    @Volatile private var appIdInUse: String? = null
    @Volatile private var fenced = false
    /**
     * This field is written only on the main dispatcher, in `clientFor` and `release`, and it
     * records whether this instance took the process claim.
     */
    private var claimed = false

    /**
     * `onMessage` only fires for MESSAGE-type channels, while `onInbound` sees every decodable
     * message.
     */
    @Volatile var onMessage: ((channel: String, text: String) -> Unit)? = null
    @Volatile var onInbound: ((RtmInboundMessage) -> Unit)? = null
    private val subscribed: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * The counter is a StateFlow so `logout` and `settleForRenewal` can suspend with `first { it
     * == 0 }` until outstanding calls drain; `callLock` makes the cap check and the increment one
     * step.
     */
    private val pendingCalls = MutableStateFlow(0)
    private val callLock = Any()
    /** Set while a token renewal waits for in-flight calls to drain. */
    @Volatile private var renewalReserved = false

    internal val pendingSdkCalls: Int get() = pendingCalls.value

    private val _link = MutableStateFlow(RealtimeLink.IDLE)
    override val link: StateFlow<RealtimeLink> = _link.asStateFlow()
    /**
     * `tryEmit` never suspends the SDK thread; with no replay, an emission made while nobody
     * collects is lost.
     */
    private val _tokenExpiring = MutableSharedFlow<Long>(extraBufferCapacity = 4)
    override val tokenExpiring: Flow<Long> = _tokenExpiring

    internal val listener = object : RtmEventListener {
        override fun onLinkStateEvent(e: LinkStateEvent) {
            // Once fenced, link changes no longer move `_link`, so the IDLE set by `fence` stays
            // put.
            if (fenced) return
            val mapped = linkOf(e.currentState)
            // The mapped state is stored before the event sink is told, so an observer reacting to
            // the event already sees the new link value.
            _link.value = mapped
            onEvent(
                "rtm-link",
                mapOf(
                    "state" to e.currentState.name,
                    "was" to e.previousState.name,
                    "reason" to (e.reason ?: ""),
                    "channels" to e.affectedChannels.joinToString(",")
                )
            )
        }

        override fun onMessageEvent(e: MessageEvent) {
            if (fenced) return
            // Only String and ByteArray payloads are handled; a ByteArray is decoded as UTF-8, and
            // any other payload is dropped before battery accounting.
            val text = when (val data = e.message?.data) {
                is String -> data
                is ByteArray -> data.decodeToString()
                else -> return
            }
            val kind = e.channelType?.name ?: "?"
            // The battery record takes the decoded text's character count, not the byte size of
            // the payload.
            PoseBattery.rtmInbound(kind, e.customType, text.length)
            onInbound?.let {
                // A failure thrown by `onInbound` is swallowed so that `onMessage` still runs for
                // the same event.
                runCatching {
                    it(
                        RtmInboundMessage(
                            channelType = e.channelType,
                            channelName = e.channelName,
                            publisherId = e.publisherId,
                            customType = e.customType,
                            text = text
                        )
                    )
                }
            }
            if (e.channelType != RtmConstants.RtmChannelType.MESSAGE) return
            onMessage?.invoke(e.channelName, text)
        }

        override fun onTokenPrivilegeWillExpire(token: String?) {
            if (fenced) return
            _tokenExpiring.tryEmit(TOKEN_EXPIRY_HEADROOM_SECONDS)
        }
    }

    /**
     * A plain login admits unconditionally; `owned` exposes the variant that takes a
     * caller-supplied admit check.
     */
    override suspend fun login(appId: String, userId: String, token: String): Boolean =
        loginAdmitted(appId, userId, token) { true }

    private suspend fun loginAdmitted(
        appId: String,
        userId: String,
        token: String,
        admit: () -> Boolean
    ): Boolean = withContext(Dispatchers.Main.immediate) {
        // Login is refused while fenced, while a renewal holds its reservation, or while any SDK
        // call is outstanding.
        if (fenced || renewalReserved || pendingCalls.value != 0) return@withContext false
        if (!admit()) return@withContext false
        // `clientFor` returns null for an identity mismatch, a claim held elsewhere, or a failed
        // creation, and all of these count as a refused login.
        val rtm = clientFor(appId, userId) ?: return@withContext false
        // `admit` is checked again after client creation because the caller's condition may have
        // changed, and the client stays cached either way.
        if (fenced || !admit()) return@withContext false
        // CONNECTING is set before the SDK call, FAILED on refusal; on success the final state
        // comes from the listener's link events.
        _link.value = RealtimeLink.CONNECTING
        val ok = await { rtm.login(token, it) }
        if (!ok) _link.value = RealtimeLink.FAILED
        ok
    }

    override suspend fun renew(token: String): Boolean {
        settleForRenewal()
        return renewAdmitted(token) { true }
    }

    // Main-thread check and set are one lifecycle edge: publish cannot pass after claim, and an
    // in-flight call cannot clear the claim late.
    private suspend fun settleForRenewal() {
        // The reservation is set on the main dispatcher before the wait, so publish, subscribe and
        // login begin refusing while earlier calls finish.
        withContext(Dispatchers.Main.immediate) { renewalReserved = true }
        // This wait runs on the caller's context; it suspends until every call counted by `await`
        // has completed.
        pendingCalls.first { it == 0 }
    }

    private suspend fun renewAdmitted(token: String, admit: () -> Boolean): Boolean =
        withContext(Dispatchers.Main.immediate) {
            // The reservation must still be held, which fails if `logout` cleared it during the
            // drain.
            if (fenced || !renewalReserved || pendingCalls.value != 0) {
                return@withContext false
            }
            val rtm = client ?: return@withContext false
            if (_link.value != RealtimeLink.CONNECTED) return@withContext false
            if (!admit()) return@withContext false
            // The reservation is cleared inside `callLock`, just before the counter drops, when
            // the SDK reports either success or failure.
            await(completed = { renewalReserved = false }) { rtm.renewToken(token, it) }
        }

    override suspend fun subscribe(channels: Set<String>) {
        withContext(Dispatchers.Main.immediate) {
            if (fenced || renewalReserved) return@withContext
            val rtm = client ?: return@withContext
            channels.forEach { channel ->
                if (fenced || renewalReserved) return@withContext
                // Adding before the call stops a concurrent subscribe to the same channel; a
                // failed subscribe removes the name so it can be retried.
                if (subscribed.add(channel)) {
                    // Receive message events for this channel.
                    val options = SubscribeOptions().apply { setWithMessage(true) }
                    val ok = await { rtm.subscribe(channel, options, it) }
                    if (!ok) subscribed.remove(channel)
                }
            }
        }
    }

    override suspend fun unsubscribe(channels: Set<String>) {
        withContext(Dispatchers.Main.immediate) {
            if (fenced || renewalReserved) return@withContext
            val rtm = client ?: return@withContext
            channels.forEach { channel ->
                if (fenced || renewalReserved) return@withContext
                // A channel is forgotten only when the SDK confirms the unsubscribe; on failure it
                // stays in `subscribed`.
                if (await { rtm.unsubscribe(channel, it) }) subscribed.remove(channel)
            }
        }
    }

    override suspend fun publish(channel: String, hint: CommandHint): Boolean =
        withContext(Dispatchers.Main.immediate) { priority?.control { sendCommand(channel, hint) } ?: sendCommand(channel, hint) }

    private suspend fun sendCommand(channel: String, hint: CommandHint): Boolean {
        if (fenced || renewalReserved) return false
        val rtm = client ?: return false
        if (_link.value != RealtimeLink.CONNECTED) return false
        // Commands and state use separate custom types, so receivers can tell them apart by
        // `customType` on the inbound message.
        val options = PublishOptions().apply { setCustomType("pose.video/command") }
        return await { rtm.publish(channel, hint.encode(), options, it) }
    }

    override suspend fun publishState(channel: String, text: String): Boolean =
        withContext(Dispatchers.Main.immediate) { priority?.control { sendState(channel, text) } ?: sendState(channel, text) }

    private suspend fun sendState(channel: String, text: String): Boolean {
        if (fenced || renewalReserved) return false
        val rtm = client ?: return false
        if (_link.value != RealtimeLink.CONNECTED) return false
        val options = PublishOptions().apply { setCustomType("pose.video/state") }
        return await { rtm.publish(channel, text, options, it) }
    }

    /**
     * Publish [text] to [target] with the given [channelType] and [customType], behind the same
     * renewal quiescence.
     */
    suspend fun publishTo(
        target: String,
        text: String,
        channelType: RtmConstants.RtmChannelType,
        customType: String
    ): Boolean =
        withContext(Dispatchers.Main.immediate) { priority?.control { sendTo(channelType, customType, target, text) } ?: sendTo(channelType, customType, target, text) }

    private suspend fun sendTo(
        channelType: RtmConstants.RtmChannelType,
        customType: String,
        target: String,
        text: String
    ): Boolean {
        // Same gating as the other sends; only the channel type and custom type here come from the
        // caller.
        if (fenced || renewalReserved) return false
        val rtm = client ?: return false
        if (_link.value != RealtimeLink.CONNECTED) return false
        val options = PublishOptions().apply {
            setChannelType(channelType)
            setCustomType(customType)
        }
        return await { rtm.publish(target, text, options, it) }
    }

    /** One-way local fence: drops callbacks and refuses further SDK calls. */
    fun fence() {
        fenced = true
        onInbound = null
        onMessage = null
        // IDLE is set last; the listener's fence check then keeps later SDK link events from
        // overwriting it.
        _link.value = RealtimeLink.IDLE
    }

    /** Capability view of this channel for [selfDeviceId]. */
    fun owned(selfDeviceId: String): OwnedRtmSdk = object : OwnedRtmSdk {
        override val link: StateFlow<RealtimeLink> = this@AgoraRealtimeChannel.link
        override val tokenExpiring: Flow<Long> = this@AgoraRealtimeChannel.tokenExpiring
        // Each call to `owned` builds a new message link over this channel for the given device
        // id.
        override val messages: RtmV2Link = AgoraRtmV2Link(this@AgoraRealtimeChannel, selfDeviceId)
        // The capability view exposes the admit-checked login and the two renewal steps
        // separately, so its caller drives the renewal order.
        override suspend fun login(appId: String, userId: String, token: String, admit: () -> Boolean) =
            this@AgoraRealtimeChannel.loginAdmitted(appId, userId, token, admit)
        override suspend fun settleForRenewal() = this@AgoraRealtimeChannel.settleForRenewal()
        override suspend fun renew(token: String, admit: () -> Boolean) =
            this@AgoraRealtimeChannel.renewAdmitted(token, admit)
        override fun fence() = this@AgoraRealtimeChannel.fence()
        override suspend fun logout() = this@AgoraRealtimeChannel.logout()
        override suspend fun release() = this@AgoraRealtimeChannel.release()
    }

    /** Drain accepted completions (including failures), then log out of the SDK. */
    override suspend fun logout() {
        // Every outstanding call must finish, failures included, before logout touches the
        // reservation or the SDK.
        pendingCalls.first { it == 0 }
        withContext(Dispatchers.Main.immediate) {
            // Clearing the reservation here makes a renewal still in its drain fail its
            // `renewalReserved` check.
            renewalReserved = false
            subscribed.clear()
            val rtm = client
            if (rtm == null) {
                _link.value = RealtimeLink.IDLE
            } else {
                // A refused SDK logout throws IllegalStateException and leaves `_link` unchanged.
                check(await { rtm.logout(it) }) { "RTM logout refused" }
                _link.value = RealtimeLink.IDLE
            }
        }
    }

    /** Returns true when the SDK client was released or no create claim was held. */
    suspend fun release(): Boolean = withContext(Dispatchers.Main.immediate) {
        // Fencing comes first, so even a refused release leaves the channel fenced for good.
        fence()
        // Refuse release while an accepted completion is unfinished.
        if (pendingCalls.value != 0) return@withContext false
        // With no client, release succeeds only if this instance holds no claim; a claim kept
        // after failed creation makes this return false, and the process claim stays taken.
        val rtm = client ?: return@withContext !claimed
        try {
            rtm.release()
        } catch (cause: Throwable) {
            // VM errors and ThreadDeath are rethrown; any other failure keeps the client and the
            // claim so nothing else can create a client.
            when (cause) {
                is VirtualMachineError, is ThreadDeath -> throw cause
                // Keep the client and the process claim fenced.
                else -> return@withContext false
            }
        }
        subscribed.clear()
        client = null
        selfUserId = null
        appIdInUse = null
        // The process claim is given back only here, after the SDK client was released.
        if (claimed) {
            processClaim.set(false)
            claimed = false
        }
        true
    }

    private fun clientFor(appId: String, userId: String): RtmClient? {
        // An existing client is reused only for the same app id and user id; any other identity
        // returns null instead of replacing it.
        client?.let { existing ->
            if (selfUserId != userId || appIdInUse != appId) {
                return null
            }
            return existing
        }
        // A claim already held by this instance, for example after a failed creation, blocks any
        // second attempt.
        if (claimed || !processClaim.compareAndSet(false, true)) return null
        claimed = true
        return try {
            clientFactory(appId, userId, listener).also {
                client = it
                selfUserId = userId
                appIdInUse = appId
            }
        } catch (cause: Throwable) {
            // The event carries a fixed message rather than the exception's text.
            when (cause) {
                is VirtualMachineError, is ThreadDeath -> throw cause
                else -> onEvent(
                    "rtm-create-failed",
                    mapOf("error" to "SDK construction failed; ownership quarantined")
                )
            }
            null
        }
    }

    private suspend fun await(
        completed: () -> Unit = {},
        block: (ResultCallback<Void>) -> Unit
    ): Boolean {
        // The cap check and the increment share the lock, so two callers cannot both pass at 15
        // and push the count past 16.
        synchronized(callLock) {
            if (pendingCalls.value >= MAX_PENDING_CALLS) return false
            pendingCalls.value = pendingCalls.value + 1
        }
        return awaitRtmVoid(block, {
            // `completed` runs under the same lock as the decrement, so a renewal clears its
            // reservation before the count can read zero.
            synchronized(callLock) {
                completed()
                pendingCalls.value = pendingCalls.value - 1
            }
        }) { kind, _ ->
            // Only the kind is reported; the error detail is not forwarded.
            onEvent(kind, mapOf("error" to "SDK operation failed"))
        }
    }
}

/**
 * `finished` ensures the completion and any resume run at most once, even if the SDK calls back
 * twice or `block` throws after calling back.
 */
suspend fun awaitRtmVoid(
    block: (ResultCallback<Void>) -> Unit,
    completed: () -> Unit = {},
    report: (category: String, detail: String) -> Unit = { _, _ -> },
): Boolean = suspendCancellableCoroutine { continuation ->
    val finished = AtomicBoolean(false)
    val callback = object : ResultCallback<Void> {
        override fun onSuccess(responseInfo: Void?) {
            if (finished.compareAndSet(false, true)) {
                completed()
                // If the coroutine was cancelled, `completed` still runs, so the pending count
                // still falls, but nothing is resumed or reported.
                if (continuation.isActive) {
                    continuation.resume(true)
                }
            }
        }

        override fun onFailure(errorInfo: ErrorInfo?) {
            if (finished.compareAndSet(false, true)) {
                completed()
                if (continuation.isActive) {
                    report("rtm-call-failed", errorInfo?.toString() ?: "unknown")
                    continuation.resume(false)
                }
            }
        }
    }
    try {
        // Only an Exception thrown by `block` is handled, as a failure reported under
        // "rtm-call-threw"; an Error propagates out.
        block(callback)
    } catch (exception: Exception) {
        if (finished.compareAndSet(false, true)) {
            completed()
            if (continuation.isActive) {
                report("rtm-call-threw", exception.message ?: exception::class.simpleName ?: "unknown")
                continuation.resume(false)
            }
        }
    }
}

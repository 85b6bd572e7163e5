package video.pose.core.command

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.log.EventLog
import video.pose.core.log.EventType
import video.pose.core.log.kv
import video.pose.core.util.Clock

/**
 * Keeps the camera and rider control legs converging while they lack a direct
 * route.
 *
 * Each armed leg runs a loop that converges it at most once per
 * [controlPollInterval]. Realtime push is the LATENCY accelerator: command hints
 * and state messages travel over the realtime channel, while polling still
 * converges each armed leg on its own schedule. An integration runs BOTH.
 */
class ControlPlane(
    private val channel: RealtimeChannel,
    private val selfDeviceId: String,
    private val tokens: suspend () -> RealtimeToken?,
    private val clock: Clock,
    private val log: EventLog,
    /** Tunables. */
    private val config: Config = Config(),
) {
    data class Config(
        /** Poll interval for a leg without a session, and the backoff while the
         *  realtime link is up. */
        val livePollMs: Long = 5_000L,
        /** Poll ceiling for an idle leg. */
        val idlePollMs: Long = 30_000L,
        /** Poll interval while the realtime link is up. */
        val linkedPollMs: Long = 30_000L,
        /** Grace period after the last leg activity; also how long the connection
         *  loop waits between passes while connected. */
        val activityWindowMs: Long = 60_000L,
        /** Reconnect backoff bounds. */
        val loginRetryMinMs: Long = 5_000L,
        val loginRetryMaxMs: Long = 60_000L,
        /** How long we keep re-offering a hint that failed to publish. */
        val hintRetryMs: Long = 60_000L,
    )

    /** Monitoring snapshot. `...NextPollMs` is the delay before the named leg's
     *  next poll. */
    data class State(
        val cameraArmed: Boolean = false,
        val riderArmed: Boolean = false,
        val cameraSession: String? = null,
        val riderSession: String? = null,
        val link: RealtimeLink = RealtimeLink.IDLE,
        val reason: String = "idle",
        val cameraNextPollMs: Long? = null,
        val riderNextPollMs: Long? = null,
        val channelCount: Int = 0,
        val tokenFetches: Int = 0,
        val lastError: String? = null,
    ) {
        val armed: Boolean get() = cameraArmed || riderArmed
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Converges one leg; a thrown exception is logged and the loop goes on.
     *  The defaults do nothing until set. */
    var converge: suspend (Leg, reason: String) -> Unit = {_, _ -> }

    /** Receives a non-hint message from a session channel this device wants. */
    var onStateMessage: suspend (channel: String, text: String) -> Unit = {_, _ -> }

    /** The LTK shared with [deviceId], or null if the two are not paired. */
    var sealKey: suspend (deviceId: String) -> ByteArray? = { null }

    /** Receives an authenticated sealed command addressed to this camera. */
    var onSealedCommand: suspend (CommandProjection) -> Unit = {}

    /** One leg's mutable scheduling state. [wake] is a CONFLATED slot so any number
     *  of producers set a single "something to consider". */
    internal class LegState {
        @Volatile var facts: InternetControlFacts = InternetControlFacts.IDLE
        @Volatile var armed: Boolean = false
        @Volatile var disarmPass: Boolean = false
        @Volatile var lastActivityAt: Long = 0L
        @Volatile var backoffMs: Long = 0L
        @Volatile var lastPollMs: Long? = null
        val wake = Channel<Unit>(Channel.CONFLATED)
    }

    private val legs: Map<Leg, LegState> = mapOf(
        Leg.CAMERA to LegState(),
        Leg.RIDER to LegState(),
    )

    /** Feed a leg's freshly derived facts; retunes that leg only. */
    fun observe(leg: Leg, facts: InternetControlFacts) {
        val s = legs.getValue(leg)
        // Identical facts are a no-op: no wake, no publish, no activity.
        if (facts == s.facts) return
        val was = s.facts
        val wasArmed = s.armed
        s.facts = facts
        val isArmed = facts.wantsInternet
        s.armed = isArmed

        // Arming or disarming, a new session, or a capture start counts as
        // activity and resets the leg's backoff.
        val sessionChanged = was.sessionId != facts.sessionId
        val captureStarted = facts.captureActive && !was.captureActive
        if (isArmed != wasArmed || sessionChanged || captureStarted) noteActivityLocked(s)

        if (isArmed && !wasArmed) {
            s.disarmPass = false
            // Example: 3 internet peers and 1 direct peer give "no direct route to 2 peer(s)".
            reason = "no direct route to ${facts.internetPeers - facts.directPeers} peer(s)"
            plog(
                leg, facts.sessionId, "control-armed",
                "internetPeers" to facts.internetPeers,
                "directPeers" to facts.directPeers,
            )
        } else if (!isArmed && wasArmed) {
            // The leg's loop runs exactly one more converge pass with reason "route back" when it
            // next sees the leg disarmed, then idles.
            s.disarmPass = true
            reason = "direct route back"
            plog(leg, was.sessionId, "control-disarmed")
        }
        // Wakes the leg even when its armed state is unchanged, so it recomputes its poll interval
        // from the new facts.
        s.wake.trySend(Unit)
        publish()
        // Session membership changes what must be SUBSCRIBED, not just what is
        // polled.
        if (isArmed != wasArmed || was.sessionId != facts.sessionId) connectionWake.trySend(Unit)
    }

    /** Counts as activity on one leg and wakes its loop. */
    fun nudge(leg: Leg) {
        val s = legs.getValue(leg)
        noteActivityLocked(s)
        s.wake.trySend(Unit)
        publish()
    }

    /** A hint says something changed; every armed leg on its session converges. */
    private suspend fun onHint(hint: CommandHint) {
        legs.forEach { (leg, s) ->
            if (s.armed && s.facts.sessionId == hint.sessionId) convergeSafely(leg, "hint")
        }
    }

    private fun noteActivityLocked(s: LegState) {
        s.lastActivityAt = clock.nowMillis()
        s.backoffMs = 0L
    }

    private fun plog(leg: Leg, sessionId: String?, phase: String, vararg extra: Pair<String, Any>) {
        log.log(
            EventType.INTERNET_LINK,
            sessionId = sessionId,
            details = kv("phase" to phase, "leg" to leg.name.lowercase(), *extra),
        )
    }

    private fun drain(s: LegState) {
        while (s.wake.tryReceive().isSuccess) { /* coalesce */ }
    }

    /** Camera leg loop. */
    suspend fun runCameraLoop() = runLoop(Leg.CAMERA)

    /** Rider leg loop. */
    suspend fun runRiderLoop() = runLoop(Leg.RIDER)

    private suspend fun runLoop(leg: Leg) {
        val s = legs.getValue(leg)
        while (currentCoroutineContext().isActive) {
            if (!s.armed) {
                if (s.disarmPass) {
                    s.disarmPass = false
                    // Cleared so the published next-poll value disappears, and so the next
                    // arming's first pass is reported as "armed" rather than "poll".
                    s.lastPollMs = null
                    publish()
                    convergeSafely(leg, "route back")
                }
                // Disarmed legs have nothing to retune: drain stale wakes and
                // idle for free.
                drain(s)
                // Re-checked after the drain: an arming in `observe` between the first check and
                // `drain` had its wake consumed, so blocking here unconditionally could leave a
                // freshly armed leg asleep.
                if (!s.armed) s.wake.receive()
                continue
            }
            // Pending wakes collapse into the one observation just made.
            drain(s)
            // A disarm that landed between the loop's first check and `drain` also lost its wake;
            // starting over sends the leg down the disarmed branch so its final "route back" pass
            // still runs.
            if (!s.armed) continue

            val reason = if (s.lastPollMs == null) "armed" else "poll"
            convergeSafely(leg, reason)
            val wait = nextPollMs(s)
            s.lastPollMs = wait
            publish()
            // Sleeps until the next poll or an earlier wake.
            withTimeoutOrNull(wait) { s.wake.receive() }
        }
    }

    private fun nextPollMs(s: LegState): Long {
        if (s.facts.sessionId == null) {
            // Without a session the leg polls at the live rate.
            s.backoffMs = config.livePollMs
            return config.livePollMs
        }
        val linked = channel.link.value == RealtimeLink.CONNECTED
        val next = controlPollInterval(
            clock.nowMillis(),
            s.lastActivityAt,
            s.facts.captureActive,
            s.backoffMs,
            linked,
            config,
        )
        // While linked, the carried backoff is pinned at `livePollMs` rather than taking the
        // returned interval.
        s.backoffMs = if (linked) config.livePollMs else next
        return next
    }

    private suspend fun convergeSafely(leg: Leg, reason: String) {
        try {
            converge(leg, reason)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.log(
                EventType.INTERNET_LINK,
                details = kv(
                    "phase" to "control-pass-failed",
                    "leg" to leg.name.lowercase(),
                    "error" to (e.message ?: e::class.simpleName ?: "unknown"),
                ),
            )
        }
    }

    // ------------------------------------------------------------ lifecycle

    private val jobs = mutableListOf<Job>()

    fun start(scope: CoroutineScope) {
        // Starting twice is ignored; `stop` clears the jobs, so the plane can be started again.
        if (jobs.isNotEmpty()) return
        jobs += scope.launch { channel.link.collect { onLink(it) } }
        jobs += scope.launch { channel.tokenExpiring.collect { onTokenExpiring() } }
        jobs += scope.launch { connectionLoop() }
    }

    suspend fun stop() {
        jobs.forEach { it.cancel() }
        jobs.clear()
        // Logout runs under the mutex so it cannot interleave with a login or channel sync. Any
        // failure is ignored.
        runCatching { syncMutex.withLock { channel.logout(); linkedChannels = emptySet() } }
        // An explicit stop disarms every leg immediately.
        legs.values.forEach { s ->
            s.facts = InternetControlFacts.IDLE
            s.armed = false
            s.disarmPass = false
            s.lastPollMs = null
        }
        publish()
    }

    // ------------------------------------------------------- realtime channel

    /** Serializes login, renewal and channel-set changes against one another. */
    private val syncMutex = Mutex()

    /** CONFLATED: wakes for connection state coalesce rather than queue. */
    private val connectionWake = Channel<Unit>(Channel.CONFLATED)

    /** Subscriptions this process believes the server currently holds. */
    private var linkedChannels: Set<String> = emptySet()

    /** Last link-level failure; link state itself is published separately. */
    private var lastError: String? = null

    private var tokenFetches = 0

    /** Set by [onTokenExpiring]; the connection loop renews on its next pass. */
    private var renewRequested = false

    /** Hints that failed to publish, keyed by command id, with the time they were owed. */
    private val owedHints = LinkedHashMap<String, Pair<CommandHint, Long>>()

    /** Human-readable cause of the latest arming change. */
    private var reason = "idle"

    internal fun onLink(link: RealtimeLink) {
        if (link == RealtimeLink.FAILED) lastError = "rtm link failed"
        // A dropped connection takes every subscription with it. Forgetting that
        // here is what makes the next sync re-subscribe rather than assume.
        if (link != RealtimeLink.CONNECTED) linkedChannels = emptySet()
        publish()
        // Both wake the connection loop.
        if (link == RealtimeLink.FAILED || link == RealtimeLink.CONNECTED) {
            connectionWake.trySend(Unit)
        }
    }

    /** Marks the credential stale and wakes the connection loop. */
    internal fun onTokenExpiring() {
        renewRequested = true
        connectionWake.trySend(Unit)
    }

    private suspend fun connectionLoop() {
        var retryMs = config.loginRetryMinMs
        while (currentCoroutineContext().isActive) {
            if (!state.value.armed) {
                // A pending renewal is dropped because the link is logged out; the next arming
                // does a full login.
                renewRequested = false
                retryMs = config.loginRetryMinMs
                // Nothing is armed: log out and forget the subscriptions.
                if (channel.link.value != RealtimeLink.IDLE) {
                    runCatching { syncMutex.withLock { channel.logout(); linkedChannels = emptySet() } }
                    publish()
                }
                connectionWake.receive()
                continue
            }

            val connected = channel.link.value == RealtimeLink.CONNECTED
            if (!connected || renewRequested) {
                if (syncConnection()) {
                    retryMs = config.loginRetryMinMs
                    // The request stays set after a failed attempt, so the next pass tries to
                    // renew again.
                    renewRequested = false
                }
            }

            // Owed hints are retried only after the subscribed set matches the wanted set, because
            // each retry is filtered against `linkedChannels`.
            if (syncChannels()) publishOwedHints()

            // Connected: wait out the activity window; otherwise back off.
            val wait = if (channel.link.value == RealtimeLink.CONNECTED) config.activityWindowMs else retryMs
            withTimeoutOrNull(wait) { connectionWake.receive() }
            // Grows only when the wait ends without a connection. Example with defaults: 5000,
            // 10000, 20000, 40000, then 60000 from there on. It resets to the minimum after a
            // successful sync or while nothing is armed.
            retryMs = if (channel.link.value == RealtimeLink.CONNECTED) retryMs
            else minOf(retryMs * 2, config.loginRetryMaxMs)
        }
    }

    /** Fetches a token and (re)authenticates. Returns whether the link is up. */
    private suspend fun syncConnection(): Boolean = syncMutex.withLock {
        val token = try {
            tokens()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // A null token and a throwing token source are handled the same way.
        if (token == null) {
            lastError = "no token"
            publish()
            return@withLock false
        }
        // Counts only tokens actually returned, including ones rejected by the check below.
        tokenFetches += 1
        // A token for some other user, or a blank one, is never sent to the server.
        if (token.userId != selfDeviceId || token.token.isBlank() || token.appId.isBlank()) {
            lastError = "token is not for this device"
            publish()
            return@withLock false
        }
        val ok = try {
            // Renewal is used only on a live link; with no connection a renewal request turns into
            // a full login.
            if (renewRequested && channel.link.value == RealtimeLink.CONNECTED) {
                channel.renew(token.token)
            } else {
                channel.login(token.appId, token.userId, token.token)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        if (ok) {
            // Every subscription is treated as lost after a successful login or renewal, so the
            // next `syncChannels` subscribes every wanted channel again.
            linkedChannels = emptySet()
            lastError = null
        } else {
            lastError = "rtm login failed"
        }
        publish()
        ok
    }

    /** Brings the subscribed set to exactly the sessions worth hearing
     *  about; diffing keeps the set bounded across back-to-back sessions. */
    private suspend fun syncChannels(): Boolean = syncMutex.withLock {
        // Subscriptions are only changed on a connected link.
        if (channel.link.value != RealtimeLink.CONNECTED) return@withLock false
        val wanted = desiredChannels()
        // Example: linked {a, b} and wanted {b, c} give add {c} and drop {a}. The recorded set
        // changes only if both calls succeed; any failure keeps the old set, so the next pass
        // recomputes the same diff.
        val add = wanted - linkedChannels
        val drop = linkedChannels - wanted
        try {
            if (add.isNotEmpty()) channel.subscribe(add)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return@withLock false
        }
        try {
            if (drop.isNotEmpty()) channel.unsubscribe(drop)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return@withLock false
        }
        linkedChannels = wanted
        publish()
        true
    }

    /**
     * Both legs on one session give a single channel.
     */
    private fun desiredChannels(): Set<String> =
        legs.values.filter(LegState::armed)
            .mapNotNull { it.facts.sessionId }
            .toSet()

    suspend fun notify(record: ControlCommandRecord, accepted: CommandProjection): Boolean {
        // Only commands that were durably accepted are announced.
        if (!accepted.durablyAccepted) return false

        // Hints are sent ONLY on armed channels.
        if (!state.value.armed) return false
        // Session must be one an armed leg wants; otherwise no hint goes out and none is owed.
        if (record.sessionId !in desiredChannels()) return false
        val hint = hintFor(record, accepted)
        // A hint that cannot be sent now is owed to a later pass.
        if (channel.link.value != RealtimeLink.CONNECTED) {
            owe(hint)
            return false
        }
        if (send(hint, "rtm-hint")) return true

        owe(hint)
        return false
    }

    /** The hint for [record]; a STOP_RUN also carries a sealed copy for each
     *  other target this device shares a key with. */
    private suspend fun hintFor(record: ControlCommandRecord, accepted: CommandProjection): CommandHint {
        val hint = CommandHint.of(record)
        if (record.type != "STOP_RUN") return hint
        // Targets are sorted so the sealed list has a stable order. A target whose key lookup
        // returns null or throws is left out, and the hint still goes out.
        val sealed = record.targets.filter { it != selfDeviceId }.sorted()
            .mapNotNull { target ->
                val key = try {
                    sealKey(target)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                key?.let { RtmCommandSeal.seal(record, accepted, target, it) }
            }
        // When no target could be sealed, the hint is sent exactly as `CommandHint.of` built it.
        return if (sealed.isNotEmpty()) hint.copy(sealed = sealed)
        else hint
    }

    private suspend fun send(hint: CommandHint, phase: String): Boolean {
        val ok = try {
            channel.publish(hint.sessionId, hint)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        log.log(
            EventType.INTERNET_LINK,
            sessionId = hint.sessionId,
            details = kv(
                "phase" to (if (ok) "$phase-published" else "$phase-publish-failed"),
                "commandId" to hint.commandId,
                "sealed" to hint.sealed.size.takeIf { it > 0 },
            ),
        )
        return ok
    }

    /** Keeps a failed hint for retry, moving it to the newest end; the set is
     *  bounded by [MAX_OWED_HINTS], oldest dropped first. */
    private fun owe(hint: CommandHint) {
        synchronized(owedHints) {
            // Removing first moves a re-owed command to the newest end, because a `LinkedHashMap`
            // keeps insertion order and plain reassignment would leave it in place.
            owedHints.remove(hint.commandId)
            owedHints[hint.commandId] = hint to clock.nowMillis()
            // The first key is the oldest entry. Example: owing a 17th distinct hint evicts the
            // earliest one.
            while (owedHints.size > MAX_OWED_HINTS) owedHints.remove(owedHints.keys.first())
        }
    }

    /** Retries owed hints on subscribed channels, first dropping those older than
     *  [Config.hintRetryMs]; a hint that publishes is no longer owed. */
    private suspend fun publishOwedHints() {
        val now = clock.nowMillis()
        // Snapshot taken under the lock because `send` suspends and cannot run inside
        // `synchronized`. Hints owed during the loop wait for the next pass.
        val due = synchronized(owedHints) {
            // Example: a hint owed at t=0 with `hintRetryMs` 60000 is still retried at t=60000 and
            // dropped at the first pass after that.
            owedHints.values.removeAll { now - it.second > config.hintRetryMs }
            owedHints.values.map { it.first }
        }
        for (h in due) {
            // If the link drops partway through, the rest stay owed until they publish or expire.
            if (channel.link.value != RealtimeLink.CONNECTED) return
            // A hint for a channel that is not subscribed is skipped, not dropped; it remains owed
            // until it expires.
            if (h.sessionId !in linkedChannels) continue
            if (send(h, "rtm-hint-retry")) {
                synchronized(owedHints) { owedHints.remove(h.commandId) }
            }
        }
    }

    /** Publish a STATE message on an armed session while the link is up. Push is
     *  latency-only. */
    suspend fun publishState(sessionId: String, text: String): Boolean {
        if (!state.value.armed) return false
        if (channel.link.value != RealtimeLink.CONNECTED) return false
        if (sessionId !in desiredChannels()) return false
        return try {
            channel.publishState(sessionId, text)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /** Handles a message received on [channelName]: hints are checked against
     *  their channel, anything else goes to [onStateMessage]. */
    suspend fun onMessage(channelName: String, text: String) {
        val hint = CommandHint.decode(text) ?: run {
            // Non-hint text reaches `onStateMessage` only for sessions an armed leg currently
            // wants.
            if (channelName in desiredChannels()) onStateMessage(channelName, text)
            return
        }
        // Correlated by CHANNEL as well as content: a hint from any other session
        // is stale or spoofed, and must not make this device converge on
        // something else's run.
        if (hint.sessionId != channelName) return
        log.log(
            EventType.INTERNET_LINK,
            sessionId = hint.sessionId,
            details = kv("phase" to "rtm-hint-received", "commandId" to hint.commandId),
        )
        // The sealed command is handed over before the converge pass that the same hint triggers.
        deliverSealed(hint)
        onHint(hint)
    }

    /** Opens a sealed command addressed to THIS camera and hands its projection
     *  to [onSealedCommand], or logs why not. Nothing is opened unless the camera
     *  leg is armed on the hint's session and the entry passes the seal's checks. */
    private suspend fun deliverSealed(hint: CommandHint) {
        if (hint.sealed.isEmpty()) return
        val cam = legs.getValue(Leg.CAMERA)
        if (!cam.armed || cam.facts.sessionId != hint.sessionId) return
        val entry = hint.sealed.firstOrNull { it.target == selfDeviceId } ?: return
        val now = clock.nowMillis()
        // When the seal's own checks reject the entry, no key lookup happens.
        val prejudice = RtmCommandSeal.rejection(hint, entry, selfDeviceId, now)
        val ltk = if (prejudice != null) null else try {
            // The key is looked up by the entry's issuer, not by the hint's sender channel.
            sealKey(entry.issuer)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // The logged reason is the seal rejection if there is one, then "no-pairing"; a null from
        // `open` with neither of those is logged as "bad-mac".
        val reason = prejudice ?: if (ltk == null) "no-pairing" else null
        val opened = ltk?.let { RtmCommandSeal.open(hint, entry, selfDeviceId, it, now) }
        if (opened == null) {
            log.log(
                EventType.INTERNET_LINK,
                sessionId = hint.sessionId,
                details = kv(
                    "phase" to "rtm-sealed-command-rejected",
                    "commandId" to hint.commandId,
                    "reason" to (reason ?: "bad-mac"),
                ),
            )
            return
        }
        log.log(
            EventType.INTERNET_LINK,
            sessionId = hint.sessionId,
            details = kv("phase" to "rtm-sealed-command", "commandId" to hint.commandId),
        )
        try {
            onSealedCommand(opened)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Logged by class name, never message.
            log.log(
                EventType.INTERNET_LINK,
                sessionId = hint.sessionId,
                details = kv(
                    "phase" to "rtm-sealed-command-failed",
                    "commandId" to hint.commandId,
                    "error" to (e::class.simpleName ?: "unknown"),
                ),
            )
        }
    }

    private fun publish() {
        _state.value = State(
            cameraArmed = legs.getValue(Leg.CAMERA).armed,
            riderArmed = legs.getValue(Leg.RIDER).armed,
            cameraSession = legs.getValue(Leg.CAMERA).facts.sessionId,
            riderSession = legs.getValue(Leg.RIDER).facts.sessionId,
            link = channel.link.value,
            reason = reason,
            cameraNextPollMs = legs.getValue(Leg.CAMERA).lastPollMs,
            riderNextPollMs = legs.getValue(Leg.RIDER).lastPollMs,
            channelCount = linkedChannels.size,
            tokenFetches = tokenFetches,
            lastError = lastError,
        )
    }

    private companion object {
        /** Bounds the retry set of owed hints. */
        const val MAX_OWED_HINTS = 16
    }

    enum class Leg { CAMERA, RIDER }
}

package video.pose.app.control

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.interval.V3RtmTokenSource
import video.pose.app.v2link.RtmV2Inbound
import video.pose.app.v2link.RtmV2Link
import video.pose.core.command.RealtimeLink

/**
 * Owns the one RTM SDK of the control plane: fetches a short control token from [tokenSource],
 * logs in while the active scope holds and the caller is eligible, renews the token when the SDK
 * warns of its expiry, and publishes the connection as [state]. Messages go through [messages],
 * which only delivers while the link is connected and a listener is installed.
 */
class RtmLink(
    private val tokenSource: V3RtmTokenSource,
    private val sdkFactory: () -> OwnedRtmSdk,
    private val callerDeadlineMs: Long = 15_000L,
    private val connectionDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    internal val lock = Any()
    internal val mutable = MutableStateFlow(RtmConnectionState(RtmReadiness.UNAVAILABLE, 0L))
    val state: StateFlow<RtmConnectionState> = mutable.asStateFlow()

    internal var generation = 0L
    internal var sdk: OwnedRtmSdk? = null
    internal var factoryEvaluated = false
    internal var closed = false
    internal var accepted = false
    internal var deliveryFenced = false
    internal var listener: ((RtmV2Inbound) -> Unit)? = null
    @Volatile internal var suspended = false
    internal val renewalOwed = AtomicBoolean(false)

    private val kicks = Channel<Unit>(Channel.CONFLATED)
    private var job: Job? = null

    val messages: RtmV2Link = RtmMessagesLink(this)

    internal fun readiness(link: RealtimeLink): RtmReadiness = when (link) {
        RealtimeLink.CONNECTED -> RtmReadiness.CONNECTED
        RealtimeLink.CONNECTING, RealtimeLink.RECONNECTING -> RtmReadiness.CONNECTING
        RealtimeLink.FAILED -> RtmReadiness.FAILED
        RealtimeLink.IDLE -> RtmReadiness.UNAVAILABLE
    }

    /** Keeps the link up while [active] holds and [eligible] answers true, until [close]. */
    fun run(scope: CoroutineScope, active: StateFlow<Boolean>, eligible: () -> Boolean): Job =
        scope.launch(connectionDispatcher) {
            val connection = connection() ?: return@launch
            launch { LinkObserver(connection, this@RtmLink).run() }
            launch { TokenExpiryObserver(connection, this@RtmLink).run() }
            connection.messages.listen { inbound ->
                val target = synchronized(lock) { if (closed || deliveryFenced) null else listener }
                target?.invoke(inbound)
            }
            ActiveScopeRunner(active, this@RtmLink, eligible).run()
        }.also { synchronized(lock) { job = it } }

    /** Asks a waiting connect loop to try again now (for instance when the network came back). */
    fun kick() {
        kicks.trySend(Unit)
    }

    /** Drops the installed listener, so a detached foreground sees nothing further. */
    fun fenceMessages() {
        synchronized(lock) { listener = null }
    }

    /** Closes the link for good: stops the loop, logs out and releases the SDK. */
    suspend fun close(): Boolean {
        val running = synchronized(lock) {
            closed = true
            deliveryFenced = true
            listener = null
            job
        }
        val pending = running?.let { j ->
            CompletableDeferred<Unit>().also { done -> j.invokeOnCompletion { done.complete(Unit) } }
        }
        running?.cancelAndJoin()
        return CloseReleaseStep(pending, this).run()
    }

    internal suspend fun keepConnected(eligible: () -> Boolean) {
        var backoffMs = RETRY_MIN_MS
        while (true) {
            val wanted = !synchronized(lock) { closed } && !suspended && eligible()
            if (wanted && mutable.value.readiness != RtmReadiness.CONNECTED) {
                if (connectOnce(eligible)) {
                    backoffMs = RETRY_MIN_MS
                } else {
                    withTimeoutOrNull(backoffMs) { kicks.receive() }
                    backoffMs = (backoffMs * 2).coerceAtMost(RETRY_MAX_MS)
                    continue
                }
            }
            withTimeoutOrNull(CHECK_MS) { kicks.receive() }
        }
    }

    internal suspend fun renew() {
        val connection = synchronized(lock) { if (closed) null else sdk } ?: return
        val token = fetchToken() ?: return fail(RtmReadiness.FAILED)
        connection.settleForRenewal()
        val renewed = withTimeoutOrNull(callerDeadlineMs) {
            connection.renew(token.token) { !synchronized(lock) { closed } }
        }
        if (renewed != true) fail(RtmReadiness.FAILED)
    }

    private suspend fun connectOnce(eligible: () -> Boolean): Boolean {
        val connection = connection() ?: return false
        val attempt = synchronized(lock) {
            accepted = false
            mutable.value = RtmConnectionState(RtmReadiness.CONNECTING, ++generation)
            generation
        }
        val token = fetchToken() ?: return false.also { fail(RtmReadiness.FAILED, attempt) }
        val admit = { !synchronized(lock) { closed } && !suspended && eligible() }
        val ok = withTimeoutOrNull(callerDeadlineMs) {
            connection.login(token.appId, token.userId, token.token, admit)
        }
        synchronized(lock) {
            if (closed || generation != attempt) return false
            when (ok) {
                null -> mutable.value = RtmConnectionState(RtmReadiness.CONNECTING, attempt, outcomeUnknown = true)
                true -> {
                    accepted = true
                    mutable.value = RtmConnectionState(readiness(connection.link.value), attempt)
                }
                false -> mutable.value = RtmConnectionState(RtmReadiness.AUTH_FAILED, attempt)
            }
        }
        return ok == true
    }

    private fun connection(): OwnedRtmSdk? = synchronized(lock) {
        if (closed) return null
        sdk ?: run {
            factoryEvaluated = true
            runCatching(sdkFactory).getOrNull().also { sdk = it }
        } ?: run {
            mutable.value = RtmConnectionState(RtmReadiness.UNAVAILABLE, generation)
            null
        }
    }

    private suspend fun fetchToken() = withTimeoutOrNull(callerDeadlineMs) {
        try {
            tokenSource.fetch()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    private fun fail(readiness: RtmReadiness, attempt: Long? = null) = synchronized(lock) {
        if (closed || (attempt != null && attempt != generation)) return
        accepted = false
        mutable.value = RtmConnectionState(readiness, generation)
    }

    private companion object {
        const val RETRY_MIN_MS = 1_000L
        const val RETRY_MAX_MS = 30_000L
        const val CHECK_MS = 5_000L
    }
}

/*
 * Reads or changes a remote peer's camera viewfinder settings over a text channel, and answers the
 * same requests from peers. Outgoing get and set calls go one at a time through request, which
 * records a single pending Waiting, sends a JSON Wire message and awaits its deferred until handle
 * sees a matching reply or the timeout ends. handle claims text tagged with PROTOCOL, then either
 * completes the pending Waiting or applies settings locally and sends a reply. Both paths recheck
 * the peer's exchange identity after suspending, and capabilities, written after a get, gates
 * later set calls.
 */
package video.pose.core.v2link

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import video.pose.core.interval.V2Json
import video.pose.core.protocol.CameraSettingsApplied
import video.pose.core.protocol.CameraSettingsPayload
import video.pose.core.util.Ids
import video.pose.core.util.Lock

/**
 * Peer-only viewfinder control.  Requests and replies are bound to the
 * pairwise exchange identity supplied by [exchange] for the remote peer.
 */
class ViewfinderRtmExchange(
    private val self: String,
    private val exchange: suspend (String) -> String?,
    private val send: suspend (String, String) -> Unit,
    private val apply: suspend (CameraSettingsPayload) -> CameraSettingsApplied?,
    private val enabled: () -> Boolean = { true },
    private val admits: suspend (String) -> Boolean = { true },
    private val requests: suspend (String) -> Boolean = { true },
    private val timeoutMs: Long = 4_000L,
    private val newId: () -> String = Ids::message,
) {
    init {
        // timeoutMs must lie in 1..10000 ms, and self must be non-blank because requests to self
        // and messages from self are refused.
        require(self.isNotBlank() && timeoutMs in 1..10_000L)
    }

    // At most one request is pending, since requestGate serializes request; it is read and written
    // under lock because handle reads it from another path.
    private var waiting: Waiting? = null
    private val requestGate = Mutex()
    private val lock = Lock()

    // Peer -> exchange identity for which the peer reported viewfinder support.
    private val capabilities = HashMap<String, String>()

    // The reply's supported flag is recorded against the current exchange identity, and set needs
    // that record.
    @Throws(IOException::class)
    suspend fun get(peer: String): Result = request(peer, null)

    @Throws(IOException::class)
    suspend fun set(peer: String, settings: CameraSettingsPayload): Result {
        require(valid(settings)) { "invalid viewfinder settings" }
        return request(peer, settings)
    }

    @Throws(IOException::class)
    private suspend fun request(peer: String, settings: CameraSettingsPayload?): Result = requestGate.withLock {
        if (!enabled() || peer == self) {
            throw IOException("viewfinder_unavailable")
        }
        if (!requests(peer)) throw IOException("viewfinder_unavailable")
        val paired = exchange(peer) ?: throw IOException("viewfinder_unavailable")
        // A set needs a prior get that reported support for this same exchange identity; if the
        // peer's identity changes, set fails with viewfinder_capability_required until a fresh
        // get.
        if (settings != null && lock.withLock { capabilities[peer] != paired }) {
            throw IOException("viewfinder_capability_required")
        }
        val pending = Waiting(peer = peer, exchangeId = paired, id = newId())
        // The Waiting is published before sending, so a reply that arrives while send is still
        // running can find it.
        lock.withLock { waiting = pending }
        try {
            // The timeout covers both the send and the wait for the reply; expiry gives null and
            // then viewfinder_unavailable.
            val reply = withTimeoutOrNull(timeoutMs) {
                send(
                    peer,
                    V2Json.strict.encodeToString(
                        Wire.serializer(),
                        Wire(
                            kind = if (settings == null) "get" else "set",
                            requestId = pending.id,
                            exchangeId = paired,
                            settings = settings,
                        ),
                    ),
                )
                pending.reply.await()
            } ?: throw IOException("viewfinder_unavailable")
            // After waiting, the reply is dropped if the coroutine was cancelled, the feature was
            // disabled or the peer's exchange identity changed meanwhile.
            currentCoroutineContext().ensureActive()
            if (!enabled()) throw IOException("viewfinder_unavailable")
            if (exchange(peer) != paired) {
                throw IOException("viewfinder_unavailable")
            }
            if (settings == null) {
                lock.withLock {
                    // Only get replies update capabilities; an unsupported reply removes the
                    // peer's entry.
                    if (reply.supported) capabilities[peer] = paired else capabilities.remove(peer)
                }
            }
            reply
        } finally {
            // The identity check clears only this request's own Waiting.
            lock.withLock { if (waiting === pending) waiting = null }
        }
    }

    // Returns false only when the text is oversized or its protocol field is not PROTOCOL; every
    // other message is claimed with true, even when it is dropped.
    suspend fun handle(authenticatedSender: String?, text: String): Boolean {
        // The character check runs first as a cheap bound, since the UTF-8 byte count is never
        // smaller than the character count.
        if (text.length > MAX_BYTES || text.encodeToByteArray().size > MAX_BYTES) return false
        if (runCatching { V2Json.strict.parseToJsonElement(text).jsonObject["protocol"]?.jsonPrimitive?.content }.getOrNull() != PROTOCOL) return false
        if (authenticatedSender == null) {
            return true
        }
        // Blank senders and messages claiming to come from self are dropped.
        val pairwise = authenticatedSender.takeIf(String::isNotBlank)?.takeIf { it != self }
            ?: return true
        val wire = runCatching { V2Json.strict.decodeFromString(Wire.serializer(), text) }
            .getOrElse { return true }
        if (!wire.valid() || !enabled()) return true
        // The message's exchangeId must equal the sender's current exchange identity, or it is
        // ignored.
        if (exchange(pairwise) != wire.exchangeId) return true
        // A reply completes the pending request only when peer, exchange identity and request id
        // all match; valid() guarantees result is non-null here.
        if (wire.kind == "reply") {
            lock.withLock { waiting }
                ?.takeIf {
                    it.peer == pairwise &&
                        it.exchangeId == wire.exchangeId &&
                        it.id == wire.requestId
                }
                ?.reply?.complete(checkNotNull(wire.result))
            return true
        }
        // A get reaches apply with a default CameraSettingsPayload; every locally built Result
        // reports supported = true.
        val result = if (!admits(pairwise)) {
            Result(true, failure = ACCESS_WITHDRAWN)
        } else {
            try {
                apply(wire.settings ?: CameraSettingsPayload()).let {
                    Result(true, it, if (it == null) "camera_not_open" else null)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                Result(true, failure = "viewfinder_apply_failed")
            }
        }
        // State may have changed while apply was suspended; revalidate before replying.
        currentCoroutineContext().ensureActive()
        if (!enabled()) return true
        if (exchange(pairwise) == wire.exchangeId) {
            // The reply is a copy of the request, so it keeps its requestId and exchangeId, which
            // the requester matches on.
            send(
                pairwise,
                V2Json.strict.encodeToString(
                    Wire.serializer(),
                    wire.copy(kind = "reply", settings = null, result = result),
                ),
            )
        }
        return true
    }

    private fun Wire.valid(): Boolean {
        // Both identifiers must be non-blank and at most 160 characters.
        if (protocol != PROTOCOL || requestId.isBlank() || requestId.length > 160 || exchangeId.isBlank() || exchangeId.length > 160) {
            return false
        }
        // Each kind fixes which payload fields may appear; a reply must carry a known failure code
        // and may hold applied settings only when supported is true.
        return when (kind) {
            "get" -> settings == null && result == null
            "set" -> settings != null && valid(settings) && result == null
            "reply" -> settings == null && result != null &&
                result.failure in setOf(null, "camera_not_open", "viewfinder_apply_failed", "viewfinder_unsupported", ACCESS_WITHDRAWN) &&
                (result.supported || result.applied == null)
            else -> false
        }
    }

    @Serializable
    data class Result(
        val supported: Boolean,
        val applied: CameraSettingsApplied? = null,
        val failure: String? = null,
    )

    private class Waiting(
        val peer: String,
        val exchangeId: String,
        val id: String,
    ) {
        /**
         * Completed by handle when the matching reply arrives.
         */
        val reply = CompletableDeferred<Result>()
    }

    @Serializable
    private data class Wire(
        val protocol: String = PROTOCOL,
        val kind: String,
        val requestId: String,
        val exchangeId: String,
        val settings: CameraSettingsPayload? = null,
        val result: Result? = null,
    )

    companion object {
        const val PROTOCOL = "camera-viewfinder-v1"
        // Largest accepted inbound message, in characters and in UTF-8 bytes.
        private const val MAX_BYTES = 8192
        // Reply failure sent when the sender is no longer admitted.
        const val ACCESS_WITHDRAWN = "access_withdrawn"

        /**
         * Zoom, when given, must be finite and positive: infinities fail the abs check and NaN
         * fails every comparison. Focus coordinates come as a pair within 0..1, so focusX = 0.5
         * with focusY = null is rejected.
         */
        private fun valid(settings: CameraSettingsPayload): Boolean {
            val zoom = settings.zoom
            if (zoom != null && !(abs(zoom) <= Float.MAX_VALUE && zoom > 0f)) return false
            val focusX = settings.focusX
            val focusY = settings.focusY
            if (focusX == null && focusY == null) return true
            if (focusX == null || focusY == null) return false
            return abs(focusX) <= Float.MAX_VALUE &&
                abs(focusY) <= Float.MAX_VALUE &&
                focusX in 0f..1f &&
                focusY in 0f..1f
        }
    }
}

package video.pose.core.control

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import video.pose.core.crypto.Crypto
import video.pose.core.log.EventLog
import video.pose.core.log.EventType
import video.pose.core.log.kv
import video.pose.core.nearby.LocalRoute
import video.pose.core.protocol.DeviceRole
import video.pose.core.protocol.Envelope
import video.pose.core.protocol.EnvelopeAuth
import video.pose.core.protocol.ErrorPayload
import video.pose.core.protocol.HelloCapabilities
import video.pose.core.protocol.LanService
import video.pose.core.protocol.MessageCodec
import video.pose.core.protocol.MessageType
import video.pose.core.protocol.PingPayload
import video.pose.core.protocol.PongPayload
import video.pose.core.protocol.ReplayGuard
import video.pose.core.protocol.SessionHelloPayload
import video.pose.core.protocol.SessionStatusPayload
import video.pose.core.transfer.ControlLink
import video.pose.core.transfer.LinkClosedException
import video.pose.core.util.Clock
import video.pose.core.util.Ids
import video.pose.core.util.fromBase64
import video.pose.core.util.toBase64

/**
 * ControlSession is the protocol runtime for one device-to-device control link.
 *
 * Outgoing envelopes are stamped with a sequence number and signed; incoming
 * envelopes are authenticated, replay-checked, correlated to pending requests
 * or handed to the [handler].
 */
class ControlSession(
    private val link: ControlLink,
    private val scope: CoroutineScope,
    private val clock: Clock,
    private val log: EventLog,
    val selfDeviceId: String,
    private val selfRole: DeviceRole,
    private val selfName: String,
    /**
     * Produces the session id stamped on each outgoing envelope, read at
     * envelope-creation time.
     */
    private val sessionIdProvider: () -> String,
    /**
     * LTK lookup. Returns null if the device is not paired (then auth fails).
     */
    private val ltkLookup: suspend (deviceId: String) -> ByteArray?,
    /**
     * This device's paired-automation-endpoint address, invoked at hello time.
     */
    private val lanServiceProvider: () -> LanService? = { null },
    /**
     * This device's current session-state string, invoked at hello time.
     */
    private val sessionStateProvider: () -> String = { HelloCapabilities.SESSION_LINKED },
    /**
     * Capability list advertised in SESSION_HELLO. Default = [HelloCapabilities.DEFAULT].
     */
    private val capabilities: List<String> = HelloCapabilities.DEFAULT,
    /**
     * This device's current SessionStatus, invoked at hello time and folded
     * into the SESSION_HELLO payload. Default: none.
     */
    private val helloSessionStatusProvider: suspend () -> SessionStatusPayload? = { null },
    private val requestTimeoutMs: Long = 5_000,
    /**
     * Max time a single link write may take before the session is marked
     * write-stalled.
     */
    private val sendTimeoutMs: Long = DEFAULT_SEND_TIMEOUT_MS,
) {
    /**
     * Handler for a decoded, authenticated, replay-checked inbound envelope.
     * A non-null [Reply] is sent back to the peer, correlated to the envelope.
     */
    interface Handler {
        suspend fun handle(session: ControlSession, envelope: Envelope): Reply?
    }

    /** A synthesized reply that [ControlSession.dispatchIncoming] wraps into an
     *  authenticated envelope correlated to the request (inReplyTo). */
    data class Reply(
        val type: MessageType,
        val payload: JsonObject,
        val runId: String? = null,
        val captureId: String? = null,
    )

    companion object {
        /** Default ceiling for one link write, in milliseconds. */
        const val DEFAULT_SEND_TIMEOUT_MS = 15_000L
    }

    /**
     * Raised when a session cannot authenticate the expected peer -- no paired
     * LTK for it, no key to sign with, or no hello arriving at all.
     */
    class AuthException(message: String) : IOException(message)

    /** The route of the underlying link. */
    val route: LocalRoute get() = link.route

    val myNonce: ByteArray = Crypto.randomBytes(16)

    @Volatile
    private var ltk: ByteArray? = null

    @Volatile
    var peerNonce: ByteArray = EnvelopeAuth.ZERO_NONCE
        private set

    @Volatile
    var peerDeviceId: String? = null
        private set

    /** The full SESSION_HELLO payload received from the peer, or null until hello runs. */
    @Volatile
    var peerHello: SessionHelloPayload? = null
        private set

    /**
     * The SESSION_STATUS snapshot the peer folded into its SESSION_HELLO, parked
     * here during the inbound hello, then dispatched to [handler] by
     * [dispatchHelloSessionStatus].
     */
    @Volatile
    private var pendingHelloSessionStatus: Envelope? = null

    private var readerJob: Job? = null

    /**
     * The SESSION_STATUS snapshot THIS device folded into its outgoing
     * SESSION_HELLO, or null if it sent none.
     */
    @Volatile
    var sentHelloSessionStatus: SessionStatusPayload? = null
        private set

    @Volatile
    var handler: Handler = object : Handler {
        override suspend fun handle(session: ControlSession, envelope: Envelope): Reply? = null
    }

    private var seq = 0L
    private val seqMutex = Mutex()

    private val replay = ReplayGuard()

    // request/response correlation: messageId -> deferred
    private val pending = HashMap<String, CompletableDeferred<Envelope>>()
    private val pendingMutex = Mutex()

    // Replies already sent, keyed by the inbound messageId, resent when the
    // request arrives again. Capped at 64 entries, oldest dropped first.
    private val responseCache = LinkedHashMap<String, Envelope>()
    private val helloReceived = CompletableDeferred<SessionHelloPayload>()

    /** Completed when this session is dead: closed locally, or the reader
     *  finished or failed. */
    val closed = CompletableDeferred<Unit>()

    /**
     * Set true by [send] when a link write times out or is cancelled. Frame
     * alignment on the wire is then no longer guaranteed, so further [send]
     * calls fail fast.
     */
    @Volatile
    var writeStalled: Boolean = false
        private set

    /**
     * Timestamp (ms) of the last authenticated, replay-checked inbound message
     * from the peer, and of the last one answering a request WE sent (an
     * inReplyTo that was pending).
     */
    @Volatile
    var lastInboundAt: Long = clock.nowMillis()
        private set

    @Volatile
    var lastRoundTripAt: Long = clock.nowMillis()
        private set

    val isOpen: Boolean get() = !closed.isCompleted

    /** Drains the link's incoming bytes into [feed]. When the link ends or the
     *  reader fails, the session is closed. */
    fun start() {
        readerJob = scope.launch {
            try {
                for (bytes in link.incoming) {
                    feed(bytes)
                }
            } catch (e: ClosedReceiveChannelException) {
            } catch (e: LinkClosedException) {
            } catch (e: CancellationException) {
            } catch (e: Exception) {
                log.log(
                    EventType.PROTOCOL_ERROR,
                    details = kv("peer" to peerDeviceId, "error" to e.message),
                )
            } finally {
                closeInternal()
            }
        }
    }

    private suspend fun closeInternal() {
        if (!closed.isCompleted) closed.complete(Unit)
        pendingMutex.withLock {
            pending.values.forEach {
                it.completeExceptionally(LinkClosedException())
            }
            pending.clear()
        }
        runCatching { link.close() }
    }

    /**
     * Close the session and stop the reader.
     */
    suspend fun close() {
        // closeInternal fails the pending-request deferreds, so their waiters
        // wake immediately instead of timing out.
        closeInternal()
        readerJob?.cancel()
    }

    private suspend fun helloPayload(): SessionHelloPayload {
        val ss = helloSessionStatusProvider()
        sentHelloSessionStatus = ss
        return SessionHelloPayload(
            selfRole,
            myNonce.toBase64(),
            selfName,
            capabilities,
            sessionStateProvider(),
            lanServiceProvider(),
            ss,
        )
    }

    /** True when the peer's SESSION_HELLO advertised [capability]. */
    fun peerSupports(capability: String): Boolean =
        peerHello?.capabilities?.contains(capability) == true

    /**
     * Hand the SESSION_STATUS envelope parked from the peer's SESSION_HELLO to
     * [handler], at most once. Not called from the inbound path; the caller
     * invokes it once its handler is installed.
     */
    suspend fun dispatchHelloSessionStatus() {
        val pending = pendingHelloSessionStatus ?: return
        pendingHelloSessionStatus = null
        try {
            handler.handle(this, pending)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.log(
                EventType.PROTOCOL_ERROR,
                details = kv("peer" to peerDeviceId, "hello-session-status" to e.message),
            )
        }
    }

    /**
     * Initiator side: send the hello first, then wait for the peer's hello.
     */
    suspend fun helloAsInitiator(expectedPeerId: String): SessionHelloPayload {
        val stored = ltkLookup(expectedPeerId) ?: throw AuthException("no pairing for $expectedPeerId")
        ltk = stored
        peerDeviceId = expectedPeerId
        val hello = helloPayload()
        val helloEnvelope = newEnvelope(
            type = MessageType.SESSION_HELLO,
            payload = MessageCodec.json.encodeToJsonElement(SessionHelloPayload.serializer(), hello) as JsonObject,
            cameraId = expectedPeerId,
        )
        send(helloEnvelope)
        return withTimeoutOrNull(requestTimeoutMs) { helloReceived.await() }
            ?: throw AuthException("no SESSION_HELLO from $expectedPeerId within ${requestTimeoutMs} ms")
    }

    /** Responder side: wait for the peer's hello. A CAMERA's reply hello is
     *  sent by onHello when the peer's hello arrives. */
    suspend fun helloAsResponder(): SessionHelloPayload {
        return withTimeoutOrNull(requestTimeoutMs) { helloReceived.await() }
            ?: throw AuthException("no SESSION_HELLO within ${requestTimeoutMs} ms")
    }

    /** Feeds raw inbound envelope bytes into this session. */
    suspend fun feed(bytes: ByteArray) {
        dispatchIncoming(bytes)
    }

    /** Handles decoding, auth, replay, hello, response correlation, PING and
     *  handler dispatch for one inbound message. */
    private suspend fun dispatchIncoming(bytes: ByteArray) {
        val env = MessageCodec.decodeOrNull(bytes)
        if (env == null) {
            log.log(EventType.PROTOCOL_ERROR, details = kv("reason" to "undecodable"))
            return
        }
        if (env.protocolVersion != 1) {
            log.log(EventType.PROTOCOL_ERROR, details = kv("reason" to "version", "got" to env.protocolVersion))
            sendError(env, "VERSION_MISMATCH")
            return
        }

        if (env.type == MessageType.SESSION_HELLO) {
            onHello(env)
            return
        }

        // Authenticated path.
        val key = ltk
        if (key == null || env.senderDeviceId != peerDeviceId) {
            log.log(EventType.AUTH_FAILED, details = kv("reason" to "unknown-sender", "sender" to env.senderDeviceId))
            return
        }
        if (!EnvelopeAuth.verify(env, key, myNonce)) {
            log.log(EventType.AUTH_FAILED, details = kv("peer" to peerDeviceId, "reason" to "bad-mac", "type" to env.type.name))
            return
        }
        when (val v = replay.check(env)) {
            ReplayGuard.Verdict.Accept -> Unit
            is ReplayGuard.Verdict.StaleSeq -> {
                log.log(EventType.REPLAY_REJECTED, details = kv("peer" to peerDeviceId, "seq" to v.seq, "last" to v.lastAccepted))
                return
            }
            ReplayGuard.Verdict.DuplicateMessage -> {
                // Resend the cached response, if any.
                responseCache[env.messageId]?.let { send(it.copy(messageId = Ids.message())) }
                return
            }
        }
        lastInboundAt = clock.nowMillis()

        // Response correlation: an inbound that answers one of OUR requests
        // completes a round trip.
        env.inReplyTo?.let { reply ->
            pendingMutex.withLock { pending.remove(reply) }?.let {
                lastRoundTripAt = clock.nowMillis()
                it.complete(env)
                return  // it's a response, not a request; nothing more
            }
        }

        // Answer PING with PONG.
        if (env.type == MessageType.PING) {
            val ping = MessageCodec.json.decodeFromJsonElement(PingPayload.serializer(), env.payload)
            val pong = PongPayload(
                ping.t1,
                clock.nowMillis(),
                clock.nowMillis(),
            )
            val replyEnv = newEnvelope(
                type = MessageType.PONG,
                payload = MessageCodec.json.encodeToJsonElement(PongPayload.serializer(), pong) as JsonObject,
                inReplyTo = env.messageId,
            )
            send(replyEnv)
            return
        }

        // Any other inbound goes to the registered handler.
        val reply = try {
            handler.handle(this, env)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.log(EventType.PROTOCOL_ERROR, details = kv("peer" to peerDeviceId, "handler" to e.message))
            sendError(env, "INTERNAL", e.message ?: "")
            return
        }
        if (reply != null) {
            val replyEnv = newEnvelope(
                type = reply.type,
                payload = reply.payload,
                inReplyTo = env.messageId,
                runId = reply.runId,
                captureId = reply.captureId,
                // Reply under the request's session id.
            ).copy(sessionId = env.sessionId)
            responseCache[env.messageId] = replyEnv
            while (responseCache.size > 64) responseCache.remove(responseCache.keys.first())
            send(replyEnv)
        }
    }

    private suspend fun onHello(env: Envelope) {
        val hello = runCatching {
            MessageCodec.json.decodeFromJsonElement(SessionHelloPayload.serializer(), env.payload)
        }.getOrNull() ?: return
        val stored = ltkLookup(env.senderDeviceId)
        if (stored == null) {
            log.log(EventType.AUTH_FAILED, details = kv("reason" to "unpaired-hello", "sender" to env.senderDeviceId))
            return
        }
        // The first hello is accepted when signed with either the zero nonce or
        // our nonce; once a hello has been accepted, only hellos signed with our
        // nonce are.
        val established = peerHello != null
        val verified = if (established) {
            EnvelopeAuth.verify(env, stored, myNonce)
        } else {
            EnvelopeAuth.verify(env, stored, EnvelopeAuth.ZERO_NONCE) ||
                EnvelopeAuth.verify(env, stored, myNonce)
        }
        if (!verified) {
            log.log(EventType.AUTH_FAILED, details = kv("reason" to "hello-mac", "sender" to env.senderDeviceId))
            return
        }
        // If we already have a peer and it's a DIFFERENT one -> ignore.
        if (peerDeviceId != null && peerDeviceId != env.senderDeviceId) return

        // A later hello in an established session goes through the current
        // replay window.
        if (established) {
            val v = replay.check(env)
            if (v != ReplayGuard.Verdict.Accept) {
                log.log(EventType.REPLAY_REJECTED, details = kv("peer" to peerDeviceId, "reason" to "hello", "seq" to env.seq))
                return
            }
        }

        // Accept.
        ltk = stored
        peerDeviceId = env.senderDeviceId
        peerNonce = hello.connectionNonce.fromBase64()
        peerHello = hello
        // Start a fresh replay window with the first hello itself.
        if (!established) {
            replay.reset()
            replay.check(env)
        }

        // Park the peer's folded SESSION_STATUS as an envelope; it is handed to
        // the handler later by [dispatchHelloSessionStatus].
        hello.sessionStatus?.let { ss ->
            pendingHelloSessionStatus = env.copy(
                type = MessageType.SESSION_STATUS,
                inReplyTo = null,
                payload = MessageCodec.json.encodeToJsonElement(SessionStatusPayload.serializer(), ss) as JsonObject,
            )
        }

        // If we're the CAMERA and this hello is not itself a reply, reply with our own.
        if (env.inReplyTo == null && selfRole == DeviceRole.CAMERA) {
            val replyEnv = newEnvelope(
                type = MessageType.SESSION_HELLO,
                payload = MessageCodec.json.encodeToJsonElement(SessionHelloPayload.serializer(), helloPayload()) as JsonObject,
                inReplyTo = env.messageId,
            )
            send(replyEnv)
        }
        lastInboundAt = clock.nowMillis()
        if (env.inReplyTo != null) lastRoundTripAt = clock.nowMillis()
        if (!helloReceived.isCompleted) helloReceived.complete(hello)
    }


    private suspend fun sendError(env: Envelope, code: String, message: String = "") {
        runCatching {
            val replyEnv = newEnvelope(
                type = MessageType.ERROR,
                payload = MessageCodec.json.encodeToJsonElement(ErrorPayload.serializer(), ErrorPayload(code, message)) as JsonObject,
                inReplyTo = env.messageId,
            )
            send(replyEnv)
        }
    }

    /** Build an outbound envelope; caller fills payload + type+refs. seq is
     *  assigned at [send] time under the seq mutex. */
    suspend fun newEnvelope(
        type: MessageType,
        payload: JsonObject,
        inReplyTo: String? = null,
        runId: String? = null,
        cameraId: String? = null,
        captureId: String? = null,
    ): Envelope = Envelope(
        type = type,
        messageId = Ids.message(),
        senderDeviceId = selfDeviceId,
        sessionId = sessionIdProvider(),
        seq = 0L,  // placeholder; send() assigns the real seq
        sentAt = clock.nowMillis(),
        payload = payload,
        runId = runId,
        cameraId = if (cameraId != null) cameraId
            else if (peerDeviceId != null && selfRole == DeviceRole.RIDER) peerDeviceId else null,
        captureId = captureId,
        inReplyTo = inReplyTo,
    )

    /** Atomically allocate `seq`, sign, and write the envelope to the link. */
    suspend fun send(envelope: Envelope) {
        val key = ltk ?: throw AuthException("no key")
        if (writeStalled) {
            throw LinkClosedException("control link write stalled")
        }
        seqMutex.withLock {
            try {
                seq += 1L
                val withSeq = envelope.copy(seq = seq)
                val signed = EnvelopeAuth.sign(withSeq, key, peerNonce)
                val bytes = MessageCodec.encode(signed)
                val done = withTimeoutOrNull(sendTimeoutMs) {
                    link.send(bytes)
                    true
                }
                if (done == null) {
                    // The write timed out: frame alignment is unknown, so the
                    // session is marked stalled and the send fails.
                    writeStalled = true
                    log.log(
                        EventType.PROTOCOL_ERROR,
                        details = kv("peer" to peerDeviceId, 
                            "reason" to "write-stalled",
                            "type" to withSeq.type.name,
                            "seq" to withSeq.seq,
                            "timeoutMs" to sendTimeoutMs,
                        ),
                    )
                    throw IOException("write of ${withSeq.type} did not complete within ${sendTimeoutMs} ms")
                }
            } catch (e: CancellationException) {
                // A cancelled write may have been partial, so the framing can
                // no longer be trusted: mark the session stalled and propagate
                // the cancellation.
                writeStalled = true
                throw e
            }
        }
    }

    /**
     * Send a request and await the correlated reply. The envelope is stamped
     * at send time with actual seq; the deferred is registered on messageId.
     */
    suspend fun request(envelope: Envelope, timeoutMs: Long = requestTimeoutMs): Envelope {
        val d = CompletableDeferred<Envelope>()
        pendingMutex.withLock { pending[envelope.messageId] = d }
        try {
            return withTimeoutOrNull(timeoutMs) {
                send(envelope)
                d.await()
            } ?: throw IOException("no reply to ${envelope.type} within ${timeoutMs} ms")
        } finally {
            pendingMutex.withLock { pending.remove(envelope.messageId) }
        }
    }

    /** Send a non-request (no reply expected) envelope with a typed payload. */
    suspend inline fun <reified P> notify(
        type: MessageType,
        payload: P,
        runId: String? = null,
        captureId: String? = null,
    ) {
        val json = MessageCodec.json
        val ser = json.serializersModule.serializer<P>()
        val env = newEnvelope(type, json.encodeToJsonElement(ser, payload) as JsonObject, runId = runId, captureId = captureId)
        send(env)
    }

    /**
     * Typed request: [P] is encoded as the payload and sent via [request];
     * returns the correlated reply envelope.
     */
    suspend inline fun <reified P> request(
        type: MessageType,
        payload: P,
        runId: String? = null,
        captureId: String? = null,
        timeoutMs: Long = 5_000,
    ): Envelope {
        val json = MessageCodec.json
        val env = newEnvelope(
            type = type,
            payload = json.encodeToJsonElement(json.serializersModule.serializer<P>(), payload) as JsonObject,
            runId = runId,
            captureId = captureId,
        )
        return request(env, timeoutMs)
    }
}

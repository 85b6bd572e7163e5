/*
 * Wraps a ControlLink so that each frame in either direction is checked against a frozen BLE
 * authority, a `current` callback and an HMAC from EnvelopeAuth before it passes. A reader
 * coroutine started by `start` pulls frames from the delegate and validates each one in `forward`.
 * It then hands the frame through an unbuffered inbox, and the exposed `incoming` channel
 * re-checks currency for every frame it gives out. The handshake needs this order:
 * `bindLocalNonce`, `start`, one HELLO each way, then `authenticate`, which releases the reader
 * parked after the inbound HELLO. Fencing is one-way, and `close` fences first, then runs
 * `cleanup` at most once.
 */
package video.pose.app.v2link

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.selects.SelectClause1
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.nearby.ble.ApplicationCleanupResult
import video.pose.core.nearby.LocalRoute
import video.pose.core.protocol.Envelope
import video.pose.core.protocol.EnvelopeAuth
import video.pose.core.protocol.MessageCodec
import video.pose.core.protocol.MessageType
import video.pose.core.protocol.SessionHelloPayload
import video.pose.core.transfer.ControlLink
import video.pose.core.transfer.LinkClosedException
import video.pose.core.util.fromBase64

/**
 * The `current` callback is polled before and after each step, and a false answer fences the link
 * for good. `startOver` receives the raw bytes of a valid restart HELLO and returns true to accept
 * the restart.
 */
class AuthorityBoundControlLink(
    private val delegate: ControlLink,
    val authority: FrozenBleAuthority,
    private val selfDeviceId: String,
    private val current: suspend () -> Boolean,
    private val supportedMessages: Set<MessageType> = CONTROL_MESSAGES,
    private val cleanup: suspend (ControlLink) -> ApplicationCleanupResult = { it.close(); ApplicationCleanupResult.unconfirmed() },
    private val startOver: suspend (ByteArray) -> Boolean = { false },
) : ControlLink {
    companion object {
        /**
         * Only these types get past `checked`, for inbound and outbound frames alike, so any other
         * type fails the check and, inbound, ends the reader.
         */
        val CONTROL_MESSAGES = setOf(
            MessageType.SESSION_HELLO,
            MessageType.PING,
            MessageType.PONG,
            MessageType.ERROR,
            MessageType.INTERVAL_COMMAND,
            MessageType.INTERVAL_RESULT,
            MessageType.STATE_OBJECT,
            MessageType.TIME_PROBE,
            MessageType.TIME_ECHO,
            MessageType.PREVIEW_COMMAND,
            MessageType.PREVIEW_RESULT,
            MessageType.CAMERA_TELEMETRY_REQUEST,
            MessageType.CAMERA_TELEMETRY_REPLY,
            MessageType.CAMERA_SETTINGS,
            MessageType.CAMERA_SETTINGS_APPLIED,
        )
    }

    override val peerHint: String = delegate.peerHint
    override val route: LocalRoute = delegate.route
    // A rendezvous channel, so `inbox.send` in `forward` suspends until a consumer actually takes
    // the frame.
    private val inbox = Channel<ByteArray>()

    // Every frame handed to a reader re-checks that the authority is still current.
    override val incoming: ReceiveChannel<ByteArray> = object : ReceiveChannel<ByteArray> by inbox {
        // The iterator holds at most one fetched frame in `pending`. Every `hasNext` call re-runs
        // `requireCurrent`, even for a frame already fetched, so a fence between fetch and use
        // still throws. Calling `next` without a true `hasNext` fails `checkNotNull`.
        override fun iterator(): ChannelIterator<ByteArray> {
            val source = inbox.iterator()
            var pending: ByteArray? = null
            return object : ChannelIterator<ByteArray> {
                override suspend fun hasNext(): Boolean {
                    if (pending == null) {
                        if (!source.hasNext()) return false
                        pending = source.next()
                    }
                    requireCurrent()
                    return true
                }

                override fun next(): ByteArray {
                    val next = checkNotNull(pending)
                    pending = null
                    return next
                }
            }
        }

        override suspend fun receive(): ByteArray = inbox.receive().also { requireCurrent() }

        override suspend fun receiveCatching(): ChannelResult<ByteArray> =
            inbox.receiveCatching().also { if (it.isSuccess) requireCurrent() }

        // Non-suspending reads are refused because the currency check calls the suspending
        // `current` lambda.
        override fun tryReceive(): ChannelResult<ByteArray> =
            error("suspending BLE authority reader required")

        override fun poll(): ByteArray? = error("suspending BLE authority reader required")

        override suspend fun receiveOrNull(): ByteArray? = receiveCatching().getOrNull()

        // Select clauses would bypass the currency check, so every select clause throws.
        override val onReceiveOrNull: SelectClause1<ByteArray?>
            get() = error("BLE select reader unsupported")

        override val onReceive: SelectClause1<ByteArray>
            get() = error("BLE select reader unsupported")

        override val onReceiveCatching: SelectClause1<ChannelResult<ByteArray>>
            get() = error("BLE select reader unsupported")
    }
    private var reader: Job? = null
    // Set by `markFenced` and never cleared, so a fenced link stays dead.
    private val fenced = AtomicBoolean()
    @Volatile private var authenticated = false
    // `receivedHello`, `sentHello` and both nonces are read and written under the `state` lock.
    private var receivedHello = false
    private var sentHello = false
    private var localNonce: ByteArray? = null
    private var peerNonce: ByteArray? = null
    private val state = Any()
    private val closeMutex = Mutex()
    private var cleanupAttempted = false
    @Volatile var cleanupResult: ApplicationCleanupResult = ApplicationCleanupResult.unconfirmed()
        private set
    // Completed true by `releaseAdmission` or false by `fence`. Only the first completion takes
    // effect, so a fence after release cannot revoke it, and a release after a fence has no
    // effect.
    private val postHelloAdmission = CompletableDeferred<Boolean>()

    // The local nonce can be set only once and must be exactly 16 bytes, and `start` refuses to
    // run before it is set.
    fun bindLocalNonce(nonce: ByteArray) = synchronized(state) {
        check(localNonce == null && nonce.size == 16)
        localNonce = nonce.copyOf()
    }

    // `first` is a frame the caller already read, and it is validated before the delegate stream.
    // Any exception from `forward` is caught, including cancellation, and fences the link. The
    // `finally` closes the inbox so consumers see the end of the stream.
    fun start(scope: CoroutineScope, first: ByteArray? = null) =
        synchronized(state) {
            check(reader == null && localNonce != null && !fenced.get())
            reader = scope.launch {
                try {
                    first?.let { forward(it) }
                    for (bytes in delegate.incoming) forward(bytes)
                } catch (error: Exception) {
                    trace("reader ended: ${reason(error)}")
                    fence()
                } finally {
                    inbox.close()
                }
            }
        }

    // The order is currency, then envelope format, then sender and HMAC, then currency again, then
    // delivery.
    private suspend fun forward(bytes: ByteArray) {
        requireCurrent()
        val envelope = checked(bytes)
        // Once authenticated, a HELLO never reaches the inbox. It is only judged as a possible
        // restart.
        if (envelope.type == MessageType.SESSION_HELLO && authenticated) {
            startedOver(envelope, bytes)
            return
        }
        check(envelope.senderDeviceId == authority.peerDeviceId) { "wrong BLE sender" }
        val key = checkNotNull(authority.ltk(envelope.senderDeviceId))
        val local = checkNotNull(localNonce)
        if (envelope.type == MessageType.SESSION_HELLO) {
            val hello = MessageCodec.json.decodeFromJsonElement(SessionHelloPayload.serializer(), envelope.payload)
            check(hello.sessionStatus == null) { "folded legacy status unsupported" }
            val nonce = fromBase64(hello.connectionNonce)
            check(nonce.size == 16)
            // The peer may sign its HELLO with the zero nonce if it has not yet seen ours, or with
            // our local nonce.
            val zeroNonce = EnvelopeAuth.verify(envelope, key, EnvelopeAuth.ZERO_NONCE)
            check(zeroNonce || EnvelopeAuth.verify(envelope, key, local)) { "bad BLE HELLO HMAC" }
            synchronized(state) {
                // A second HELLO, or one after authentication, throws, which ends the reader and
                // fences.
                check(!receivedHello && !authenticated) { "repeat BLE HELLO" }
                receivedHello = true
                peerNonce = nonce.copyOf()
            }
        } else {
            check(authenticated) { "BLE not attached" }
            check(EnvelopeAuth.verify(envelope, key, local)) { "bad BLE frame HMAC" }
        }
        requireCurrent()
        trace("in ${envelope.type} ${bytes.size} B")
        inbox.send(bytes)
        if (envelope.type != MessageType.SESSION_HELLO) return
        // After delivering the HELLO, the reader waits here, so no later frame is read until
        // `releaseAdmission` runs. A false result, from `fence`, throws.
        check(postHelloAdmission.await()) { "BLE HELLO admission refused" }
        requireCurrent()
    }

    // A HELLO on an attached link is only honoured as a fresh, zero-nonce signed restart.
    private suspend fun startedOver(envelope: Envelope, bytes: ByteArray) {
        // The HELLO counts as fresh only if it has no session status, carries a 16-byte nonce that
        // differs from the attached peer nonce, and is signed with the zero nonce. Any decode or
        // key failure counts as not fresh.
        val attachedNonce = synchronized(state) { peerNonce }
        val fresh = runCatching {
            val hello = MessageCodec.json.decodeFromJsonElement(
                SessionHelloPayload.serializer(), envelope.payload,
            )
            val nonce = fromBase64(hello.connectionNonce)
            hello.sessionStatus == null && nonce.size == 16 && !nonce.contentEquals(attachedNonce) &&
                EnvelopeAuth.verify(
                    envelope,
                    checkNotNull(authority.ltk(envelope.senderDeviceId)),
                    EnvelopeAuth.ZERO_NONCE,
                )
        }.getOrDefault(false)
        // A refused HELLO is dropped with a trace, and the reader keeps running.
        if (!fresh) {
            trace("in ${envelope.type} ${bytes.size} B refused on an attached link")
            return
        }
        requireCurrent()
        // An accepted restart throws LinkClosedException out of the reader, which then fences this
        // link.
        if (startOver(bytes)) {
            trace("in ${envelope.type} ${bytes.size} B on an attached link: peer started over")
            throw LinkClosedException("BLE peer started over")
        }
        trace("in ${envelope.type} ${bytes.size} B on an attached link: not offered again")
    }

    // Succeeds only when neither side is fenced and a HELLO has gone each way. Passing
    // `releaseReader = false` lets the caller call `releaseAdmission` later.
    suspend fun authenticate(releaseReader: Boolean = true): Boolean {
        requireCurrent()
        val complete = synchronized(state) {
            val value = !fenced.get() && receivedHello && sentHello
            if (value) authenticated = true
            value
        }
        if (complete && releaseReader) releaseAdmission()
        return complete
    }

    fun releaseAdmission() {
        check(isAuthenticated()) { "BLE admission fenced" }
        postHelloAdmission.complete(true)
    }
    fun isAuthenticated() = authenticated && !fenced.get()

    // The second check catches a fence raised by another coroutine while `current()` was
    // suspended.
    suspend fun requireCurrent() {
        if (fenced.get() || !current()) {
            fence()
            throw LinkClosedException("BLE authority fenced")
        }
        if (fenced.get()) throw LinkClosedException("BLE authority fenced")
    }

    // The outbound envelope must already be signed by the caller. Before the peer's HELLO arrives,
    // the zero nonce is expected. After it arrives, the peer's nonce is expected, so a frame
    // signed for another nonce is rejected before it reaches the delegate.
    override suspend fun send(message: ByteArray) {
        requireCurrent()
        val envelope = checked(message)
        check(envelope.senderDeviceId == selfDeviceId) { "wrong local BLE sender" }
        val key = checkNotNull(authority.ltk(authority.peerDeviceId))
        val nonce = synchronized(state) { peerNonce?.copyOf() ?: EnvelopeAuth.ZERO_NONCE }
        check(EnvelopeAuth.verify(envelope, key, nonce)) { "wrong outbound BLE key/nonce" }
        if (envelope.type == MessageType.SESSION_HELLO) {
            synchronized(state) {
                check(!sentHello && !authenticated) { "repeat outbound BLE HELLO" }
                sentHello = true
            }
        } else {
            check(authenticated) { "BLE not attached" }
        }
        // Currency is re-checked around the delegate send because the earlier checks and the send
        // itself can suspend.
        requireCurrent()
        try {
            delegate.send(message)
        } catch (error: Exception) {
            trace("out ${envelope.type} ${message.size} B failed: ${reason(error)}")
            throw error
        }
        trace("out ${envelope.type} ${message.size} B")
        requireCurrent()
    }

    private fun trace(line: String) {
        runCatching { Log.i("PoseBle", "link $line") }
    }

    // Only IllegalStateException and LinkClosedException messages are traced. Other errors log
    // just their class name.
    private fun reason(error: Exception): String =
        error::class.java.simpleName + when (error) {
            is IllegalStateException, is LinkClosedException -> " ${error.message}"
            else -> ""
        }

    private fun checked(bytes: ByteArray): Envelope {
        // The size cap is applied before decoding. Frames that fail to decode, use a protocol
        // version other than 1 or have an unsupported type all fail here.
        check(bytes.size <= 8192) { "oversized BLE frame" }
        val envelope = checkNotNull(MessageCodec.decodeOrNull(bytes))
        check(envelope.protocolVersion == 1 && envelope.type in supportedMessages)
        return envelope
    }

    // `markFenced` only flips the flags, while `fence` also refuses admission, closes the inbox
    // and cancels the reader.
    fun markFenced() {
        fenced.set(true)
        authenticated = false
    }
    fun fence() {
        markFenced()
        postHelloAdmission.complete(false)
        inbox.close()
        reader?.cancel()
    }

    // `fence` runs before cleanup, and NonCancellable lets cleanup finish even if the caller is
    // cancelled. The mutex serialises concurrent closes. A second close returns early if cleanup
    // was released, and throws, without retrying, if the earlier attempt was not released.
    override suspend fun close() {
        fence()
        withContext(NonCancellable) {
            closeMutex.withLock {
                if (cleanupResult.isReleased) return@withLock
                check(!cleanupAttempted) { "BLE cleanup unconfirmed" }
                cleanupAttempted = true
                cleanupResult = cleanup(delegate)
                check(cleanupResult.isReleased) { "BLE cleanup unconfirmed" }
            }
        }
    }
}

/*
 * Runs one peer connection over a FramedChannel: a reader coroutine started by start() pulls
 * frames and routes each to the chunk queue, a waiting request, or the handler. Outgoing envelopes
 * get a session-wide increasing sequence number from newEnvelope. The pending map ties request()
 * calls to their replies, and chunkRequests lets ERROR replies to chunk requests reach the chunk
 * queue. Closing, whether from a read failure, a send failure or close(), completes closed, ends
 * the chunk queue, fails every pending request with LinkClosedException and closes the channel.
 */
package video.pose.core.transfer

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import video.pose.core.log.EventLog
import video.pose.core.log.EventType
import video.pose.core.log.kv
import video.pose.core.protocol.ChunkRequestPayload
import video.pose.core.protocol.Envelope
import video.pose.core.protocol.Frame
import video.pose.core.protocol.MessageCodec
import video.pose.core.protocol.MessageType
import video.pose.core.util.Clock
import video.pose.core.util.ConcurrentMap
import video.pose.core.util.Ids
import video.pose.core.util.concurrentMap

/**
 * The connected channel to one peer for data transfer.
 */
class DataSession(
    val channel: FramedChannel,
    private val scope: CoroutineScope,
    private val clock: Clock,
    private val log: EventLog,
    val selfDeviceId: String,
    private val sessionIdProvider: () -> String,
) {

    /**
     * The peer identity as reported by the channel.
     */
    val peerDeviceId: String get() = channel.peerDeviceId

    /**
     * Gets every incoming frame that is not chunk data, not a reply to a pending request, and not
     * an ERROR for a tracked chunk request.
     */
    fun interface Handler {
        suspend fun handle(session: DataSession, frame: Frame)
    }

    /**
     * Until a handler is set, unrouted frames are dropped.
     */
    @Volatile var handler: Handler = Handler { _, _ -> }

    /**
     * Completed once by closeInternal; isOpen is false from then on.
     */
    val closed = CompletableDeferred<Unit>()
    val isOpen get() = !closed.isCompleted

    private var readerJob: Job? = null
    /**
     * Guarded by seqMutex, so concurrent senders never share a number; the first envelope gets 1.
     */
    private var seq = 0L
    private val seqMutex = Mutex()
    private val pending = HashMap<String, CompletableDeferred<Frame>>()
    private val pendingMutex = Mutex()
    private val chunkRequests: ConcurrentMap<String, String> = concurrentMap() // messageId -> assetId

    /** Chunk frames are demultiplexed through this queue. */
    val chunks = Channel<Frame>(Channel.UNLIMITED)

    /**
     * Set at construction and on each received frame, so it shows how long the peer has been
     * silent.
     */
    @Volatile var lastFrameAt: Long = clock.nowMillis()
        private set

    /**
     * Call once; a second call would start a second reader on the same channel.
     */
    fun start() {
        readerJob = scope.launch {
            try {
                while (true) {
                    val frame = channel.receive()
                    lastFrameAt = clock.nowMillis()
                    val replyTo = frame.header.inReplyTo
                    when {
                        // Routing order matters: CHUNK_DATA is queued even if it carries
                        // inReplyTo, then pending replies are checked, then ERROR replies to chunk
                        // requests.
                        frame.header.type == MessageType.CHUNK_DATA -> chunks.send(frame)
                        replyTo != null && pendingMutex.withLock { pending.remove(replyTo) }?.let {
                            it.complete(frame); true
                        } == true -> Unit
                        // Chunk requests go out through send, not request, so they are never in
                        // pending and an ERROR reply to one reaches this branch.
                        replyTo != null && frame.header.type == MessageType.ERROR &&
                            chunkRequests.containsKey(replyTo) -> chunks.send(frame)
                        else -> handler.handle(this@DataSession, frame)
                    }
                }
            } catch (_: CancellationException) {
                // Close not because of an error.
            } catch (e: Exception) {
                // After close() the closed flag is already set, so the read failure it causes is
                // not logged as a disconnect.
                if (!closed.isCompleted) log.log(
                    EventType.LAN_DISCONNECTED,
                    details = kv("peer" to peerDeviceId, "reason" to (e.message ?: e::class.simpleName)),
                )
            } finally {
                // Runs on every exit, including cancellation, so waiters and chunk consumers are
                // always released.
                closeInternal()
            }
        }
    }

    private suspend fun closeInternal() {
        // Repeated calls are harmless: closed stays completed and the other steps act on state
        // that is already cleared.
        if (!closed.isCompleted) closed.complete(Unit)
        chunks.close()
        chunkRequests.clear()
        pendingMutex.withLock {
            // Waiters in request() resume with LinkClosedException instead of waiting for their
            // timeout.
            pending.values.forEach { it.completeExceptionally(LinkClosedException()) }
            pending.clear()
        }
        runCatching { channel.close() }
    }

    suspend fun close() {
        closeInternal()
        // Cancelling after closeInternal means the reader finishes quietly, because closed is
        // already complete.
        readerJob?.cancel()
    }

    suspend fun newEnvelope(
        type: MessageType,
        payload: JsonObject,
        inReplyTo: String? = null,
        runId: String? = null,
        captureId: String? = null,
    ): Envelope {
        val s = seqMutex.withLock { ++seq }
        return Envelope(
            type = type,
            messageId = Ids.message(),
            senderDeviceId = selfDeviceId,
            sessionId = sessionIdProvider(),
            sentAt = clock.nowMillis(),
            seq = s,
            runId = runId,
            captureId = captureId,
            inReplyTo = inReplyTo,
            payload = payload,
        )
    }

    /** Sends a [ChunkRequestPayload] and records the `messageId -> assetId` mapping for demultiplexing. */
    suspend fun requestChunks(payload: ChunkRequestPayload): String {
        val env = newEnvelope(
            MessageType.CHUNK_REQUEST,
            MessageCodec.json.encodeToJsonElement(ChunkRequestPayload.serializer(), payload) as JsonObject,
        )
        // Recorded before sending so an ERROR reply that arrives at once can still be matched;
        // removed again if the send throws.
        chunkRequests[env.messageId] = payload.assetId
        try {
            send(Frame(env))
        } catch (t: Exception) {
            chunkRequests.remove(env.messageId)
            throw t
        }
        return env.messageId
    }

    /** Forgets the chunk request started by [requestChunks]. */
    fun finishChunkRequest(requestId: String) {
        chunkRequests.remove(requestId)
    }

    suspend fun send(frame: Frame) {
        try {
            channel.send(frame)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The connection is broken — close the session before rethrowing.
            if (!closed.isCompleted) log.log(
                EventType.LAN_DISCONNECTED,
                details = kv("peer" to peerDeviceId, "phase" to "send", "reason" to (e.message ?: e::class.simpleName)),
            )
            // Any other send failure closes the whole session before the exception reaches the
            // caller.
            close(); throw e
        }
    }

    suspend inline fun <reified P> send(
        type: MessageType, payload: P, body: ByteArray = Frame.EMPTY, inReplyTo: String? = null,
    ) {
        val env = newEnvelope(type, MessageCodec.json.encodeToJsonElement(payload) as JsonObject, inReplyTo = inReplyTo)
        send(Frame(env, body))
    }

    /** Request–reply with a [CompletableDeferred], with a timeout. */
    suspend fun request(frame: Frame, timeoutMs: Long): Frame {
        val d = CompletableDeferred<Frame>()
        // Registered before sending so a fast reply is not treated as unsolicited.
        pendingMutex.withLock { pending[frame.header.messageId] = d }
        try {
            send(frame)
            // A timeout throws IOException; if the session closes first, await throws
            // LinkClosedException.
            return withTimeoutOrNull(timeoutMs) { d.await() }
                ?: throw IOException("no reply to ${frame.header.type} within $timeoutMs ms")
        } finally {
            // Removes the entry on success, timeout or failure, so the map does not grow.
            pendingMutex.withLock { pending.remove(frame.header.messageId) }
        }
    }

    /**
     * Waits up to 15,000 ms by default.
     */
    suspend inline fun <reified P> request(type: MessageType, payload: P, timeoutMs: Long = 15_000): Frame =
        request(Frame(newEnvelope(type, MessageCodec.json.encodeToJsonElement(payload) as JsonObject)), timeoutMs)
}

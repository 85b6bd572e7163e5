package video.pose.app.media.live.rtmp

import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import video.pose.app.media.live.LiveClient
import video.pose.app.media.live.LiveClientEvent
import video.pose.app.media.live.LiveParameterSets
import video.pose.app.media.live.LiveTimestampRule
import video.pose.app.media.live.LiveVideoSetup
import video.pose.core.net.UploadSendBuffer

class EnhancedRtmpClient(
    // Suspends before each chunk write; returns the milliseconds it waited.
    private val gate: suspend (Int) -> Long,
    // Optional bounded socket send buffer, applied before writes.
    internal val sendBuffer: UploadSendBuffer?,
    internal val tuning: SocketTuning = SocketTuning.NONE,
    val config: Config = Config(),
    internal val socketFactory: () -> Socket = { Socket() },
    internal val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
    internal val random: Random = Random.Default,
    // Test seams; called on the IO thread.
    internal val hooks: Hooks = Hooks()
) : LiveClient {

    data class Config(
        val chunkSize: Int = 4096,
        val hevcMode: HevcFlvMode = HevcFlvMode.ENHANCED,
        val connectTimeoutMs: Int = 10_000,
        val readTimeoutMs: Int = 10_000,
        val writeStallMs: Long = 15_000,
        val notsentLowatBytes: Int = 16 * 1024,
        val userTimeoutMs: Int = 20_000,
        val drainWindowMs: Long = 3_000,
        val flashVer: String = "FMLE/3.0 (compatible; acme.example)",
        val unconfirmedKept: Int = 600,
        val livenessProbeMs: Long = 5_000,
        val livenessTimeoutMs: Long = 15_000,
        // Limits for server-controlled inbound RTMP framing.
        val maxInboundMessageBytes: Int = 1024 * 1024,
        val maxInboundReassemblyBytes: Long = 2 * 1024 * 1024,
        val maxInboundChunkStreams: Int = 64,
    ) {
        init {
            // The reassembly limit must hold at least one whole inbound message.
            require(
                chunkSize in 128..65536 &&
                    connectTimeoutMs > 0 && readTimeoutMs > 0 &&
                    writeStallMs > 0 && unconfirmedKept > 0 &&
                    livenessProbeMs > 0 && livenessTimeoutMs > 0 &&
                    maxInboundMessageBytes > 0 &&
                    maxInboundReassemblyBytes >= maxInboundMessageBytes &&
                    maxInboundChunkStreams > 0
            )
        }
    }

    class Hooks(
        // Called after each item leaves the queue, with the frame's pts or null for a config record.
        val afterDequeue: (protocolPtsUs: Long?) -> Unit = {}
    )

    // `connected` is written on the IO thread.
    // Every terminal path is phase-then-close-then-callback; the callback is snapshotted
    // before close and a terminal latch makes exit-read, writer failure, and watchdog
    // callbacks mutually exclusive.
    @Volatile internal var connected = false
    @Volatile private var listener: ((LiveClientEvent) -> Unit)? = null
    @Volatile internal var streamId = 0

    private val queue = LinkedBlockingDeque<Item>()
    private val unwritten = AtomicInteger()
    // Frames handed to the queue, oldest first, until they are known to be sent.
    private val handed = ArrayDeque<Handed>()
    private val rule = LiveTimestampRule.FlvMillisFromConnect()
    @Volatile private var setup: LiveVideoSetup? = null
    @Volatile private var signalling: FlvVideo.Signalling? = null
    private var queuedRecord: ByteArray? = null
    @Volatile internal var socket: Socket? = null
    @Volatile internal var out: OutputStream? = null
    internal val closed = AtomicBoolean(false)
    private val terminal = AtomicBoolean(false)
    // Set only around the socket write, after the gate, so throttling never reads as a stall.
    @Volatile private var writeStartedAtMs = NOT_WRITING
    // Set while a control reply is being written; watched like writeStartedAtMs.
    @Volatile private var replyStartedAtMs = NOT_WRITING
    // Control replies run on the reader thread; the shared lock keeps their chunks
    // from interleaving with media bytes inside one socket write.
    private val writeLock = Any()
    private val controlWriter = ChunkWriter(128)

    // Sequence id shared by this client's thread names.
    @Volatile internal var threadTag = ""

    companion object {
        // How inKernelBacklogEstBytes is estimated; reported in transportStatus.
        const val BACKLOG_RULE =
            "estimate: min(SO_SNDBUF readback, bytesWritten); equal to it while a " +
                "write blocks, else minus drainBps x time since the last write; Android " +
                "has no public SIOCOUTQ/TCP_INFO read"

        private val SEQ = AtomicInteger()
        private const val DEFAULT_UNKNOWN_KERNEL_BYTES = 4_194_304L
        private const val MIN_DRAIN_SPAN_MS = 500L
        private const val WAIT_MS = 100L
        private const val WATCHDOG_MS = WAIT_MS
        private const val NOT_WRITING = Long.MIN_VALUE
        private const val NO_PTS = Long.MIN_VALUE
        private const val TXN_CONNECT = 1
        private const val TXN_RELEASE = 2
        private const val TXN_FCPUBLISH = 3
        private const val TXN_CREATE = 4
        private const val TXN_PUBLISH = 5
        private val AUTH_HINT = Regex("(?i)auth|secret|sign|expire|txtime|forbidden|denied")

        /**
         * Big-endian, as RTMP fields are on the wire.
         */
        private fun u16(b: ByteArray, at: Int): Int =
            (b[at].toInt() and 0xFF shl 8) or (b[at + 1].toInt() and 0xFF)

        private fun u32(b: ByteArray, at: Int): Long =
            (u16(b, at).toLong() shl 16) or u16(b, at + 2).toLong()
    }

    // Oldest pts of frames trimmed from [handed] while still unsent, and the newest
    // such frame, whose offset decides when they all count as sent.
    private var foldedOldestPts = NO_PTS
    private var foldedNewest: Handed? = null
    private val drain = ArrayDeque<LongArray>() // [ms, cumulative bytes written]
    // Guards kernelBoundBytes and pendingShrinkBytes.
    private val kernelLock = Any()
    @Volatile private var kernelBufferBytes: Int? = null
    @Volatile private var kernelBoundBytes: Long? = null
    // A smaller readback takes effect only after the next write, bounded by that
    // write's size plus the new buffer size.
    @Volatile private var pendingShrinkBytes: Long? = null

    @Volatile private var gateWaitedMs = 0L
    @Volatile private var gateWaits = 0L
    @Volatile private var bytesWritten = 0L
    @Volatile private var writes = 0L
    @Volatile private var lastWriteEndMs = 0L
    @Volatile private var lastWriteBlockMs = 0L
    @Volatile private var maxWriteBlockMs = 0L
    @Volatile private var inboundBytes = 0L
    @Volatile private var lastAcked = 0L
    @Volatile private var serverWindowAck = 0L
    @Volatile private var acksSent = 0
    @Volatile internal var lastInboundMs = 0L
    // Sender liveness: once the server has answered a ping, a ping request is sent
    // after livenessProbeMs without inbound bytes, and the watchdog fails the session
    // if nothing arrives within livenessTimeoutMs.
    @Volatile private var probeInboundMark = 0L
    @Volatile private var probeSentAtMs = NOT_WRITING
    @Volatile private var probes = 0
    @Volatile private var pingAnswered = false
    @Volatile internal var phase = "idle"

    override fun connect(url: String, video: LiveVideoSetup, listener: (LiveClientEvent) -> Unit) {
        this.listener = listener
        setup = video
        val signalling = FlvVideo.Signalling(video.codec, config.hevcMode).also {
            this.signalling = it
        }
        val record = signalling.configRecord(video.params.vps, video.params.sps, video.params.pps)
        queuedRecord = record
        // The record is queued before the threads start, so it is the first item the writer sees.
        queue.addLast(ConfigRecord(record))
        val id = SEQ.incrementAndGet().toString()
        threadTag = id
        Thread({ runIo(url, video, signalling) }, "acme-rtmp-io-$id")
            .apply { isDaemon = true; start() }
        Thread({ watchdog() }, "acme-rtmp-watchdog-$id")
            .apply { isDaemon = true; start() }
    }

    override fun setVideoInfo(params: LiveParameterSets) {
        if (closed.get()) return
        val signalling = signalling ?: return
        val record = signalling.configRecord(params.vps, params.sps, params.pps)
        // This compares against the last record queued, not the last one sent. The writer compares
        // again against what it sent.
        if (record.contentEquals(queuedRecord)) return
        queuedRecord = record
        queue.addLast(ConfigRecord(record))
    }

    override fun sendVideo(bytes: ByteArray, protocolPtsUs: Long, keyFrame: Boolean) {
        if (closed.get()) return
        val codec = setup?.codec ?: return
        val data = AnnexB.toLengthPrefixed(bytes, codec)
        rule.baseFor(protocolPtsUs)
        val h = Handed(protocolPtsUs)
        // The frame is tracked before it is queued, so the writer never sets endOffset on a frame
        // that oldestUnconfirmedProtocolPtsUs cannot see.
        track(h)
        unwritten.incrementAndGet()
        queue.addLast(Frame(protocolPtsUs, keyFrame, data, h))
    }

    override fun disconnect() {
        // Deliberate stop: no callback.
        listener = null
        if (!closed.compareAndSet(false, true)) return
        queue.clear()
        unwritten.set(0)
        closeSocket()
    }

    override val itemsInCache: Int get() = unwritten.get()
    // Bytes this client wrote to the socket through its chunk writers, headers and control included.
    override val bytesSent: Long get() = bytesWritten
    override val droppedFrames: Long get() = 0L
    override val rttUs: Long? get() = null
    override val packetsLost: Int? get() = null
    override val timestampRule: LiveTimestampRule get() = rule

    override fun oldestUnconfirmedProtocolPtsUs(): Long? {
        val horizon = horizon()
        synchronized(handed) {
            if (foldedOldestPts != NO_PTS) {
                // This is non-null whenever foldedOldestPts is set, because track sets both
                // together. Offsets rise in queue order, so once the newest folded frame is sent,
                // every older folded frame is sent too.
                val newest = foldedNewest!!
                if (!sent(newest, horizon)) return foldedOldestPts
                foldedOldestPts = NO_PTS
                foldedNewest = null
            }
            for (h in handed) if (!sent(h, horizon)) return h.ptsUs
        }
        // Nothing is waiting for confirmation.
        return Long.MAX_VALUE
    }

    // Socket tuning results, merged into transportStatus.
    @Volatile internal var tuningStatus: Map<String, Any?> = emptyMap()

    // Transport diagnostics; read from other threads.
    override val transportStatus: Map<String, Any?>
        get() {
            val now = nowMs()
            val rate = drainBps(now)
            val backlog = backlogEstimateBytes(now, rate)
            // Keys from tuningStatus replace same-named keys here. Once runIo has filled it,
            // boundedSendBuffer holds the implementation rather than the boolean. A backlog of
            // 150,000 bytes at 8,000,000 bps reads as 150 ms.
            return linkedMapOf(
                "impl" to "acme_enhanced_rtmp",
                "phase" to phase,
                "hevcMode" to config.hevcMode.name,
                "chunkSize" to config.chunkSize,
                "streamId" to streamId,
                "boundedSendBuffer" to (sendBuffer != null),
                "requestedSendBufferBytes" to sendBuffer?.applied,
                "kernelSendBufferBytes" to kernelBufferBytes,
                "unconfirmedBoundBytes" to kernelBoundBytes,
                "inKernelBacklogEstBytes" to backlog,
                "inKernelBacklogEstMs" to
                    backlog?.takeIf { rate > 0 }?.let { it * 8_000 / rate },
                "inKernelBacklogRule" to BACKLOG_RULE,
                "drainBps" to rate,
                "bytesWritten" to bytesWritten,
                "writes" to writes,
                // Time the current write has been blocked, 0 when no write is running.
                "writeBlockedMs" to
                    (writeStartedAtMs.takeIf { it != NOT_WRITING }?.let { now - it } ?: 0L),
                "lastWriteBlockMs" to lastWriteBlockMs,
                "maxWriteBlockMs" to maxWriteBlockMs,
                "gateWaits" to gateWaits,
                "gateWaitedMs" to gateWaitedMs,
                "queuedFrames" to unwritten.get(),
                "acksSent" to acksSent,
                "serverWindowAck" to serverWindowAck,
                "inboundIdleMs" to if (connected) now - lastInboundMs else null,
                "livenessProbes" to probes,
                "serverAnswersPing" to pingAnswered,
            ) + tuningStatus
        }

    private fun runIo(url: String, video: LiveVideoSetup, signalling: FlvVideo.Signalling) {
        try {
            // The handshake and publish exchange live in the runIo extension (EnhancedRtmpClientRunIo).
            runBlocking { runIo(url, signalling, video) }
        } catch (e: RtmpRefused) {
            fail(e.reason, e.auth)
        } catch (t: Throwable) {
            fail(reasonOf(t), false)
        }
    }

    internal suspend fun writeLoop(write: ChunkWriter, signalling: FlvVideo.Signalling, sid: Int) {
        var pendingConfig: ByteArray? = null
        var lastConfig: ByteArray? = null
        while (live()) {
            // The probe check comes before the poll, and the poll times out after 100 ms. Probes
            // and the live() check therefore keep running while no frames arrive.
            if (pingAnswered && !probeOutstanding() &&
                nowMs() - lastInboundMs >= config.livenessProbeMs
            ) probe(write)
            // Items are taken in queue order, so frame offsets rise in the order the frames were
            // handed over.
            val item = queue.pollFirst(WAIT_MS, TimeUnit.MILLISECONDS) ?: continue
            when (item) {
                is ConfigRecord -> {
                    // Several records queued with no frame between them collapse to the last one,
                    // because each replaces pendingConfig.
                    hooks.afterDequeue(null)
                    // Same record as the one last sent: nothing to send.
                    pendingConfig = item.record.takeIf { !it.contentEquals(lastConfig) }
                }
                is Frame -> {
                    hooks.afterDequeue(item.ptsUs)
                    val ts = rule.wireTimestamp(item.ptsUs)
                    // A pending record goes out just ahead of the next frame and carries that
                    // frame's timestamp.
                    pendingConfig?.also {
                        message(
                            write, 6, 9, sid, ts,
                            signalling.sequenceStart(it)
                        )
                        lastConfig = it
                        pendingConfig = null
                    }
                    // A config record with no frames behind it stays deferred.
                    message(
                        write, 6, 9, sid, ts,
                        signalling.codedFrame(item.key, item.data)
                    )
                    // Byte offset at which this frame's message ends.
                    item.handed.endOffset = bytesWritten
                    // This is decremented only after the write, so itemsInCache still counts a
                    // frame that is mid-write.
                    unwritten.decrementAndGet()
                }
            }
        }
    }

    // Sends a user-control ping request; the watchdog fails the session when no
    // inbound bytes follow it within the liveness timeout.
    internal suspend fun probe(write: ChunkWriter) {
        // The mark is taken before the write, so bytes that arrive while the ping is being written
        // already count as an answer.
        val mark = inboundBytes
        // The timestamp is cut to 32 bits to fit the ping's 4-byte field.
        message(
            write, 2, 4, 0, 0,
            byteArrayOf(0, 6) + ChunkWriter.u32(nowMs() and 0xFFFFFFFF)
        )
        probeInboundMark = mark
        probeSentAtMs = nowMs()
        probes++
    }

    private fun probeOutstanding() =
        probeSentAtMs != NOT_WRITING && inboundBytes == probeInboundMark

    private fun live() = !closed.get() && !terminal.get()

    internal suspend fun message(
        writer: ChunkWriter, csid: Int, type: Int, sid: Int, ts: Long, payload: ByteArray
    ) {
        for (chunk in writer.chunks(csid, type, sid, ts, payload)) write(chunk)
    }

    internal suspend fun write(bytes: ByteArray) {
        val slept = gate(bytes.size)
        if (slept > 0) {
            gateWaits += 1
            gateWaitedMs += slept
        }
        // The gate may suspend for a long time. Checking live() after it returns keeps a closed or
        // failed session from writing.
        if (!live()) throw IOException("closed")
        val stream = out ?: throw IOException("no socket")
        // Apply the bounded send buffer and read back what the kernel granted.
        sendBuffer?.let { requestedBuffer ->
            val accepted = requestedBuffer.apply()
            // The buffer is reapplied before every write. A smaller readback goes through the
            // deferred-shrink rule in readKernelBuffer.
            if (accepted != null) socket?.let(::readKernelBuffer)
        }
        val started = nowMs()
        writeStartedAtMs = started
        try {
            synchronized(writeLock) {
                stream.write(bytes)
                // Control replies on the reader thread also add to bytesWritten. Both increments
                // happen under writeLock, so none is lost.
                bytesWritten += bytes.size
            }
        } finally {
            writeStartedAtMs = NOT_WRITING
        }
        afterWrite(bytes.size)
        val ended = nowMs()
        lastWriteBlockMs = ended - started
        if (lastWriteBlockMs > maxWriteBlockMs) maxWriteBlockMs = lastWriteBlockMs
        lastWriteEndMs = ended
        sendBuffer?.record(bytes.size.toLong(), lastWriteBlockMs)
        writes += 1
        synchronized(drain) {
            drain.addLast(longArrayOf(ended, bytesWritten))
            // Always keep one sample at or before the window edge, so the span
            // measures the window rather than the spacing of our own writes.
            while (drain.size > 2 && drain[1][0] <= ended - config.drainWindowMs) {
                drain.removeFirst()
            }
        }
    }

    private fun control(type: Int, payload: ByteArray) {
        val stream = out ?: return
        // Control messages always use the 128-byte writer, never the negotiated chunk size.
        val messages = controlWriter.chunks(2, type, 0, 0L, payload)
        val total = messages.sumOf { it.size }
        replyStartedAtMs = nowMs()
        // Control replies skip the gate and its live() check. The watchdog times them through
        // replyStartedAtMs instead.
        try { synchronized(writeLock) { messages.forEach { stream.write(it) }; bytesWritten += total } }
        finally { replyStartedAtMs = NOT_WRITING }
        afterWrite(total)
    }

    // Called with the total inbound byte count; acknowledges whenever the server's
    // window has been received since the last acknowledgement.
    internal fun onInbound(total: Long) {
        inboundBytes = total
        lastInboundMs = nowMs()
        // Example: with a window of 2,500,000 and the last acknowledgement at 0, reaching
        // 2,600,000 inbound bytes sends an acknowledgement of 2,600,000, and the next one is due
        // at 5,100,000. Nothing is acknowledged until the server sets a window. The total is cut
        // to 32 bits on the wire.
        if (serverWindowAck > 0 && total - lastAcked >= serverWindowAck) {
            lastAcked = total
            control(3, ChunkWriter.u32(total and 0xFFFFFFFF))
            acksSent += 1
        }
    }

    private fun handleControl(m: RtmpMessage, read: ChunkReader) {
        when (m.type) {
            // Set chunk size
            1 -> if (m.payload.size >= 4) {
                // The top bit is masked off. Values outside 1 to 16,777,216 leave the reader's
                // chunk size unchanged.
                val s = (u32(m.payload, 0) and 0x7FFFFFFF).toInt()
                if (s in 1..0x1_000_000) read.chunkSize = s
            }
            // User control: ping request is answered, ping response marks the server as answering
            4 -> if (m.payload.size >= 6) when (u16(m.payload, 0)) {
                // The response (event 7) echoes the request's 4-byte timestamp.
                6 -> control(4, byteArrayOf(0, 7) + m.payload.copyOfRange(2, 6))
                7 -> pingAnswered = true
            }
            // Window acknowledgement size
            5 -> if (m.payload.size >= 4) {
                serverWindowAck = u32(m.payload, 0)
            }
            // Set peer bandwidth, answered with a window acknowledgement size
            6 ->
                if (m.payload.size >= 4) control(5, m.payload.copyOfRange(0, 4))
        }
    }

    internal fun awaitResult(read: ChunkReader, txn: Int): List<Any?> {
        while (true) {
            val m = read.read()
            handleControl(m, read)
            if (m.type != 20) continue
            val values = runCatching { Amf0.decodeAll(m.payload) }.getOrNull() ?: continue
            val name = values.getOrNull(0) as? String
            val t = (values.getOrNull(1) as? Double)?.toInt()
            // Replies for other transactions, undecodable payloads and non-command messages are
            // skipped.
            if (name == "_result" && t == txn) return values
            if (name == "_error" && t == txn) throw refused(values)
            // connect failures arrive as onStatus, not _error.
            if (name == "onStatus" && isError(values)) throw refused(values)
        }
    }

    internal fun awaitPublishStart(read: ChunkReader) {
        while (true) {
            val m = read.read()
            handleControl(m, read)
            if (m.type == 20) {
                val values = runCatching { Amf0.decodeAll(m.payload) }.getOrNull() ?: continue
                val name = values.getOrNull(0) as? String
                val t = (values.getOrNull(1) as? Double)?.toInt()
                // Publish.Start is matched by its code alone, with no transaction check.
                if (name == "onStatus" &&
                    statusCode(values) == "NetStream.Publish.Start"
                ) return
                if (name == "onStatus" && isError(values)) throw refused(values)
                if (name == "_error" && t == TXN_PUBLISH) throw refused(values)
            }
        }
    }

    internal fun readLoop(read: ChunkReader) {
        try {
            while (live()) {
                val m = read.read()
                handleControl(m, read)
                if (m.type != 20) continue
                val values = runCatching { Amf0.decodeAll(m.payload) }.getOrNull() ?: continue
                // Publish errors can arrive after publish has started.
                if (values.getOrNull(0) == "onStatus" && isError(values)) {
                    // The session ends with the server's status code in the reason.
                    fail("server_${statusCode(values) ?: "error"}", false)
                    return
                }
            }
        } catch (t: Throwable) {
            // A clean end of stream from the server reads as server_closed, and any other error as
            // read_failed.
            fail(if (t is EOFException) "server_closed" else "read_failed: ${reasonOf(t)}", false)
        }
    }

    private fun watchdog() {
        while (live()) {
            val now = nowMs()
            val writeStartedAt = writeStartedAtMs
            if (writeStartedAt != NOT_WRITING && now - writeStartedAt > config.writeStallMs) {
                fail("write_stalled_${now - writeStartedAt}ms", false)
                return
            }
            // A control reply blocked as long fails the same way.
            val replyStartedAt = replyStartedAtMs
            if (replyStartedAt != NOT_WRITING && now - replyStartedAt > config.writeStallMs) {
                fail("write_stalled_reply_${now - replyStartedAt}ms", false)
                return
            }
            // No inbound bytes since the last ping within the liveness timeout.
            val probedAt = probeSentAtMs
            // A server that has never answered a ping is never timed out here.
            if (pingAnswered && probedAt != NOT_WRITING && probeOutstanding() &&
                now - probedAt > config.livenessTimeoutMs
            ) {
                fail("liveness_timeout_${now - probedAt}ms", false)
                return
            }
            // Checks run every 100 ms, so a stall is reported up to that long after writeStallMs
            // has passed.
            try { Thread.sleep(WATCHDOG_MS) } catch (_: InterruptedException) { return }
        }
    }

    private fun fail(reason: String, auth: Boolean) {
        // Only the first terminal path gets past here. Later calls from the reader, writer or
        // watchdog return.
        if (!terminal.compareAndSet(false, true)) return
        phase = "ended"
        // A deliberate disconnect gets no callback.
        val surviving = if (closed.get()) null else listener
        closeSocket()
        // The event is Disconnected once publishing had begun, and Failed before that.
        surviving?.invoke(
            if (connected) LiveClientEvent.Disconnected(reason)
            else LiveClientEvent.Failed(reason, auth)
        )
    }

    private fun closeSocket() { runCatching { socket?.close() } }

    internal fun readKernelBuffer(s: Socket) {
        val size = runCatching { s.sendBufferSize }.getOrNull()?.takeIf { it > 0 } ?: return
        kernelBufferBytes = size
        synchronized(kernelLock) {
            val bound = kernelBoundBytes
            // The first readback, or one at or above the current bound, replaces the bound at once
            // and cancels any pending shrink.
            if (bound != null && size < bound) {
                pendingShrinkBytes = size.toLong()
            } else {
                kernelBoundBytes = size.toLong()
                pendingShrinkBytes = null
            }
        }
    }

    private fun afterWrite(size: Int) {
        if (pendingShrinkBytes == null) return
        synchronized(kernelLock) {
            val pending = pendingShrinkBytes ?: return
            pendingShrinkBytes = null
            // Example: a bound of 262,144 and a readback of 65,536, followed by a 4,096-byte
            // write, give min(262,144, 69,632) = 69,632. Because of the minOf, this path never
            // raises the bound.
            kernelBoundBytes = minOf(kernelBoundBytes ?: Long.MAX_VALUE, size + pending)
        }
    }

    // Byte offset up to which everything written has left the kernel buffer.
    private fun horizon(): Long =
        bytesWritten - (kernelBoundBytes ?: DEFAULT_UNKNOWN_KERNEL_BYTES)

    // Example: with bytesWritten at 1,000,000 and a bound of 262,144, the horizon is 737,856. A
    // frame whose message ended at 700,000 counts as sent; one ending at 800,000 does not.
    // Unwritten frames keep endOffset -1, and a horizon below zero counts nothing, because the
    // range starts at 0.
    private fun sent(h: Handed, horizon: Long): Boolean = h.endOffset in 0..horizon

    private fun track(h: Handed) {
        synchronized(handed) {
            handed.addLast(h)
            while (handed.size > config.unconfirmedKept) {
                val oldest = handed.removeFirst()
                // A trimmed frame that is already sent clears any earlier fold, since those frames
                // ended at lower offsets. An unsent one extends the fold: the first pts is kept
                // and the newest frame is replaced.
                if (sent(oldest, horizon())) {
                    foldedOldestPts = NO_PTS
                    foldedNewest = null
                    continue
                }
                if (foldedOldestPts == NO_PTS) foldedOldestPts = oldest.ptsUs
                foldedNewest = oldest
            }
        }
    }

    private fun drainBps(now: Long): Long {
        synchronized(drain) {
            val first = drain.firstOrNull()
            if (first != null) {
                val last = drain.last()
                val span = (last[0] - first[0]).coerceAtLeast(0L)
                if (span >= MIN_DRAIN_SPAN_MS && now - last[0] <= config.drainWindowMs) {
                    // This gives bits per second from bytes over milliseconds: 500,000 bytes
                    // across 1,000 ms gives 4,000,000. A span under 500 ms, or a newest sample
                    // older than drainWindowMs, reports 0.
                    return (last[1] - first[1]) * 8_000 / span
                }
            }
            return 0L
        }
    }

    private fun backlogEstimateBytes(now: Long, drainBps: Long): Long? {
        val kernel = kernelBufferBytes?.toLong() ?: return null
        // The kernel cannot hold more than was ever written, nor more than its buffer size.
        val upper = minOf(kernel, bytesWritten)
        // A blocked write means the kernel buffer is full.
        if (writeStartedAtMs != NOT_WRITING) return upper
        val idleMs = (now - lastWriteEndMs).coerceAtLeast(0L)
        // drainBps / 8 is bytes per second and is divided before the multiply. Example: an upper
        // bound of 200,000 bytes, 8,000,000 bps and 50 ms idle drain 50,000 bytes, leaving
        // 150,000. The result never goes below zero.
        return (upper - drainBps / 8 * idleMs / 1000).coerceAtLeast(0L)
    }

    private fun refused(v: List<Any?>): RtmpRefused {
        // The info object is the first map after the name and transaction id. Without one, the
        // reason falls back to the command name.
        val info = v.drop(2).firstOrNull { it is Map<*, *> } as? Map<*, *>
        return RtmpRefused(
            info?.get("code") as? String ?: v.getOrNull(0).toString(),
            info?.get("description") as? String ?: ""
        )
    }

    private fun isError(v: List<Any?>): Boolean {
        val info = v.drop(2).firstOrNull { it is Map<*, *> } as? Map<*, *> ?: return false
        return (info["level"] as? String).equals("error", ignoreCase = true)
    }

    private fun statusCode(v: List<Any?>): String? {
        val info = v.drop(2).firstOrNull { it is Map<*, *> } as? Map<*, *>
        return info?.get("code") as? String
    }

    internal fun emit(e: LiveClientEvent) {
        if (!closed.get()) listener?.invoke(e)
    }

    private fun reasonOf(t: Throwable): String =
        "${t.javaClass.simpleName}: ${t.message ?: ""}".trim().take(200)

    private sealed interface Item

    private class ConfigRecord(val record: ByteArray) : Item
    private class Frame(
        val ptsUs: Long, val key: Boolean, val data: ByteArray, val handed: Handed
    ) : Item

    private class Handed(val ptsUs: Long) {
        // Byte offset at which this frame's message ends, -1 until it is written.
        @Volatile var endOffset = -1L
    }

    internal class RtmpRefused(val reason: String, description: String) : Exception(reason) {
        val auth: Boolean =
            reason == "NetConnection.Connect.Rejected" || AUTH_HINT.containsMatchIn(description)
    }
}

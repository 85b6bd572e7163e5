// Part of the replacement backend (stubs/server): an RTMP ingest on loopback standing in for a live-push service.
package video.pose.stubs.server

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Stand-in for a live-push ingest (an RTMP server) on loopback: the simple handshake, then it answers connect,
 * createStream and publish as a server does, and counts the media messages each publisher sends until it closes.
 */
class RtmpIngest private constructor(private val socket: ServerSocket) {
    val url: String get() = "rtmp://127.0.0.1:${socket.localPort}/live"
    /** Streams that reached publishing, the video messages received, and the publishers that closed. */
    val published = AtomicInteger()
    val videoMessages = AtomicInteger()
    val closed = AtomicInteger()

    fun stop() = socket.close()

    private fun serve(s: Socket) = s.use {
        val input = DataInputStream(s.getInputStream().buffered())
        val out = s.getOutputStream()
        // C0+C1 in, S0+S1+S2 out, C2 in.
        input.readFully(ByteArray(1 + 1536))
        out.write(byteArrayOf(3) + ByteArray(1536) + ByteArray(1536)); out.flush()
        input.readFully(ByteArray(1536))
        var chunkSize = 128
        val streams = HashMap<Int, IntArray>() // csid -> [length, type]
        val partial = HashMap<Int, ByteArrayOutputStream>()
        runCatching {
            while (true) {
                val b = input.readUnsignedByte()
                val fmt = b shr 6
                val csid = when (b and 0x3f) { 0 -> 64 + input.readUnsignedByte(); 1 -> 64 + input.readUnsignedByte() + 256 * input.readUnsignedByte(); else -> b and 0x3f }
                val head = streams.getOrPut(csid) { IntArray(2) }
                var ts = 0
                if (fmt <= 2) ts = u24(input)
                if (fmt <= 1) { head[0] = u24(input); head[1] = input.readUnsignedByte() }
                if (fmt == 0) input.readFully(ByteArray(4))
                if (fmt <= 2 && ts == 0xFFFFFF) input.readInt()
                val buf = partial.getOrPut(csid) { ByteArrayOutputStream() }
                val part = ByteArray(minOf(chunkSize, head[0] - buf.size())).also { input.readFully(it) }
                buf.write(part)
                if (buf.size() < head[0]) continue
                val payload = buf.toByteArray().also { buf.reset() }
                when (head[1]) {
                    1 -> chunkSize = ByteBuffer.wrap(payload).int and 0x7FFFFFFF
                    9 -> videoMessages.incrementAndGet()
                    20 -> command(payload, out)
                }
            }
        }
        closed.incrementAndGet()
    }

    private fun command(payload: ByteArray, out: OutputStream) {
        val buf = ByteBuffer.wrap(payload)
        buf.get() // string marker
        val name = String(ByteArray(buf.short.toInt()).also { buf.get(it) })
        buf.get() // number marker
        val txn = buf.double
        val reply = when (name) {
            "connect" -> amf("_result", txn, null, mapOf("code" to "NetConnection.Connect.Success", "level" to "status"))
            "createStream" -> amf("_result", txn, null, 1.0)
            "publish" -> amf("onStatus", 0.0, null, mapOf("level" to "status", "code" to "NetStream.Publish.Start"))
                .also { published.incrementAndGet() }
            else -> return
        }
        // One type-0 chunk on stream 3: every reply here is under the default chunk size.
        out.write(byteArrayOf(3) + u24(0) + u24(reply.size) + byteArrayOf(20, 0, 0, 0, 0) + reply)
        out.flush()
    }

    private fun amf(vararg values: Any?): ByteArray = ByteArrayOutputStream().apply {
        for (v in values) when (v) {
            null -> write(5)
            is Double -> { write(0); write(ByteBuffer.allocate(8).putDouble(v).array()) }
            is String -> { write(2); text(v) }
            is Map<*, *> -> { write(3); v.forEach { (k, x) -> text(k as String); write(2); text(x as String) }; write(byteArrayOf(0, 0, 9)) }
        }
    }.toByteArray()

    private fun ByteArrayOutputStream.text(s: String) { val b = s.toByteArray(); write(b.size shr 8); write(b.size); write(b) }

    private fun u24(input: DataInputStream) = (input.readUnsignedByte() shl 16) or (input.readUnsignedByte() shl 8) or input.readUnsignedByte()
    private fun u24(v: Int) = byteArrayOf((v shr 16).toByte(), (v shr 8).toByte(), v.toByte())

    companion object {
        fun start(): RtmpIngest = RtmpIngest(ServerSocket(0, 8, InetAddress.getLoopbackAddress())).also { ingest ->
            thread(isDaemon = true, name = "rtmp-ingest") {
                while (!ingest.socket.isClosed) {
                    val s = runCatching { ingest.socket.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { ingest.serve(s) }
                }
            }
        }
    }
}

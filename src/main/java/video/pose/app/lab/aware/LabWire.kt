/*
 * Builds and parses the binary frames of a lab transfer protocol, each starting with a one-byte
 * type and followed by big-endian fields. Handshake and ping frames carry a 16-byte nonce, PULL
 * asks for a transfer, DATA carries payload sealed by a SHA-256 over everything before it, and END
 * and VERIFIED carry frame and byte totals. Builders throw on bad arguments through require, while
 * parsers return null on a wrong size, wrong type, out-of-range value or failed hash.
 */
package video.pose.app.lab.aware

import java.security.MessageDigest
import video.pose.core.crypto.Crypto
import video.pose.core.util.readIntBE
import video.pose.core.util.toBytesBE

internal object LabWire {
    const val HASH_BYTES = 32
    const val NONCE_BYTES = 16

    // Payload size of the first DATA frame.
    const val FIRST_FRAME_BYTES = 16 * 1024

    // Transfer request: type, frames, frameBytes, intervalMs, durationMs.
    const val PULL: Int = 0x10

    // Handshake frames, each carrying a 16-byte nonce.
    const val FIN1: Int = 0x01
    const val FIN2: Int = 0x02

    const val DATA: Int = 0x11
    const val END: Int = 0x12
    const val VERIFIED: Int = 0x13
    const val PING: Int = 0x14
    const val PONG: Int = 0x15

    // Single-byte frame that closes the session.
    const val BYE: Int = 0x1F

    // DATA header: 1 type + 4 seq + 4 scheduledMs.
    private const val DATA_HEADER = 9

    // DATA: 1 type + 4 seq + 4 scheduledMs + 32 hash = 41.
    const val DATA_OVERHEAD: Int = 41

    /**
     * An empty frame yields -1, which matches no kind, so every parser rejects it; masking maps
     * the signed byte to 0..255.
     */
    fun type(frame: ByteArray): Int = if (frame.isEmpty()) -1 else frame[0].toInt() and 0xff

    fun fin1(nonce: ByteArray) = byteArrayOf(FIN1.toByte()) + nonce.also { require(it.size == NONCE_BYTES) }
    fun fin2(nonce: ByteArray) = byteArrayOf(FIN2.toByte()) + nonce.also { require(it.size == NONCE_BYTES) }

    fun ping(nonce: ByteArray) = byteArrayOf(PING.toByte()) + nonce.also { require(it.size == NONCE_BYTES) }
    fun pong(nonce: ByteArray) = byteArrayOf(PONG.toByte()) + nonce.also { require(it.size == NONCE_BYTES) }

    fun bye(): ByteArray = byteArrayOf(BYE.toByte())

    /**
     * Only a 17-byte frame of the requested kind passes, and the result is the 16 bytes after the
     * type.
     */
    fun nonce(frame: ByteArray, kind: Int): ByteArray? =
        frame.takeIf { it.size == NONCE_BYTES + 1 && type(it) == kind }?.let { it.copyOfRange(1, it.size) }

    data class Pull(val frames: Int, val frameBytes: Int, val intervalMs: Int, val durationMs: Long)

    // Null unless the frame is a well-formed pull whose values are all in range.
    fun decodePull(frame: ByteArray): Pull? {
        /**
         * 21 bytes is 1 type, three 4-byte ints and an 8-byte duration read as two ints; masking
         * the low word stops sign extension, so high 0 and low 0x80000000 give 2147483648.
         */
        if (frame.size != 21 || type(frame) != PULL) return null
        val p = Pull(
            frames = readIntBE(frame, 1),
            frameBytes = readIntBE(frame, 5),
            intervalMs = readIntBE(frame, 9),
            durationMs = (readIntBE(frame, 13).toLong() shl 32) or
                (readIntBE(frame, 17).toLong() and 0xffffffffL),
        )
        /**
         * Limits are frameBytes up to 4 MiB, interval up to one second and duration up to one
         * hour.
         */
        val respondable =
            p.frames >= 0 &&
                p.frameBytes in 1..4 * 1024 * 1024 &&
                p.intervalMs in 0..1_000 &&
                p.durationMs in 0..3_600_000 &&
                // A request with neither frames nor a duration asks for nothing.
                (p.frames > 0 || p.durationMs > 0)
        return p.takeIf { respondable }
    }

    fun pull(p: Pull): ByteArray {
        // Checks the same ranges decodePull enforces, so a built request is one the receiver
        // accepts.
        require(p.frames >= 0 && p.frameBytes in 1..4 * 1024 * 1024 && p.intervalMs in 0..1_000)
        require(p.durationMs in 0..3_600_000 && (p.frames > 0 || p.durationMs > 0))
        return byteArrayOf(PULL.toByte()) + toBytesBE(p.frames) + toBytesBE(p.frameBytes) +
            toBytesBE(p.intervalMs) + toBytesBE(p.durationMs)
    }

    data class Data(val seq: Int, val scheduledMs: Int, val payloadBytes: Int)

    fun data(seq: Int, scheduledMs: Int, payload: ByteArray): ByteArray {
        /**
         * The hash covers type, seq, scheduledMs and payload and fills the last 32 bytes; a
         * 16384-byte payload gives a 16425-byte frame.
         */
        val frame = ByteArray(1 + 4 + 4 + payload.size + HASH_BYTES)
        frame[0] = DATA.toByte()
        toBytesBE(seq).copyInto(frame, 1)
        toBytesBE(scheduledMs).copyInto(frame, 5)
        payload.copyInto(frame, DATA_HEADER)
        hash(frame, frame.size - HASH_BYTES).copyInto(frame, frame.size - HASH_BYTES)
        return frame
    }

    fun verifyData(frame: ByteArray): Data? {
        // Needs at least one payload byte beyond the 41 bytes of overhead; payloadBytes is the
        // body minus the 9-byte header.
        if (frame.size <= DATA_OVERHEAD || type(frame) != DATA) return null
        val body = frame.size - HASH_BYTES
        val ok = Crypto.constantTimeEquals(hash(frame, body), frame.copyOfRange(body, frame.size))
        return if (ok) Data(readIntBE(frame, 1), readIntBE(frame, 5), body - DATA_HEADER) else null
    }

    data class Totals(val frames: Int, val bytes: Long)

    fun end(t: Totals) = byteArrayOf(END.toByte()) + toBytesBE(t.frames) + toBytesBE(t.bytes)
    fun verified(t: Totals) = byteArrayOf(VERIFIED.toByte()) + toBytesBE(t.frames) + toBytesBE(t.bytes)

    fun totals(frame: ByteArray, kind: Int): Totals? =
        if (frame.size == 13 && type(frame) == kind) {
            /**
             * Expects 13 bytes, with the byte total rebuilt from two ints as in decodePull.
             */
            Totals(readIntBE(frame, 1), (readIntBE(frame, 5).toLong() shl 32) or (readIntBE(frame, 9).toLong() and 0xffffffffL))
        } else {
            null
        }

    // Deterministic xorshift64 filler bytes.
    fun payload(bytes: Int): ByteArray {
        val out = ByteArray(bytes)
        // The fixed seed makes equal lengths produce equal bytes, each being the low 8 bits of the
        // state.
        var x = 0x2545F4914F6CDD1DL
        for (i in out.indices) {
            x = x xor (x shl 13)
            x = x xor (x ushr 7)
            x = x xor (x shl 17)
            out[i] = x.toByte()
        }
        return out
    }

    // SHA-256 over the first [length] bytes of [frame].
    private fun hash(frame: ByteArray, length: Int): ByteArray {
        val d = MessageDigest.getInstance("SHA-256")
        d.update(frame, 0, length)
        return d.digest()
    }
}

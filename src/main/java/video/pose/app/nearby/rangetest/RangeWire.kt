package video.pose.app.nearby.rangetest

import java.security.SecureRandom
import java.util.Random
import video.pose.core.util.hexToBytes
import video.pose.core.util.readIntBE
import video.pose.core.util.toBytesBE
import video.pose.core.util.toHex

/**
 * Encoders throw on out-of-range input; decoders return null for any malformed frame.
 */
object RangeWire {

    const val VERSION = 1

    /** Largest frame on the wire: a DATA header plus the largest DATA payload. */
    const val MAX_FRAME_BYTES = 4096 + 9

    /** Largest DATA payload. */
    const val MAX_DATA_BYTES = 4096

    /** Largest PULL/PUSH demand — bounds how much a peer can ask for in one burst. */
    const val MAX_PULL_BYTES = 65536

    /** Longest PULL/PUSH deadline. */
    const val MAX_BURST_MS = 15_000

    // --- frame types -----------------------------------------------------------------------
    const val HELLO: Int = 0x01

    /** PING from the probe: [type][16 nonce]. */
    const val PING: Int = 0x10

    /** PONG from the beacon: [type][16 nonce][1 byte rssi][1 byte phy]. */
    const val PONG: Int = 0x11

    /** Downlink demand: [type][4 burst][4 bytes BE][4 deadlineMs BE]. */
    const val PULL: Int = 0x12

    /** DATA: [type][4 burst][4 seq BE][payload…]. */
    const val DATA: Int = 0x13

    /** END: [type][4 burst][4 frames BE][4 bytes BE]. */
    const val END: Int = 0x14

    /**
     * Uplink DATA source end: [type][4 burst][4 frames BE][4 bytes BE][4 elapsedMs BE]
     * [1 flags: bit0 timedOut].
     */
    const val UP_END: Int = 0x15

    /** Uplink demand: [type][4 burst][4 bytes BE][4 deadlineMs BE]. */
    const val PUSH: Int = 0x16

    /** Uplink prepared: [type][4 burst]. */
    const val READY: Int = 0x17

    const val SYNC: Int = 0x18
    const val SYNC_ACK: Int = 0x19
    const val BYE: Int = 0x1F

    // --- HELLO fields -----------------------------------------------------------------------
    const val RUN_ID_BYTES = 8
    const val SHORT_ID_BYTES = 6

    const val PILOT_BYTES = 16

    const val ROLE_PROBE: Int = 1

    const val ROLE_BEACON: Int = 2

    const val FLAG_READY: Int = 1

    /** [RUN_ID_BYTES] zero bytes — the peer is not bound to any run. */
    val NO_RUN_ID: ByteArray get() = ByteArray(RUN_ID_BYTES)

    /** Capability bit: LE Coded PHY is supported. */
    const val CAP_CODED = 1 shl 0
    /** Capability bit: extended advertising is supported. */
    const val CAP_EXT_ADV = 1 shl 1
    /** Capability bit: LE 2M PHY is supported. */
    const val CAP_PHY_2M = 1 shl 2
    /** Capability bit: L2CAP CoC DATA transport is supported. */
    const val CAP_L2CAP = 1 shl 3

    // --- PHY codes (wire values for the raw PHY constants) ------------------------------
    const val PHY_UNKNOWN: Int = 0
    const val PHY_ONE_M: Int = 1
    const val PHY_TWO_M: Int = 2
    const val PHY_CODED: Int = 3

    /** RSSI byte sent in a PONG when there is no reading. */
    const val NO_RSSI = 127

    /** Reason given when a probe HELLO comes from one of the paired phones. */
    const val PAIRED_PHONE = "paired phone"

    /**
     * Empty input gives -1, which matches no frame type. Otherwise the type is the first byte as
     * 0..255.
     */
    fun type(frame: ByteArray): Int = if (frame.isEmpty()) -1 else frame[0].toInt() and 0xFF

    // --- HELLO --------------------------------------------------------------------------------

    data class Hello(
        val version: Int,
        val role: Int,
        val caps: Int,
        val ready: Boolean,
        val runId: ByteArray,
        val shortId: String,
    ) {
        /**
         * Compares runId by content; the generated data-class equals would compare the arrays by
         * identity.
         */
        override fun equals(other: Any?): Boolean = other is Hello &&
            version == other.version && role == other.role && caps == other.caps &&
            ready == other.ready && runId.contentEquals(other.runId) && shortId == other.shortId
        /**
         * Hashes only runId and shortId. Equal Hellos always share both, so this stays consistent
         * with equals.
         */
        override fun hashCode(): Int {
            var r = runId.contentHashCode()
            r = 31 * r + shortId.hashCode()
            return r
        }
    }

    /**
     * 20 bytes: type, version, role, 2 caps bytes, flags, 8 run id bytes, 6 short id bytes.
     */
    private const val HELLO_BYTES = 1 + 1 + 1 + 2 + 1 + RUN_ID_BYTES + SHORT_ID_BYTES

    fun hello(role: Int, caps: Int, ready: Boolean, runId: ByteArray, shortIdHex: String): ByteArray {
        if (role != ROLE_PROBE && role != ROLE_BEACON) throw IllegalArgumentException("unknown role $role")
        if (runId.size != RUN_ID_BYTES) throw IllegalArgumentException("run id must be $RUN_ID_BYTES bytes")
        val shortId = shortIdHex.hexToBytes()
        if (shortId.size != SHORT_ID_BYTES) {
            throw IllegalArgumentException("shortId must be $SHORT_ID_BYTES bytes")
        }
        val f = ByteArray(HELLO_BYTES)
        f[0] = HELLO.toByte()
        f[1] = VERSION.toByte()
        f[2] = role.toByte()
        // Caps travel big-endian in 16 bits; bits above bit 15 are dropped.
        f[3] = ((caps ushr 8) and 0xFF).toByte()
        f[4] = (caps and 0xFF).toByte()
        f[5] = (if (ready) FLAG_READY else 0).toByte()
        runId.copyInto(f, 6)
        shortId.copyInto(f, 6 + RUN_ID_BYTES)
        return f
    }

    fun decodeHello(frame: ByteArray): Hello? {
        // A wrong length, type or version yields null rather than an exception.
        if (frame.size != HELLO_BYTES || type(frame) != HELLO) return null
        val version = frame[1].toInt() and 0xFF
        if (version != VERSION) return null
        val role = frame[2].toInt() and 0xFF
        if (role != ROLE_PROBE && role != ROLE_BEACON) return null
        val caps = ((frame[3].toInt() and 0xFF) shl 8) or (frame[4].toInt() and 0xFF)
        // Kotlin infix and binds tighter than !=, so this reads only bit 0 of the flags byte and
        // ignores any other bits.
        val ready = frame[5].toInt() and FLAG_READY != 0
        return Hello(version, role, caps, ready, frame.copyOfRange(6, 6 + RUN_ID_BYTES),
            toHex(frame.copyOfRange(6 + RUN_ID_BYTES, HELLO_BYTES)))
    }

    /** CAP bits for the given capabilities. */
    fun capsOf(codedPhy: Boolean, extendedAdvertising: Boolean, phy2m: Boolean, l2cap: Boolean): Int {
        var c = 0
        if (codedPhy) c = c or CAP_CODED
        if (extendedAdvertising) c = c or CAP_EXT_ADV
        if (phy2m) c = c or CAP_PHY_2M
        if (l2cap) c = c or CAP_L2CAP
        return c
    }

    /** Why [reply] is not a healthy probe for THIS [beaconRunId], or null if it is. */
    fun verifyProbe(beaconRunId: ByteArray, reply: Hello, paired: Set<String> = emptySet()): String? = when {
        reply.role != ROLE_PROBE -> "unexpected role ${reply.role}"
        reply.shortId in paired -> PAIRED_PHONE
        !reply.ready -> "peer not ready"
        // An all-zero run id is an unbound probe and is accepted. Any other id must match this
        // beacon's run.
        !reply.runId.contentEquals(NO_RUN_ID) && !reply.runId.contentEquals(beaconRunId) ->
            "probe belongs to another run"
        else -> null
    }

    /** Why [reply] is not a healthy beacon session, or null if it is. */
    fun verifyBeacon(reply: Hello): String? = when {
        reply.role != ROLE_BEACON -> "unexpected role ${reply.role}"
        !reply.ready -> "peer not ready"
        else -> null
    }

    fun newRunId(random: Random = SecureRandom()): ByteArray {
        while (true) {
            val id = ByteArray(RUN_ID_BYTES)
            random.nextBytes(id)
            // Redraws until the id is non-zero, so a fresh run id never reads as "not bound".
            if (!id.contentEquals(NO_RUN_ID)) return id
        }
    }

    // --- PING / PONG ------------------------------------------------------------------------

    /** PING: [type][16 nonce]. */
    fun ping(nonce: ByteArray): ByteArray {
        require(nonce.size == NONCE_BYTES) { "nonce must be $NONCE_BYTES bytes" }
        return byteArrayOf(PING.toByte()) + nonce
    }

    /** PONG: [type][16 nonce][1 byte rssi][1 byte phy]. A null [rssi] travels as [NO_RSSI]. */
    data class Pong(val nonce: ByteArray, val rssi: Int?, val phy: Int) {
        override fun equals(other: Any?): Boolean = other is Pong &&
            nonce.contentEquals(other.nonce) && rssi == other.rssi && phy == other.phy
        /**
         * Leaves phy out of the hash. This stays consistent with equals, and a null rssi hashes
         * like NO_RSSI.
         */
        override fun hashCode(): Int = nonce.contentHashCode() * 31 + (rssi ?: NO_RSSI)
    }

    fun pong(nonce: ByteArray, rssi: Int?, phy: Int): ByteArray {
        require(nonce.size == NONCE_BYTES) { "nonce must be $NONCE_BYTES bytes" }
        // Sent RSSI must fit -127..0 as a signed byte, which keeps NO_RSSI (127) distinct from any
        // real reading.
        if (rssi != null && rssi !in -127..0) throw IllegalArgumentException("rssi out of range: $rssi")
        if (phy !in PHY_UNKNOWN..PHY_CODED) {
            throw IllegalArgumentException("unknown PHY $phy")
        }
        return byteArrayOf(PONG.toByte()) + nonce +
            byteArrayOf((rssi ?: NO_RSSI).toByte(), phy.toByte())
    }

    fun decodePong(frame: ByteArray): Pong? {
        // 19 bytes: type, 16-byte nonce, rssi, phy.
        if (frame.size != 19 || type(frame) != PONG) return null
        // The signed byte is kept sign-extended, so -127..0 comes back as sent and 127 maps back
        // to a null RSSI.
        val raw = frame[17].toInt()
        val phyWireValue = frame[18].toInt() and 0xFF
        // A PHY code outside 0..3 rejects the whole frame.
        if (phyWireValue !in PHY_UNKNOWN..PHY_CODED) return null
        return Pong(frame.copyOfRange(1, 17), if (raw != NO_RSSI) raw else null, phyWireValue)
    }

    // --- PULL / PUSH / DATA / END -----------------------------------------------------------

    /** PULL/PUSH demand decoded into typed fields. */
    data class Pull(val burst: Int, val bytes: Int, val deadlineMs: Int)
    data class Push(val burst: Int, val bytes: Int, val deadlineMs: Int)

    fun pull(burst: Int, bytes: Int, deadlineMs: Int): ByteArray =
        requestFrame(PULL, burst, bytes, deadlineMs)

    fun decodePull(frame: ByteArray): Pull? =
        decodeRequest(frame, PULL) { burst, bytes, deadlineMs -> Pull(burst, bytes, deadlineMs) }

    /** Demand that the peer upload [bytes] within [deadlineMs]. */
    fun push(burst: Int, bytes: Int, deadlineMs: Int): ByteArray =
        requestFrame(PUSH, burst, bytes, deadlineMs)

    fun decodePush(frame: ByteArray): Push? =
        decodeRequest(frame, PUSH) { burst, bytes, deadlineMs -> Push(burst, bytes, deadlineMs) }

    /** Acknowledgement that the upload for [burst] is prepared. */
    fun ready(burst: Int): ByteArray = byteArrayOf(READY.toByte()) + burst.toBytesBE()

    /**
     * 5 bytes: type plus burst.
     */
    fun decodeReady(frame: ByteArray): Int? =
        if (frame.size == 5 && type(frame) == READY) frame.readIntBE(1) else null

    /** DATA: [type][4 burst][4 seq BE][payload…]. */
    data class Data(val burst: Int, val seq: Int, val bytes: Int)

    fun data(burst: Int, seq: Int, payload: ByteArray): ByteArray {
        /**
         * Empty payloads are refused because decodeData rejects a header-only frame.
         */
        require(payload.size in 1..MAX_DATA_BYTES) { "DATA payload out of bounds: ${payload.size}" }
        return byteArrayOf(DATA.toByte()) + burst.toBytesBE() + seq.toBytesBE() + payload
    }

    /** Header only — the payload is there, just not materialised as a ByteArray. */
    fun decodeData(frame: ByteArray): Data? {
        // The header is 9 bytes and at least one payload byte is required, matching data(). For
        // example, a 4105-byte frame gives n = 4096, the largest accepted.
        if (frame.size <= 9 || type(frame) != DATA) return null
        val n = frame.size - 9
        if (n > MAX_DATA_BYTES) return null
        return Data(frame.readIntBE(1), frame.readIntBE(5), n)
    }

    /** END: [type][4 burst][4 frames BE][4 bytes BE]. */
    data class End(val burst: Int, val frames: Int, val bytes: Int)

    fun end(burst: Int, frames: Int, bytes: Int): ByteArray {
        require(frames >= 0 && bytes >= 0) { "END totals must not be negative" }
        return byteArrayOf(END.toByte()) + burst.toBytesBE() + frames.toBytesBE() + bytes.toBytesBE()
    }

    fun decodeEnd(frame: ByteArray): End? {
        // 13 bytes: type, burst, frames, bytes.
        if (frame.size != 13 || type(frame) != END) return null
        val e = End(frame.readIntBE(1), frame.readIntBE(5), frame.readIntBE(9))
        // Negative totals are rejected, mirroring the require in end.
        return if (e.frames < 0 || e.bytes < 0) null else e
    }

    /** UP_END: [type][4 burst][4 frames BE][4 bytes BE][4 elapsedMs BE][1 flags: bit0 timedOut]. */
    data class UpEnd(val burst: Int, val frames: Int, val bytes: Int, val elapsedMs: Int,
                     val timedOut: Boolean)

    /** The uploader announces it has stopped and states what it actually sent. */
    fun upEnd(burst: Int, frames: Int, bytes: Int, elapsedMs: Int, timedOut: Boolean): ByteArray {
        require(frames >= 0 && bytes >= 0 && elapsedMs >= 0) { "UP_END totals must not be negative" }
        return byteArrayOf(UP_END.toByte()) + burst.toBytesBE() + frames.toBytesBE() +
            bytes.toBytesBE() + elapsedMs.toBytesBE() + byteArrayOf(if (timedOut) 1 else 0)
    }

    fun decodeUpEnd(frame: ByteArray): UpEnd? {
        // 18 bytes: type, four big-endian ints, then a flags byte. Any non-zero flags byte counts
        // as timedOut.
        if (frame.size != 18 || type(frame) != UP_END) return null
        val u = UpEnd(frame.readIntBE(1), frame.readIntBE(5), frame.readIntBE(9),
            frame.readIntBE(13), frame[17].toInt() != 0)
        // Negative totals are rejected on decode, mirroring the require in upEnd.
        return if (u.frames < 0 || u.bytes < 0 || u.elapsedMs < 0) null else u
    }

    // --- clock-sync frames ------------------------------------------------------------------

    /** Nonce length of PING, PONG, SYNC and SYNC_ACK. */
    const val NONCE_BYTES = 16

    /** SYNC: [type][16 nonce]. */
    fun sync(nonce: ByteArray): ByteArray {
        require(nonce.size == NONCE_BYTES) { "nonce must be $NONCE_BYTES bytes" }
        return byteArrayOf(SYNC.toByte()) + nonce
    }

    /** SYNC_ACK: [type][16 nonce]. */
    fun syncAck(nonce: ByteArray): ByteArray {
        require(nonce.size == NONCE_BYTES) { "nonce must be $NONCE_BYTES bytes" }
        return byteArrayOf(SYNC_ACK.toByte()) + nonce
    }

    fun bye(): ByteArray = byteArrayOf(BYE.toByte())

    /**
     * Deterministic pseudo-random filler (xorshift64) derived from [seed]; a zero seed falls
     * back to a fixed non-zero state.
     */
    fun filler(bytes: Int, seed: Long): ByteArray {
        require(bytes in 0..MAX_DATA_BYTES)
        val out = ByteArray(bytes)
        // An xorshift state of zero stays zero forever, so a zero seed is replaced. The same seed
        // always yields the same bytes, and each byte is the low 8 bits of the state.
        var x = if (seed != 0L) seed else 0x2545F4914F6CDD1DL
        for (i in out.indices) {
            x = x xor (x shl 13)
            x = x xor (x ushr 7)
            x = x xor (x shl 17)
            out[i] = x.toByte()
        }
        return out
    }

    fun nonce(frame: ByteArray, kind: Int): ByteArray? {
        // A 17-byte frame of the given kind yields its nonce without the type byte. This serves
        // PING, SYNC and SYNC_ACK.
        if (frame.size != NONCE_BYTES + 1 || type(frame) != kind) return null
        return frame.copyOfRange(1, frame.size)
    }

    private fun requestFrame(type: Int, burst: Int, bytes: Int, deadlineMs: Int): ByteArray {
        // A zero-byte demand or a zero deadline is refused here and in decodeRequest.
        require(bytes in 1..MAX_PULL_BYTES) { "burst bytes out of bounds: $bytes" }
        require(deadlineMs in 1..MAX_BURST_MS) { "burst deadline out of bounds: $deadlineMs" }
        return byteArrayOf(type.toByte()) + burst.toBytesBE() + bytes.toBytesBE() +
            deadlineMs.toBytesBE()
    }

    private inline fun <T> decodeRequest(
        frame: ByteArray,
        expectedType: Int,
        make: (Int, Int, Int) -> T,
    ): T? {
        // 13 bytes: type, burst, bytes, deadline. Burst is not range-checked.
        if (frame.size != 13 || type(frame) != expectedType) return null
        val bytes = frame.readIntBE(5)
        val deadlineMs = frame.readIntBE(9)
        // Same bounds as requestFrame, so any frame built there decodes, and an oversized demand
        // from a peer is refused.
        if (bytes !in 1..MAX_PULL_BYTES || deadlineMs !in 1..MAX_BURST_MS) return null
        return make(frame.readIntBE(1), bytes, deadlineMs)
    }
}

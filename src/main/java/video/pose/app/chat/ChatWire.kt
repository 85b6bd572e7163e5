/*
 * Encodes and decodes the chat protocol's binary frames. `encode` switches on the sealed `Frame`
 * type, checks each field against the caps declared here, and writes it through `Writer`. `decode`
 * reads the leading type byte and rebuilds the frame through `Reader`, applying matching checks.
 * Every frame starts with a u8 type code; integers are big-endian, and strings and JSON carry a
 * u16 UTF-8 byte-length prefix. Encoding failures surface as IllegalArgumentException from
 * require, and decoding failures as `MalformedFrame`. Both directions reject frames over
 * `MAX_FRAME_BYTES`.
 */
package video.pose.app.chat

import java.io.ByteArrayOutputStream
import video.pose.core.util.hexToBytes
import video.pose.core.util.readIntBE
import video.pose.core.util.toBytesBE
import video.pose.core.util.toHex

/**
 * The frame codec: one byte layout per frame type, with the caps and invariants each frame must
 * hold on both the encoding and the decoding side.
 */
object ChatWire {
  // -- limits --
  const val MAX_FRAME_BYTES = 65_536
  /**
   * Default cap, counted in UTF-8 bytes, for the JSON fields of `End` and `VoiceState` on both
   * sides.
   */
  const val MAX_JSON_BYTES = 16_384
  const val MAX_ENVELOPE_BYTES = 8_192
  /**
   * `Msg` decoding reads its JSON under this cap and then validates it with
   * `ChatEnvelope.wireEnvelopeLimit`; `Msg` encoding takes its cap from that call instead.
   */
  const val MAX_COMPARISON_ENVELOPE_BYTES = 12_288
  const val MAX_CHUNK_BYTES = 4_096
  /**
   * Bounds the `GetChunks` index count, the `VoiceState` have list and a known `VoiceState`
   * expected count.
   */
  const val MAX_CHUNKS_PER_FRAME = 120
  const val MAX_MISSING_PER_AUTHOR = 200
  const val MAX_HAVE_AUTHORS = 32
  const val MAX_DEVICE_CHARS = 128
  const val MAX_HOST_CHARS = 255
  const val MAX_CODE_CHARS = 64
  const val MAX_ID_CHARS = 64
  const val MAX_MIME_CHARS = 128
  const val MAX_SIG_CHARS = 512
  const val MAX_DATA_BYTES = 49_152
  const val MAX_BLOB_BYTES = 1_048_576L
  const val MAX_PEERS = 16
  /**
   * These fixed-size fields are written raw with no length prefix, so decode reads exactly these
   * byte counts.
   */
  const val EPOCH_BYTES = 4
  const val ROSTER_HASH_BYTES = 8
  const val NONCE_BYTES = 16
  /**
   * The tag is ASCII, so its char length equals its byte length; decode relies on this when it
   * reads `VERSION_TAG.length` bytes.
   */
  const val VERSION_TAG = "chat/2"

  /**
   * Each type code is the first byte of a frame; decode dispatches on it and rejects values not
   * listed here.
   */
  const val OPEN = 1
  const val OPENED = 2
  const val MSG = 32
  const val ACK = 33
  const val CHUNK = 34
  const val END = 35
  const val GETCHUNKS = 36
  const val GETVOICE = 37
  const val VOICE_STATE = 38
  const val REFUSED = 47
  const val GETBLOB = 48
  const val DATA = 50
  const val BLOBEND = 51
  const val HAVE = 16
  const val PEERS = 64
  const val BLOB = 49
  const val PING = 65
  const val PONG = 66
  const val LIVE_CREDIT = 67
  const val BYE = 31

  /**
   * Upper bound of the live budget in `Msg` and `Chunk`, checked by `liveBudget` on encode and
   * inline on decode.
   */
  const val MAX_REMAINING_MS = 15_000L

  // Refusal codes.
  const val REFUSED_NOT_MEMBER = "not_member"
  const val REFUSED_ABUSE = "abuse"
  const val REFUSED_DUPLICATE = "duplicate"

  // Sent as u32 0xFFFFFFFF when the expected count is not known.
  const val EXPECTED_UNKNOWN = -1

  /**
   * Because the interface is sealed, encode's when must cover every subtype; a new frame needs an
   * encode branch plus a type code and a decode branch.
   */
  sealed interface Frame

  /** [nonce] plus the round's [rosterHash]; the version tag travels between them. */
  data class Open(val nonce: ByteArray, val rosterHash: ByteArray) : Frame

  data class Opened(val nonce: ByteArray) : Frame

  /** One page of the sender's per-author ranges; [more] says another page follows. */
  data class Have(val more: Boolean, val authors: List<HaveAuthor>) : Frame

  /**
   * `low` and `high` travel as u32 with low <= high. `missing` holds at most
   * `MAX_MISSING_PER_AUTHOR` strictly ascending values inside [low, high]. `epoch` is exactly
   * `EPOCH_BYTES` raw bytes.
   */
  data class HaveAuthor(
    val from: String,
    val epoch: ByteArray,
    val low: Long,
    val high: Long,
    val missing: List<Long>,
  )

  /**
   * `generation` is written as a u64 and must be non-negative. `credit` is a u32. `live` and
   * `remainingMs` must satisfy `liveBudget`.
   */
  data class Msg(
    val live: Boolean,
    val remainingMs: Long,
    val generation: Long,
    val json: String,
    val sig: String,
    val credit: Long = 0L,
  ) : Frame

  data class Ack(val id: String) : Frame

  /**
   * `idx` travels as a u16, `auCount` as a u8 limited to 1..MAX_AUS_PER_CHUNK, and `bytes` must
   * hold 1..MAX_CHUNK_BYTES.
   */
  data class Chunk(
    val live: Boolean,
    val remainingMs: Long,
    val id: String,
    val idx: Int,
    val auCount: Int,
    val bytes: ByteArray,
    val sig: String,
    val credit: Long = 0L,
  ) : Frame

  data class End(val json: String, val sig: String) : Frame

  data class GetChunks(val id: String, val idx: List<Int>) : Frame

  data class GetVoice(val id: String) : Frame

  /**
   * `endJson` and `endSig` are either both null or both set, and `have` must be strictly
   * ascending.
   */
  data class VoiceState(
    val id: String,
    val endJson: String?,
    val endSig: String?,
    val expected: Int, // EXPECTED_UNKNOWN when the count is not known
    val have: List<Int>,
    val more: Boolean,
  ) : Frame

  data class GetBlob(val id: String) : Frame

  /** Transfer metadata: size plus MIME type. */
  data class Blob(val id: String, val size: Long, val mime: String) : Frame

  data class Data(val bytes: ByteArray) : Frame

  /**
   * End of a blob transfer. A distinct frame and not an empty [Data], which the cap checks reject
   * in both directions.
   */
  object BlobEnd : Frame

  /**
   * The port travels as a u16 and must be 1..65535; port 0 is rejected in both directions.
   */
  data class Peer(val device: String, val host: String, val port: Int)

  data class Peers(val peers: List<Peer>) : Frame

  /**
   * Encoded as a u32, so the value must lie in 0..0xFFFFFFFF or encoding throws.
   */
  data class LiveCredit(val id: Long) : Frame

  object Ping : Frame

  object Pong : Frame

  object Bye : Frame

  data class Refused(val code: String) : Frame

  /** A device id is 1..128 chars; no further shape is imposed. */
  fun isDeviceId(device: String) = device.isNotEmpty() && device.length <= MAX_DEVICE_CHARS

  /**
   * Keeps only the leading `ROSTER_HASH_BYTES` bytes; for example, a 32-byte digest yields its
   * first 8 bytes, the size `Open` requires.
   */
  fun rosterHash(digest: ByteArray): ByteArray {
    require(digest.size >= ROSTER_HASH_BYTES) { "digest too short" }
    return digest.copyOf(ROSTER_HASH_BYTES)
  }

  fun epochBytes(epoch: String): ByteArray {
    // Eight hex characters decode to the `EPOCH_BYTES` raw bytes carried in `HaveAuthor.epoch`;
    // `epochHex` is the reverse mapping.
    require(epoch.length == EPOCH_BYTES * 2) { "epoch must be 8 hex chars" }
    return epoch.hexToBytes()
  }

  fun epochHex(epoch: ByteArray): String = epoch.toHex()

  /** Live frames carry up to [MAX_REMAINING_MS] of budget; non-live frames must carry zero. */
  private fun liveBudget(remainingMs: Long, live: Boolean): Long {
    // For example, a live frame with 20000 ms fails here, and a non-live frame with 500 ms fails
    // on the next check.
    require(remainingMs in 0..MAX_REMAINING_MS) { "remaining live budget out of range" }
    require(live || remainingMs == 0L) { "a non-live frame carries no live budget" }
    return remainingMs
  }

  /** Strict UTF-16 well-formedness: no unpaired surrogates. */
  private fun wellFormed(value: String): Boolean {
    var index = 0
    while (index < value.length) {
      val character = value[index]
      if (character.isHighSurrogate()) {
        if (index + 1 >= value.length || !value[index + 1].isLowSurrogate()) return false
        index += 2
      } else if (character.isLowSurrogate()) {
        return false
      } else {
        index++
      }
    }
    return true
  }

  /**
   * Each branch checks its fields, mostly before writing them. Any failed require throws and
   * discards the partly filled `Writer`, so only a complete, valid frame is returned.
   */
  fun encode(frame: Frame): ByteArray {
    val w = Writer()
    when (frame) {
      is Open -> {
        // The `Open` layout totals 1 + 16 + 6 + 8 = 31 bytes: type, nonce, version tag, roster
        // hash.
        require(frame.nonce.size == NONCE_BYTES) { "nonce must be $NONCE_BYTES bytes" }
        require(frame.rosterHash.size == ROSTER_HASH_BYTES) { "roster hash must be $ROSTER_HASH_BYTES bytes" }
        w.u8(OPEN)
        w.raw(frame.nonce)
        w.raw(VERSION_TAG.encodeToByteArray())
        w.raw(frame.rosterHash)
      }
      is Opened -> {
        require(frame.nonce.size == NONCE_BYTES) { "nonce must be $NONCE_BYTES bytes" }
        w.u8(OPENED)
        w.raw(frame.nonce)
      }
      is Have -> {
        require(frame.authors.size <= 0xFF) { "too many authors" }
        // The count travels as a u8; the page cap keeps a single `Have` well under that.
        require(frame.authors.size <= MAX_HAVE_AUTHORS) { "too many authors in one page" }
        w.u8(HAVE)
        w.u8(if (frame.more) 1 else 0)
        w.u8(frame.authors.size)
        for (a in frame.authors) {
          w.str(a.from, MAX_DEVICE_CHARS)
          require(a.epoch.size == EPOCH_BYTES) { "epoch must be $EPOCH_BYTES bytes" }
          w.raw(a.epoch)
          require(a.low in 0..0xFFFF_FFFFL && a.high in 0..0xFFFF_FFFFL && a.low <= a.high) { "bad range" }
          w.u32(a.low)
          w.u32(a.high)
          require(a.missing.size <= MAX_MISSING_PER_AUTHOR) { "too many missing" }
          var last = -1L
          // Each value must lie in [low, high] and exceed the previous one; `last` starts at -1 so
          // the first value only faces the range check. With low 10 and high 20, [12, 15] passes,
          // while [15, 12] and [12, 12] fail.
          for (m in a.missing) require(m <= a.high && m >= a.low && m > last) { "missing out of range or unordered" }.also { last = m }
          w.u16(a.missing.size)
          for (m in a.missing) w.u32(m)
        }
      }
      is Msg -> {
        w.u8(MSG)
        w.u8(if (frame.live) 1 else 0)
        w.u32(liveBudget(frame.remainingMs, frame.live))
        w.u64(frame.generation)
        // The byte cap comes from `ChatEnvelope.wireEnvelopeLimit` applied to this JSON, not from
        // `MAX_JSON_BYTES`.
        w.json(frame.json, ChatEnvelope.wireEnvelopeLimit(frame.json))
        w.str(frame.sig, MAX_SIG_CHARS)
        w.u32(frame.credit)
      }
      is Ack -> {
        w.u8(ACK)
        w.str(frame.id, MAX_ID_CHARS)
      }
      is Chunk -> {
        // All `Chunk` checks run before the first byte is written.
        require(frame.idx in 0..0xFFFF) { "idx out of range" }
        require(frame.auCount in 1..MAX_AUS_PER_CHUNK) { "auCount out of range" }
        require(frame.bytes.isNotEmpty() && frame.bytes.size <= MAX_CHUNK_BYTES) {
          "chunk payload out of range"
        }
        w.u8(CHUNK)
        w.u8(if (frame.live) 1 else 0)
        w.u32(liveBudget(frame.remainingMs, frame.live))
        w.str(frame.id, MAX_ID_CHARS)
        w.u16(frame.idx)
        w.u8(frame.auCount)
        w.u16(frame.bytes.size)
        w.raw(frame.bytes)
        w.str(frame.sig, MAX_SIG_CHARS)
        w.u32(frame.credit)
      }
      is End -> {
        w.u8(END)
        // End JSON uses the default `MAX_JSON_BYTES` cap.
        w.json(frame.json)
        w.str(frame.sig, MAX_SIG_CHARS)
      }
      is GetChunks -> {
        require(frame.idx.size in 1..MAX_CHUNKS_PER_FRAME) { "bad index count" }
        w.u8(GETCHUNKS)
        w.str(frame.id, MAX_ID_CHARS)
        w.u16(frame.idx.size)
        for (i in frame.idx) { require(i in 0..0xFFFF) { "idx out of range" }; w.u16(i) }
      }
      is GetVoice -> {
        w.u8(GETVOICE)
        w.str(frame.id, MAX_ID_CHARS)
      }
      is VoiceState -> {
        // `EXPECTED_UNKNOWN` is the only accepted value outside 0..MAX_CHUNKS_PER_FRAME.
        require(frame.expected == EXPECTED_UNKNOWN || frame.expected in 0..MAX_CHUNKS_PER_FRAME) { "expected out of range" }
        require(frame.have.size <= MAX_CHUNKS_PER_FRAME) { "too many indices" }
        var last = -1
        // Indices must be strictly ascending; for example, [0, 3, 7] passes while [3, 3] fails.
        for (i in frame.have) require(i in 0..0xFFFF && i > last) { "indices unordered" }.also { last = i }
        require((frame.endJson == null) == (frame.endSig == null)) {
          "end json and signature travel together"
        }
        w.u8(VOICE_STATE)
        w.str(frame.id, MAX_ID_CHARS)
        w.u8(if (frame.endJson != null) 1 else 0)
        // The require above ensures `endSig` is non-null whenever `endJson` is.
        if (frame.endJson != null) { w.json(frame.endJson); w.str(frame.endSig!!, MAX_SIG_CHARS) }
        // For example, expected 7 is written as 00 00 00 07, and unknown as FF FF FF FF.
        w.u32(if (frame.expected == EXPECTED_UNKNOWN) 0xFFFF_FFFFL else frame.expected.toLong())
        w.u16(frame.have.size)
        for (i in frame.have) w.u16(i)
        w.u8(if (frame.more) 1 else 0)
      }
      is GetBlob -> {
        w.u8(GETBLOB)
        w.str(frame.id, MAX_ID_CHARS)
      }
      is Blob -> {
        require(frame.size in 0..MAX_BLOB_BYTES) { "blob size out of range" }
        w.u8(BLOB)
        w.str(frame.id, MAX_ID_CHARS)
        w.u32(frame.size)
        w.str(frame.mime, MAX_MIME_CHARS)
      }
      is Data -> {
        // An empty payload is rejected; the end of a transfer is signalled by `BlobEnd`.
        require(frame.bytes.isNotEmpty() && frame.bytes.size <= MAX_DATA_BYTES) { "data payload out of range" }
        w.u8(DATA)
        w.u16(frame.bytes.size)
        w.raw(frame.bytes)
      }
      is BlobEnd -> w.u8(BLOBEND)
      is Peers -> {
        require(frame.peers.size <= MAX_PEERS) { "too many peers" }
        w.u8(PEERS)
        w.u8(frame.peers.size)
        for (p in frame.peers) {
          require(p.port in 1..0xFFFF) { "bad port" }
          w.str(p.device, MAX_DEVICE_CHARS)
          w.str(p.host, MAX_HOST_CHARS)
          w.u16(p.port)
        }
      }
      is Ping -> w.u8(PING)
      is Pong -> w.u8(PONG)
      is LiveCredit -> {
        w.u8(LIVE_CREDIT)
        w.u32(frame.id)
      }
      is Bye -> w.u8(BYE)
      is Refused -> {
        w.u8(REFUSED)
        w.str(frame.code, MAX_CODE_CHARS)
      }
    }
    val out = w.bytes()
    // The cap covers the whole frame, type byte included.
    require(out.size <= MAX_FRAME_BYTES) { "frame exceeds $MAX_FRAME_BYTES bytes" }
    return out
  }

  class MalformedFrame(message: String) : Exception(message)

  /** Decodes exactly one frame; anything else fails with [MalformedFrame]. */
  fun decode(bytes: ByteArray): Frame {
    if (bytes.isEmpty()) throw MalformedFrame("empty frame")
    /**
     * The same cap as on encode, checked before any parsing.
     */
    if (bytes.size > MAX_FRAME_BYTES) throw MalformedFrame("frame exceeds $MAX_FRAME_BYTES bytes")
    val r = Reader(bytes)
    /**
     * In the else branch `bytes[0]` is the type byte just read, which reports the unknown code.
     */
    val frame = when (r.u8()) {
      OPEN -> {
        val nonce = r.raw(NONCE_BYTES)
        val tag = r.raw(VERSION_TAG.length).decodeToString()
        // A mismatched tag is rejected before the roster hash is read.
        if (tag != VERSION_TAG) throw MalformedFrame("wrong version tag")
        Open(nonce, r.raw(ROSTER_HASH_BYTES))
      }
      OPENED -> Opened(r.raw(NONCE_BYTES))
      HAVE -> {
        val more = r.bool()
        val n = r.u8()
        // A u8 count could reach 255, so the page cap is enforced separately.
        if (n > MAX_HAVE_AUTHORS) throw MalformedFrame("too many authors")
        val authors = ArrayList<HaveAuthor>(n)
        repeat(n) {
          val from = r.str(MAX_DEVICE_CHARS)
          val epoch = r.raw(EPOCH_BYTES)
          val low = r.u32()
          val high = r.u32()
          if (low > high) throw MalformedFrame("inverted range")
          val mn = r.u16()
          if (mn > MAX_MISSING_PER_AUTHOR) throw MalformedFrame("too many missing")
          val missing = ArrayList<Long>(mn)
          var last = -1L
          repeat(mn) {
            val m = r.u32()
            // The same ordering and range rule that encode enforces.
            if (m > high || m < low || m <= last) throw MalformedFrame("missing out of range or unordered")
            last = m
            missing += m
          }
          authors += HaveAuthor(from, epoch, low, high, missing)
        }
        Have(more, authors)
      }
      MSG -> {
        val live = r.bool()
        val remainingMs = r.u32()
        val generation = r.u64()
        // The budget is checked only after `generation`, because reads must follow the wire order.
        if (remainingMs > MAX_REMAINING_MS || (!live && remainingMs != 0L)) {
          throw MalformedFrame("remaining live budget out of range")
        }
        // The JSON is read under the fixed comparison cap first; `wireEnvelopeLimit` must then
        // succeed, and any exception it throws becomes `MalformedFrame`.
        val json = r.json(MAX_COMPARISON_ENVELOPE_BYTES)
        try { ChatEnvelope.wireEnvelopeLimit(json) } catch (e: Exception) {
          throw MalformedFrame("invalid envelope JSON or byte cap")
        }
        // Kotlin evaluates constructor arguments left to right, so the signature and credit are
        // read in wire order.
        Msg(live, remainingMs, generation, json, r.str(MAX_SIG_CHARS), r.u32())
      }
      ACK -> Ack(r.str(MAX_ID_CHARS))
      CHUNK -> {
        val live = r.bool()
        val remainingMs = r.u32()
        if (remainingMs > MAX_REMAINING_MS || (!live && remainingMs != 0L)) {
          throw MalformedFrame("remaining live budget out of range")
        }
        val id = r.str(MAX_ID_CHARS)
        val idx = r.u16()
        val auCount = r.u8()
        if (auCount !in 1..MAX_AUS_PER_CHUNK) throw MalformedFrame("auCount out of range")
        val n = r.u16()
        if (n < 1 || n > MAX_CHUNK_BYTES) throw MalformedFrame("chunk payload out of range")
        // Argument order again matches the wire: payload, then signature, then credit.
        Chunk(live, remainingMs, id, idx, auCount, r.raw(n), r.str(MAX_SIG_CHARS), r.u32())
      }
      END -> End(r.json(), r.str(MAX_SIG_CHARS))
      GETCHUNKS -> {
        val id = r.str(MAX_ID_CHARS)
        val n = r.u16()
        if (n !in 1..MAX_CHUNKS_PER_FRAME) throw MalformedFrame("bad index count")
        // The list builder reads n u16 indices in order; a u16 cannot exceed 0xFFFF, so no
        // separate range check is needed.
        GetChunks(id, List(n) { r.u16() })
      }
      GETVOICE -> GetVoice(r.str(MAX_ID_CHARS))
      VOICE_STATE -> {
        val id = r.str(MAX_ID_CHARS)
        val hasEnd = r.bool()
        var endJson: String? = null
        var endSig: String? = null
        if (hasEnd) { endJson = r.json(); endSig = r.str(MAX_SIG_CHARS) }
        val exp = r.u32()
        // Any other u32 value above `Int.MAX_VALUE` becomes negative after `toInt()` and fails the
        // range check below.
        val expected = if (exp == 0xFFFF_FFFFL) EXPECTED_UNKNOWN else exp.toInt()
        if (expected != EXPECTED_UNKNOWN && expected !in 0..MAX_CHUNKS_PER_FRAME) throw MalformedFrame("expected out of range")
        val n = r.u16()
        if (n > MAX_CHUNKS_PER_FRAME) throw MalformedFrame("too many indices")
        val have = ArrayList<Int>(n)
        var last = -1
        // Strict ascent rejects duplicates as well as reordering.
        repeat(n) { val i = r.u16(); if (i <= last) throw MalformedFrame("indices unordered"); last = i; have += i }
        VoiceState(id, endJson, endSig, expected, have, r.bool())
      }
      GETBLOB -> GetBlob(r.str(MAX_ID_CHARS))
      BLOB -> {
        val id = r.str(MAX_ID_CHARS)
        val size = r.u32()
        // The u32 is read as a non-negative Long, so only the upper bound needs checking.
        if (size > MAX_BLOB_BYTES) throw MalformedFrame("blob size out of range")
        Blob(id, size, r.str(MAX_MIME_CHARS))
      }
      DATA -> {
        val n = r.u16()
        if (n < 1 || n > MAX_DATA_BYTES) throw MalformedFrame("data payload out of range")
        Data(r.raw(n))
      }
      BLOBEND -> BlobEnd
      PEERS -> {
        val n = r.u8()
        if (n > MAX_PEERS) throw MalformedFrame("too many peers")
        Peers(List(n) {
          val device = r.str(MAX_DEVICE_CHARS)
          val host = r.str(MAX_HOST_CHARS)
          val port = r.u16()
          // Zero is the only u16 value outside the accepted 1..65535 range.
          if (port == 0) throw MalformedFrame("bad port")
          Peer(device, host, port)
        })
      }
      PING -> Ping
      PONG -> Pong
      LIVE_CREDIT -> LiveCredit(r.u32())
      BYE -> Bye
      REFUSED -> Refused(r.str(MAX_CODE_CHARS))
      else -> throw MalformedFrame("unknown frame type ${bytes[0].toInt() and 0xFF}")
    }
    /**
     * The frame is returned only once every byte has been consumed.
     */
    r.done()
    return frame
  }

  const val MAX_AUS_PER_CHUNK = 50

  // -- byte helpers: everything big-endian, UTF-8, u16 length prefixes ----------------------

  private class Writer {
    private val out = ByteArrayOutputStream(256)

    fun u8(v: Int) { require(v in 0..0xFF) { "u8 out of range: $v" }; out.write(v) }

    /**
     * Writes the high byte first; for example, 0x1234 becomes 0x12, 0x34.
     */
    fun u16(v: Int) { require(v in 0..0xFFFF) { "u16 out of range: $v" }; out.write(v ushr 8 and 0xFF); out.write(v and 0xFF) }

    /**
     * For example, 300 becomes 00 00 01 2C.
     */
    fun u32(v: Long) { require(v in 0..0xFFFF_FFFFL) { "u32 out of range: $v" }; out.write((v ushr 24).toInt() and 0xFF); out.write((v ushr 16).toInt() and 0xFF); out.write((v ushr 8).toInt() and 0xFF); out.write(v.toInt() and 0xFF) }

    /**
     * Negative values are refused so the top bit stays clear, matching `Reader.u64`.
     */
    fun u64(v: Long) { require(v >= 0) { "u64 out of range: $v" }; out.write(v.toBytesBE()) }

    fun raw(b: ByteArray) { out.write(b) }

    /**
     * `max` counts UTF-16 chars, while the u16 prefix bounds the UTF-8 bytes. A 128-char device id
     * of three-byte characters takes 384 bytes.
     */
    fun str(v: String, max: Int) {
      require(v.isNotEmpty()) { "empty string" }
      require(v.length <= max) { "string over $max chars" }
      require(wellFormed(v)) { "string has an unpaired surrogate" }
      val bytes = v.encodeToByteArray(); require(bytes.size <= 0xFFFF) { "string too long" }; u16(bytes.size); out.write(bytes)
    }

    /**
     * Unlike `str`, this cap is in UTF-8 bytes.
     */
    fun json(v: String, max: Int = MAX_JSON_BYTES) {
      require(v.isNotEmpty()) { "empty json" }
      require(wellFormed(v)) { "json has an unpaired surrogate" }
      val bytes = v.encodeToByteArray(); require(bytes.size <= max) { "json over $max bytes" }; u16(bytes.size); out.write(bytes)
    }

    fun bytes(): ByteArray = out.toByteArray()
  }

  /**
   * `pos` only moves forward. Every read calls `need` first, so short input raises
   * `MalformedFrame` instead of an index error.
   */
  private class Reader(private val bytes: ByteArray) {
    private var pos = 0

    fun u8(): Int { need(1); return bytes[pos++].toInt() and 0xFF }

    /**
     * Reassembles the high byte then the low byte, mirroring `Writer.u16`.
     */
    fun u16(): Int { need(2); val v = (bytes[pos].toInt() and 0xFF shl 8) or (bytes[pos + 1].toInt() and 0xFF); pos += 2; return v }

    fun u32(): Long { need(4); val v = bytes.readIntBE(pos).toLong() and 0xFFFF_FFFFL; pos += 4; return v }

    fun u64(): Long {
      need(8)
      var v = 0L
      for (i in 0 until 8) v = (v shl 8) or (bytes[pos + i].toLong() and 0xFF)
      pos += 8
      // A set top bit makes the Long negative, and such values are rejected.
      if (v < 0) throw MalformedFrame("u64 out of range")
      return v
    }

    fun raw(n: Int): ByteArray { need(n); val r = bytes.copyOfRange(pos, pos + n); pos += n; return r }

    /** Only 0 and 1 are booleans. */
    fun bool(): Boolean = when (u8()) { 0 -> false; 1 -> true; else -> throw MalformedFrame("not a boolean") }

    fun str(max: Int): String {
      // The `max` limit is checked on the decoded char count, after the prefixed byte count has
      // been read.
      val n = u16(); if (n == 0) throw MalformedFrame("empty string")
      val s = text(raw(n))
      if (s.length > max) throw MalformedFrame("string over $max chars")
      return s
    }

    fun json(max: Int = MAX_JSON_BYTES): String {
      val n = u16(); if (n == 0) throw MalformedFrame("empty json")
      if (n > max) throw MalformedFrame("json over $max bytes")
      return text(raw(n))
    }

    /**
     * Strict decoding turns any invalid UTF-8 sequence into `MalformedFrame`.
     */
    private fun text(bytes: ByteArray): String = try { bytes.decodeToString(throwOnInvalidSequence = true) } catch (_: Throwable) { throw MalformedFrame("invalid utf-8") }

    fun done() { if (pos != bytes.size) throw MalformedFrame("trailing bytes") }

    /**
     * Rejects a negative count or any read past the end of the buffer.
     */
    private fun need(n: Int) { if (n < 0 || pos + n > bytes.size) throw MalformedFrame("truncated frame") }
  }
}

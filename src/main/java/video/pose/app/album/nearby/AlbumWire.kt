package video.pose.app.album.nearby

import java.nio.charset.CharacterCodingException
import video.pose.core.util.readIntBE
import video.pose.core.util.toBytesBE

/**
 * Album codec. Pure bytes: a type byte then the body, strict on receive.
 */
object AlbumWire {
  /** The protocol tag carried in OPEN. */
  const val PROTOCOL = "album/1"

  const val OPEN: Int = 1
  const val OPENED: Int = 2

  /** Request types. */
  const val LIST_RUN: Int = 16
  const val GET_ASSET: Int = 17
  const val LIST_LIVE: Int = 18
  const val GET_LIVE: Int = 19
  const val LIST_PREVIEW: Int = 20
  const val GET_PREVIEW: Int = 21

  /** Trailing byte on a LIST_LIVE / LIST_PREVIEW request asking to start at the peer's live edge;
   *  the cursor is then empty. */
  const val LIVE_EDGE_BYTE: Byte = 1

  const val LIST_PARTS = 0x100

  /** The listing page bound. */
  const val MAX_LISTING_BYTES = 256 * 1024

  /**
   * 256 KiB plus 16 bytes, so 262160 in total. A listing frame is one type byte plus JSON, so the
   * JSON may be up to 262159 bytes.
   */
  const val MAX_FRAME_BYTES = MAX_LISTING_BYTES + 16

  const val LISTING: Int = 32
  const val ASSET: Int = 33
  const val DATA: Int = 34
  const val END: Int = 35

  const val BYE: Int = 31
  const val REFUSED: Int = 47

  const val BUSY: Int = 46

  /** Bound on each u16-length text field. */
  const val MAX_TEXT_BYTES = 512

  /** Nonce length in OPEN / OPENED. */
  const val NONCE_BYTES = 16

  const val CHUNK_BYTES = 64 * 1024

  /** Grammar of a refusal code. */
  private val CODE = Regex("[a-z0-9_]{1,64}")

  /**
   * An empty frame gives -1, which matches no type constant, so every decoder rejects it.
   */
  fun type(frame: ByteArray): Int = if (frame.isEmpty()) -1 else frame[0].toInt() and 0xFF

  /** type(1) nonce(16) protocol-name(bytes) */
  fun open(nonce: ByteArray): ByteArray {
    require(nonce.size == NONCE_BYTES)
    // "album/1" is 7 ASCII bytes, so an OPEN frame is always 1 + 16 + 7 = 24 bytes.
    return byteArrayOf(OPEN.toByte()) + nonce + PROTOCOL.encodeToByteArray()
  }

  /** type(1) nonce(16) */
  fun opened(nonce: ByteArray): ByteArray {
    require(nonce.size == NONCE_BYTES)
    return byteArrayOf(OPENED.toByte()) + nonce
  }

  /** The peer's nonce from an OPEN carrying exactly this build's protocol tag, else null. */
  fun openNonce(frame: ByteArray): ByteArray? =
    if (
      type(frame) != OPEN ||
        frame.size != 1 + NONCE_BYTES + PROTOCOL.encodeToByteArray().size ||
        !frame.copyOfRange(1 + NONCE_BYTES, frame.size).contentEquals(PROTOCOL.encodeToByteArray())
    ) {
      null
    } else {
      frame.copyOfRange(1, 1 + NONCE_BYTES)
    }

  /** type(1) nonce(16) */
  fun openedNonce(frame: ByteArray): ByteArray? =
    if (type(frame) != OPENED || frame.size != 1 + NONCE_BYTES) {
      null
    } else {
      frame.copyOfRange(1, frame.size)
    }

  /** type(1) session(u16 len + utf8) run(u16 len + utf8) cursor(u16 len + utf8, empty when null) */
  fun listRun(sessionId: String, runId: String, cursor: String?): ByteArray =
    byteArrayOf(LIST_RUN.toByte()) + text(sessionId) + text(runId) + text(cursor ?: "")

  /** type(1) session(u16 len + utf8) run(u16 len + utf8) asset(u16 len + utf8) */
  fun getAsset(sessionId: String, runId: String, assetId: String): ByteArray =
    byteArrayOf(GET_ASSET.toByte()) + text(sessionId) + text(runId) + text(assetId)

  /** type(1) session run cursor(u16 len + utf8, empty when null) [0x01]?. A live edge start has no
   *  cursor. */
  fun listLive(
    sessionId: String,
    runId: String,
    cursor: String?,
    startAtLiveEdge: Boolean = false,
  ): ByteArray {
    // Asking for a live edge start while also passing a cursor is a caller error. An empty cursor
    // counts as none.
    require(!startAtLiveEdge || cursor.isNullOrEmpty()) { "a live edge start has no cursor" }
    val frame = byteArrayOf(LIST_LIVE.toByte()) + text(sessionId) + text(runId) + text(cursor ?: "")
    return if (startAtLiveEdge) frame + LIVE_EDGE_BYTE else frame
  }

  /** type(1) session run asset(u16 len + utf8) */
  fun getLive(sessionId: String, runId: String, assetId: String): ByteArray =
    byteArrayOf(GET_LIVE.toByte()) + text(sessionId) + text(runId) + text(assetId)

  /** type(1) session preview_id cursor(u16 len + utf8) [0x01]?. A non-empty cursor is mutually
   *  exclusive with the trailing edge byte. */
  fun listPreview(
    sessionId: String,
    previewId: String,
    cursor: String?,
    startAtLiveEdge: Boolean = false,
  ): ByteArray {
    require(!startAtLiveEdge || cursor.isNullOrEmpty()) { "a live edge start has no cursor" }
    val frame =
      byteArrayOf(LIST_PREVIEW.toByte()) + text(sessionId) + text(previewId) + text(cursor ?: "")
    return if (startAtLiveEdge) frame + LIVE_EDGE_BYTE else frame
  }

  /** type(1) session preview_id asset(u16 len + utf8) */
  fun getPreview(sessionId: String, previewId: String, assetId: String): ByteArray =
    byteArrayOf(GET_PREVIEW.toByte()) + text(sessionId) + text(previewId) + text(assetId)

  data class Request(
    val kind: Int,
    val sessionId: String,
    val runId: String,
    /** The cursor for the list requests, the asset id for [.GET_ASSET] / [.GET_LIVE] /
     *  [.GET_PREVIEW]. */
    val third: String,
    /** Set only for [.LIST_LIVE] / [.LIST_PREVIEW] followed by the live edge byte. */
    val startAtLiveEdge: Boolean = false,
  ) {
    /** True for live and preview requests. */
    val live: Boolean
      get() = kind == LIST_LIVE || kind == GET_LIVE || preview

    val preview: Boolean
      get() = kind == LIST_PREVIEW || kind == GET_PREVIEW
    // Preview requests carry the preview id in the run id slot.
    val previewId: String
      get() = runId
  }

  /** Any request type, strictly. Null covers wrong body shape AND a type this build does not speak. */
  fun request(frame: ByteArray): Request? {
    val kind = type(frame)
    if (
      kind != LIST_RUN &&
        kind != GET_ASSET &&
        kind != LIST_LIVE &&
        kind != GET_LIVE &&
        kind != LIST_PREVIEW &&
        kind != GET_PREVIEW
    )
      return null
    var pos = 1
    val parts = ArrayList<String>(3)
    repeat(3) {
      if (pos + 2 > frame.size) return null
      // Big-endian u16, so bytes 0x01 0x2C give a length of 300.
      val len = ((frame[pos].toInt() and 0xFF) shl 8) or (frame[pos + 1].toInt() and 0xFF)
      pos += 2
      // Both the length cap and the frame bounds are checked before any bytes are read.
      if (len > MAX_TEXT_BYTES || pos + len > frame.size) return null
      val text =
        try {
          // Invalid UTF-8 throws here instead of being replaced, so it becomes a null request.
          frame.decodeToString(pos, pos + len, throwOnInvalidSequence = true)
        } catch (_: CharacterCodingException) {
          return null
        }
      parts += text
      pos += len
    }
    // Requests are exactly three fields; only LIST_LIVE / LIST_PREVIEW may add a trailing
    // LIVE_EDGE_BYTE, and then only with an empty cursor.
    val tailForm =
      (kind == LIST_LIVE || kind == LIST_PREVIEW) && pos + 1 == frame.size && frame[pos] ==
        LIVE_EDGE_BYTE
    // Any bytes after the three fields fail here, unless they are the single edge byte on a list
    // live or list preview request.
    if (pos != frame.size && !tailForm) return null
    val paired = (kind == LIST_LIVE || kind == LIST_PREVIEW) && pos + 1 == frame.size
    // By this point a trailing byte can only be LIVE_EDGE_BYTE, so this rejects an edge start that
    // also sends a cursor.
    if (paired && parts[2].isNotEmpty()) return null
    // An empty cursor is allowed and means the start, but session and run or preview ids must be
    // present.
    if (parts[0].isEmpty() || parts[1].isEmpty()) return null
    if ((kind == GET_ASSET || kind == GET_LIVE || kind == GET_PREVIEW) && parts[2].isEmpty())
      return null
    return Request(kind, parts[0], parts[1], parts[2], tailForm)
  }

  /** type(1) json(utf8). Throws when the frame exceeds [MAX_FRAME_BYTES]. */
  fun listing(json: String): ByteArray {
    val frame = byteArrayOf(LISTING.toByte()) + json.encodeToByteArray()
    require(frame.size <= MAX_FRAME_BYTES) { "listing too large" }
    return frame
  }

  /** The page text, else null for another type or an oversize frame. */
  fun listingText(frame: ByteArray): String? =
    if (type(frame) != LISTING || frame.size > MAX_FRAME_BYTES) {
      null
    } else {
      frame.decodeToString(1, frame.size)
    }

  /** type(1) size(u64, big-endian) */
  fun asset(size: Long): ByteArray =
    byteArrayOf(ASSET.toByte()) + size.ushr(32).toInt().toBytesBE() + size.toInt().toBytesBE()

  /** The declared size, else null. */
  fun assetSize(frame: ByteArray): Long? =
    if (type(frame) != ASSET || frame.size != 9) {
      null
    } else {
      (frame.readIntBE(1).toLong() shl 32) or (frame.readIntBE(5).toLong() and 0xFFFFFFFFL)
    }

  fun data(bytes: ByteArray, offset: Int, length: Int): ByteArray {
    // A chunk is 1 to 65536 bytes, so a DATA frame is at most 65537 bytes. copyInto throws when
    // offset + length runs past bytes.
    require(length in 1..CHUNK_BYTES)
    return ByteArray(1 + length).also {
      it[0] = DATA.toByte()
      bytes.copyInto(it, 1, offset, offset + length)
    }
  }

  /** type(1) only. */
  fun end(): ByteArray = byteArrayOf(END.toByte())

  /** type(1) only. */
  fun bye(): ByteArray = byteArrayOf(BYE.toByte())

  /** type(1) only. */
  fun busy(): ByteArray = byteArrayOf(BUSY.toByte())

  /** type(1) code(utf8 string) */
  fun refused(code: String): ByteArray {
    require(CODE.matches(code))
    return byteArrayOf(REFUSED.toByte()) + code.encodeToByteArray()
  }

  /** The peer's code from a REFUSED frame, else null. */
  fun refusal(frame: ByteArray): String? {
    if (type(frame) != REFUSED) return null
    val code = frame.decodeToString(1, frame.size)
    // Malformed bytes decode to U+FFFD, which the grammar rejects. An empty code also fails,
    // because the grammar needs 1 to 64 characters.
    return code.takeIf { CODE.matches(it) }
  }

  /** u16 byte length, then utf8. Throws past [MAX_TEXT_BYTES]. */
  private fun text(value: String): ByteArray {
    val bytes = value.encodeToByteArray()
    require(bytes.size <= MAX_TEXT_BYTES) { "text too long" }
    // The high byte comes first, so 300 bytes are prefixed 0x01 0x2C.
    return byteArrayOf((bytes.size ushr 8).toByte(), bytes.size.toByte()) + bytes
  }
}

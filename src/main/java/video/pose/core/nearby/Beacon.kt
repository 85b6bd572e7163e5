package video.pose.core.nearby

import video.pose.core.crypto.Crypto

/** Presence advertisement whose tag rotates with each 30s bucket. */
object Beacon {
  const val VERSION = 1
  const val BUCKET_MS = 30_000L
  const val SERVICE_DATA_BYTES = 15
  const val SHORT_ID_BYTES = 6
  const val TAG_BYTES = 6
  const val FLAG_ARMED = 0x01
  private val INFO = "pose.video/beacon/v1".encodeToByteArray()

  /** Beacon key derived from the session secret under its own HKDF info. */
  fun sessionBeaconKey(sessionSecret: ByteArray): ByteArray = Crypto.hkdfSha256(sessionSecret, ByteArray(0), INFO, 32)

  /**
   * Wraps modulo 256 to fit one byte; floorDiv keeps negative times in the right bucket. Example:
   * 95_000 gives 3, 7_710_000 gives 257 mod 256 = 1.
   */
  fun bucket(riderTime: Long): Int = riderTime.floorDiv(BUCKET_MS).mod(256L).toInt()

  fun tag(
    bk: ByteArray,
    riderShortIdBytes: ByteArray,
    bucket: Int,
  ): ByteArray = Crypto.hmacSha256(bk, riderShortIdBytes, byteArrayOf((bucket and 0xff).toByte())).copyOf(TAG_BYTES)

  fun encodeServiceData(
    riderShortId: ByteArray,
    bucket: Int,
    tag: ByteArray,
    flags: Int,
  ): ByteArray {
    // Longer arrays are accepted; only their first 6 bytes are copied.
    require(riderShortId.size >= SHORT_ID_BYTES) { "riderShortId must be $SHORT_ID_BYTES bytes" }
    require(tag.size >= TAG_BYTES) { "tag must be $TAG_BYTES bytes" }
    // Layout: [0] version, [1] flags, [2..8) short id, [8] bucket, [9..15) tag, 15 bytes total.
    val out = ByteArray(SERVICE_DATA_BYTES)
    out[0] = VERSION.toByte()
    out[1] = (flags and 0xff).toByte()
    riderShortId.copyInto(out, 2, 0, SHORT_ID_BYTES)
    out[8] = (bucket and 0xff).toByte()
    tag.copyInto(out, 9, 0, TAG_BYTES)
    return out
  }

  /** Null if too short or unknown version (skip never crash). */
  fun decodeServiceData(bytes: ByteArray): BeaconFrame? {
    // Longer input is accepted and bytes past 15 are ignored.
    if (bytes.size < SERVICE_DATA_BYTES) return null
    if ((bytes[0].toInt() and 0xff) != VERSION) return null
    return BeaconFrame(
      version = VERSION,
      flags = bytes[1].toInt() and 0xff,
      riderShortId = bytes.copyOfRange(2, 8),
      bucket = bytes[8].toInt() and 0xff,
      tag = bytes.copyOfRange(9, 15),
    )
  }

  /** Verify one frame; offsetHint shifts camera time onto the rider's clock. */
  fun verify(
    bk: ByteArray,
    frame: BeaconFrame,
    nowCameraTime: Long,
    offsetHint: Long?,
  ): Boolean {
    if (frame.version != VERSION) return false
    val riderNow = nowCameraTime - (offsetHint ?: 0L) // estimate the friend's rider-time
    val b = bucket(riderNow)
    // Tolerates one bucket of clock skew either way; at b = 0 it accepts 255, 0 and 1.
    val accepted = setOf(b, (b + 1) and 0xff, (b + 255) and 0xff) // {b-1, b, b+1} mod 256
    if (frame.bucket !in accepted) return false
    // The tag is recomputed over the frame's own bucket, so a changed bucket byte fails the check.
    return Crypto.constantTimeEquals(tag(bk, frame.riderShortId, frame.bucket), frame.tag)
  }
}

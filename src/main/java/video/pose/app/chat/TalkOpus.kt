/*
 * Builds and reads the Opus framing that Talk exchanges with the platform codec. opusHead and u64
 * together build the decoder setup list. preSkipOf reads either a bare OpusHead or a chain of
 * AOPUS records, passing header parsing to headPreSkip. startsWith bounds every byte comparison.
 * No function keeps state.
 */
package video.pose.app.chat

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Platform-free facts for Talk's Opus wire contract: OpusHead construction, codec-specific data
 * for the decoder, pre-skip recovery from codec output and packet sample counts.
 */
object TalkOpus {

  const val SAMPLE_RATE = 48_000
  const val SAMPLES_PER_PACKET = 960
  const val OPUS_HEAD_SIZE = 19
  const val SEEK_PRE_ROLL_NS = 80_000_000L
  const val AOSP_ENCODER = "c2.android.opus.encoder"

  /**
   * Layout is the magic, version 1, one channel, little-endian pre-skip, the 48 kHz rate, zero
   * gain and mapping family 0, which adds up to 19 bytes.
   */
  fun opusHead(preSkipSamples: Int): ByteArray {
    // Pre-skip is written as an unsigned 16-bit field, so larger values cannot be stored.
    require(preSkipSamples in 0..65_535) { "pre-skip out of range" }
    return ByteBuffer.allocate(OPUS_HEAD_SIZE).order(ByteOrder.LITTLE_ENDIAN)
      .put("OpusHead".encodeToByteArray())
      .put(1)
      .put(1)
      .putShort(preSkipSamples.toShort())
      .putInt(SAMPLE_RATE)
      .putShort(0)
      .put(0)
      .array()
  }

  fun samplesToNs(samples: Int): Long {
    val rate = SAMPLE_RATE.toLong()
    // Rounds up, so 960 samples give exactly 20,000,000 ns, while 1 sample gives 20,834 ns instead
    // of 20,833.
    return (samples.toLong() * 1_000_000_000L + rate - 1) / rate
  }

  fun u64(value: Long, order: ByteOrder = ByteOrder.nativeOrder()): ByteArray =
    ByteBuffer.allocate(Long.SIZE_BYTES).order(order).putLong(value).array()

  /** Returns the decoder's codec-specific data: OpusHead, pre-skip in nanoseconds, seek pre-roll. */
  fun decoderCsd(
    voice: ChatEnvelope.Voice,
    fromStart: Boolean,
    order: ByteOrder = ByteOrder.nativeOrder(),
  ): List<ByteArray> {
    val preSkipSamples = requireNotNull(voice.preSkipSamples) { "opus voice without preSkipSamples" }
    // When decoding does not start at the beginning, both the header and the nanosecond entry
    // carry a pre-skip of zero.
    val preRoll = if (fromStart) preSkipSamples else 0
    return listOf(opusHead(preRoll), u64(samplesToNs(preRoll), order), u64(SEEK_PRE_ROLL_NS, order))
  }

  /**
   * Recovers pre-skip from both an OpusHead blob and a codec that reports CSD as AOSP markers.
   * Falls back to the delay marker when no header marker is found.
   */
  fun preSkipOf(csd: ByteArray, order: ByteOrder = ByteOrder.nativeOrder()): Int? {
    val magic = "OpusHead".encodeToByteArray()
    if (startsWith(csd, 0, magic)) return headPreSkip(csd, 0, csd.size)

    val headerMarker = "AOPUSHDR".encodeToByteArray()
    val delayMarker = "AOPUSDLY".encodeToByteArray()
    val prefix = "AOPUS".encodeToByteArray()
    var offset = 0
    var delayNs: Long? = null
    // Each record is an 8-byte marker, then an 8-byte length in the given byte order, then the
    // payload. The walk stops at the first record that lacks the prefix.
    while (offset + Long.SIZE_BYTES + Long.SIZE_BYTES <= csd.size && startsWith(csd, offset, prefix)) {
      val length = ByteBuffer.wrap(csd, offset + Long.SIZE_BYTES, Long.SIZE_BYTES)
        .order(order).long
      val payload = offset + Long.SIZE_BYTES + Long.SIZE_BYTES
      // Rejects negative or overrunning lengths, which also keeps the later toInt calls in range.
      if (length < 0 || length > csd.size - payload) return null
      when {
        // A header record returns at once, even if a delay record was read earlier.
        startsWith(csd, offset, headerMarker) -> return headPreSkip(csd, payload, length.toInt())
        startsWith(csd, offset, delayMarker) && length == Long.SIZE_BYTES.toLong() -> {
          delayNs = ByteBuffer.wrap(csd, payload, Long.SIZE_BYTES).order(order).long
        }
      }
      offset = payload + length.toInt()
    }
    val delay = delayNs ?: return null
    if (delay < 0) return null
    // Truncates, so 6,500,000 ns gives 312 samples.
    val samples = delay * SAMPLE_RATE / 1_000_000_000L
    return samples.takeIf { it <= 65_535 }?.toInt()
  }

  private fun headPreSkip(bytes: ByteArray, offset: Int, length: Int): Int? {
    val magic = "OpusHead".encodeToByteArray()
    if (length < OPUS_HEAD_SIZE || !startsWith(bytes, offset, magic)) return null
    // The version's upper nibble must be zero and the channel count must be 1.
    if ((bytes[offset + 8].toInt() and 0xff) shr 4 != 0) return null
    if ((bytes[offset + 9].toInt() and 0xff) != 1) return null
    return (bytes[offset + 10].toInt() and 0xff) or ((bytes[offset + 11].toInt() and 0xff) shl 8)
  }

  private fun startsWith(bytes: ByteArray, offset: Int, prefix: ByteArray): Boolean =
    offset >= 0 && prefix.size + offset <= bytes.size &&
      prefix.indices.all { bytes[offset + it] == prefix[it] }

  /** Sample count of an Opus packet from its TOC byte (RFC 6716). */
  fun packetSamples(packet: ByteArray): Int? {
    if (packet.isEmpty()) return null
    val toc = packet[0].toInt() and 0xff
    val config = toc shr 3
    val frame = when {
      // At 48 kHz, configs 0–11 map to 10, 20, 40 or 60 ms, configs 12–15 to 10 or 20 ms, and
      // configs 16–31 to 2.5, 5, 10 or 20 ms.
      config < 12 -> intArrayOf(480, 960, 1_920, 2_880)[config and 3]
      config < 16 -> intArrayOf(480, 960)[config and 1]
      else -> intArrayOf(120, 240, 480, 960)[config and 3]
    }
    // For code 3, the frame count is the low six bits of the second byte, and a missing byte or a
    // count of zero yields null.
    val frames = when (toc and 3) {
      0 -> 1
      1, 2 -> 2
      else -> (packet.getOrNull(1)?.toInt()?.and(0x3f))?.takeIf { it > 0 } ?: return null
    }
    return frame * frames
  }
}

package video.pose.app.album.imports

import video.pose.core.cloud.Crc64Ecma

/**
 * Stable per-import ids derived from the stream id. The high bit is always set, so
 * they sit in the negative half of the signed Long range.
 */
internal object ImportExecutionIds {
  /**
   * Same stream id gives the same id every time; setting bit 63 maps a checksum of 5 to
   * Long.MIN_VALUE + 5.
   */
  fun of(streamId: String): Long = Crc64Ecma.of(streamId.encodeToByteArray()) or Long.MIN_VALUE
}

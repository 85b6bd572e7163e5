/*
 * Holds one decoded beacon service-data frame. Equality and hashing compare the byte arrays by
 * content, so frames decoded from identical bytes are equal.
 */
package video.pose.core.nearby

data class BeaconFrame(
  val version: Int,
  val flags: Int,
  val riderShortId: ByteArray,
  val bucket: Int,
  val tag: ByteArray,
) {
  /**
   * Tests bit 0x01 of the flags byte; for example, flags 0x03 gives true and 0x02 gives false.
   */
  val armed get() = (flags and Beacon.FLAG_ARMED) != 0

  override fun equals(other: Any?) =
    other is BeaconFrame &&
      version == other.version &&
      flags == other.flags &&
      bucket == other.bucket &&
      riderShortId.contentEquals(other.riderShortId) &&
      tag.contentEquals(other.tag)

  override fun hashCode(): Int {
    var r = version
    r = 31 * r + flags
    r = 31 * r + bucket
    r = 31 * r + riderShortId.contentHashCode()
    r = 31 * r + tag.contentHashCode()
    return r
  }
}

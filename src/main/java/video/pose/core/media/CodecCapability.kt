/*
 * Stored probe result for one CapabilityKey; payloadJson defaults to an empty JSON object.
 */
package video.pose.core.media

data class CodecCapability(
  val key: CapabilityKey,
  val status: CapabilityStatus,
  val encoderName: String?,
  val reason: String?,
  val probedAtMs: Long,
  val vbr: RateVerdict?,
  val cbr: RateVerdict?,
  val runtimeBitrateChange: Boolean?,
  val payloadJson: String = "{}",
)

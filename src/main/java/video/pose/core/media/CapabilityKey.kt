/*
 * Names one codec capability record; equality compares all four fields.
 */
package video.pose.core.media

data class CapabilityKey(
  val buildFingerprint: String,
  val appVersionCode: Long,
  val mime: String,
  val specKey: String,
)

/*
 * Holds a from/to pair of millisecond values that kotlinx.serialization can serialize.
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

@Serializable
data class RunTrimContent(
  val fromMs: Long,
  val toMs: Long,
)

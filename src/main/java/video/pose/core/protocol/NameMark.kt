package video.pose.core.protocol

import kotlinx.serialization.Serializable

/**
 * A camera's display name together with the time it was changed.
 */
@Serializable
data class NameMark(
  val name: String,
  val changedAt: Long,
)

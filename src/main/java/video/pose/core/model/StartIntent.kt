package video.pose.core.model

import kotlinx.serialization.Serializable

/** Command to start a run bounded by [maxDurationMs] on the target devices. */
@Serializable
data class StartIntent(
  val requestId: String,
  val sessionId: String,
  val runId: String,
  val ownerDeviceId: String,
  val targetDeviceIds: Set<String>,
  val maxDurationMs: Long,
  val startAtRiderTime: Long,
  val createdAt: Long,
) {
  /**
   * Any violation throws IllegalArgumentException, so no instance has blank ids, an empty target
   * set, or a non-positive duration or start time.
   */
  init {
    require(listOf(requestId, sessionId, runId, ownerDeviceId).all(String::isNotBlank))
    require(targetDeviceIds.isNotEmpty() && targetDeviceIds.all(String::isNotBlank))
    require(maxDurationMs > 0)
    require(startAtRiderTime > 0)
  }
}

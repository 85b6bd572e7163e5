package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * Serializable transcript content metadata. Only [namespace], [entryId], [logicalId]
 * and [sourceKind] are required; every other field has a default.
 */
@Serializable
data class TranscriptContent(
  val namespace: String,
  val entryId: String,
  val logicalId: String,
  val sourceKind: String,
  val messageRef: String? = null,
  val voiceoverRef: String? = null,
  val groupId: String? = null,
  val generation: Long? = null,
  val messageId: String? = null,
  val riderId: String? = null,
  val sessionId: String? = null,
  val runId: String? = null,
  val voiceoverId: String? = null,
  val status: String = "ready",
  val text: String = "",
  val version: Long? = null,
  val updatedAtMs: Long = 0L,
  val automatic: Boolean = true,
)

package video.pose.core.interval

import kotlinx.serialization.Serializable

/**
 * The workbench-chosen identity of an interval command. The workbench
 * chooses and retains the command id, so a reply lost to a transport
 * failure is recovered by retrying under the same key.
 *
 * No tab id is part of the key.
 */
@Serializable
data class IntervalCommandKey(
    val sessionId: String,
    val runId: String?,
    val commandId: String,
)

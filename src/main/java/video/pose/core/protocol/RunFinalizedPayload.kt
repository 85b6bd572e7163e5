/*
 * Serializable summary of a finalized capture run, with its identifiers, local start and end
 * times, duration, assets, kind, trigger and stop reason.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

/**
 * Under default settings, properties with defaults may be missing from decoded input, but nullable
 * ones without defaults, such as runId, must be present.
 */
@Serializable
data class RunFinalizedPayload(
    val runId: String?,
    val captureId: String,
    val sessionId: String? = null,
    val captureStartedLocalTime: Long?,
    val captureEndedLocalTime: Long?,
    val durationMs: Long?,
    val assets: List<AssetSummary>,
    val kind: String = "RUN",
    val trigger: String = "COMMAND",
    val stopReason: String? = null,
)

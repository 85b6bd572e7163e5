/*
 * Serializable record of one capture's identity, timing, state and assets; omitted session, kind,
 * trigger and stop reason fall back to defaults.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

/**
 * The start, end and duration fields are nullable, so a summary can be built before timing is
 * known.
 */
@Serializable
data class CaptureSummary(
    val captureId: String,
    val runId: String?,
    val runNumber: Int,
    val sessionId: String? = null,
    val captureStartedLocalTime: Long?,
    val captureEndedLocalTime: Long?,
    val durationMs: Long?,
    val captureState: String,
    val assets: List<AssetSummary>,
    val kind: String = "RUN",
    val trigger: String = "COMMAND",
    val stopReason: String? = null,
)

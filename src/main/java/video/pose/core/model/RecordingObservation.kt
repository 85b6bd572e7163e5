/*
 * Serializable snapshot of one camera's recording phase and identifiers, ordered by revision.
 */
package video.pose.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RecordingObservation(
    val cameraId: String,
    val revision: Long,
    val phase: RecordingPhase,
    val sessionId: String? = null,
    val runId: String? = null,
    val captureId: String? = null,
    val requestedStartLocalTime: Long? = null,
    val observedAt: Long,
) {
    val isLive: Boolean
        get() = phase == RecordingPhase.STARTING || phase == RecordingPhase.RECORDING

    /**
     * Accepts a positive revision above the same camera's previous one: 5 follows 4, but 4 never
     * follows 4; with no previous, any revision above 0.
     */
    fun follows(previous: RecordingObservation?) =
        revision > 0L && (previous == null || cameraId == previous.cameraId && revision > previous.revision)
}

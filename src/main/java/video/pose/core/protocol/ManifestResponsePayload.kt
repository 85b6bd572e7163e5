package video.pose.core.protocol

import kotlinx.serialization.Serializable
import video.pose.core.model.RecordingObservation

/**
 * Every field after captures has a default, so JSON missing them still decodes, giving false, an
 * empty list or null.
 */
@Serializable
data class ManifestResponsePayload(
    val cameraId: String,
    val cameraLabel: String,
    val generatedAt: Long,
    /** Completed asset summaries. */
    val captures: List<CaptureSummary>,
    /** True if more completed assets exist that weren't returned. */
    val truncated: Boolean = false,
    /**
     * Asset IDs previously seen by the caller that the camera no longer has.
     */
    val removedAssetIds: List<String> = emptyList(),
    /** Live capture state, if any. */
    val liveCapture: LiveCaptureSummary? = null,
    /** Currently applied camera settings. */
    val cameraSettings: CameraSettingsApplied? = null,
    val recordingObservation: RecordingObservation? = null,
)

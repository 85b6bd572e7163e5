package video.pose.core.model

import kotlinx.serialization.Serializable

/**
 * Latest observed state for a partner device.
 */
@Serializable
data class PeerStatus(
    val peerDeviceId: String,
    val lastSeenAt: Long,
    val lastRssi: Int? = null,
    val batteryPercent: Int? = null,
    val storageFreeBytes: Long? = null,
    val thermal: ThermalState? = null,
    val captureState: CaptureState? = null,
    val activeRunId: String? = null,
    val armedRunId: String? = null,
    val unsyncedCaptureCount: Int = 0,
    val estimatedClockOffsetMs: Long? = null,
    val estimatedRttMs: Long? = null,
    val clockEstimateUpdatedAt: Long? = null,
    val lanAvailable: Boolean = false,
    val lastLanHost: String? = null,
    val lastLanPort: Int? = null,
    val lastLanServiceName: String? = null,
    val lastManifestRunNumber: Int? = null,
    val recordingObservation: RecordingObservation? = null,
    val recordingObservedAt: Long? = null,
)

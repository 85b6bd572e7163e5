/*
 * Gathers capture-machine state, session and rider details, connection counts, resource usage,
 * pairing, replay buffer, power state and camera settings into one value that the camera UI reads.
 * Every field has a default, so CameraView() is a complete empty view with STANDBY power, RUN
 * capture mode and zero counts. Callers change it by copying it with new values. The capture state
 * is not stored separately but is read through machine.
 */
package video.pose.core.camera

import video.pose.core.capture.CaptureMachineState
import video.pose.core.model.CaptureMode
import video.pose.core.model.CaptureState
import video.pose.core.model.RecordingObservation
import video.pose.core.protocol.CameraSettingsApplied
import video.pose.core.resource.ResourcePolicy
import video.pose.core.resource.ResourceSnapshot

/** Immutable snapshot of everything the camera UI needs to render. */
data class CameraView(
    val machine: CaptureMachineState = CaptureMachineState(),
    val recordingObservation: RecordingObservation? = null,
    val label: String = "",
    val sessionTitle: String? = null,
    val riderName: String? = null,
    val connectedRiders: Int = 0,
    /** LAN control connections. */
    val lanConnections: Int = 0,
    val recordingElapsedMs: Long = 0,
    val resources: ResourceSnapshot = ResourceSnapshot(),
    val policy: ResourcePolicy? = null,
    val unsyncedCaptureCount: Int = 0,
    val lastFinalizedRunId: String? = null,
    val lastStopReason: String? = null,
    val postProcessing: String? = null,
    val pairingQrUri: String? = null,
    val pairingPendingRiderShortId: String? = null,
    val captureMode: CaptureMode = CaptureMode.RUN,
    val bufferSeconds: Int = 0,
    val ringHorizonSeconds: Int = 0,
    val replayError: String? = null,
    val powerState: CameraPowerState = CameraPowerState.STANDBY,
    val advertiseFast: Boolean = false,
    val cameraSettings: CameraSettingsApplied? = null,
    val controlSessionId: String? = null,
    val lastError: String? = null,
) {
    /**
     * Delegates to machine, so this value cannot disagree with the capture machine held in the
     * same snapshot.
     */
    val state: CaptureState get() = machine.state
}

package video.pose.core.rider

import video.pose.core.model.CaptureState
import video.pose.core.model.PeerStatus
import video.pose.core.model.RecordingObservation
import video.pose.core.nearby.LocalRoute
import video.pose.core.nearby.PeerLinkState

/**
 * Generated equals/hashCode compare previewJpeg by array identity, not content, so two views
 * holding equal bytes in separate arrays are unequal. Defaults describe a peer with nothing
 * reported yet: RUN mode, plain recorder, selected, not self, no routes, not cloud-reachable.
 * Nullable status fields stay null until the phone reports them, so null means unknown, not idle.
 */
data class PeerView(
    val cameraId: String,
    val label: String,
    val link: PeerLinkState,
    val status: PeerStatus?,
    // Mid-transfer progress for the active pull (null when idle).
    val activeTransfer: TransferProgress?,
    val pendingReviewAssets: Int,
    val pendingBulkAssets: Int,
    val lastCaptureRunId: String?,
    // The phone's current local preset (RUN / RAW / SLOWMO_240 / …).
    val captureMode: String = "RUN",
    // Always-on buffer horizon; 0 = plain recorder.
    val ringHorizonSeconds: Int = 0,
    val lastError: String? = null,
    val selected: Boolean = true,
    // The rider's own controller entry; a device cannot control itself.
    val isSelf: Boolean = false,
    // Preferred-routes ladder for this peer: control routes and the data
    // route. Empty until a route is known.
    val controlRoutes: List<LocalRoute> = emptyList(),
    val dataRoute: LocalRoute? = null,
    // Why the phone's Wi-Fi Aware hint can't bring a link up here, named
    // plainly. Null when there is no such issue.
    val awareIssue: String? = null,
    // The phone's hardware name ("Pixel 8", "iPhone 15 Pro"), so cameras
    // are distinguishable instead of shown as opaque ids.
    val deviceModel: String? = null,
    // Cloud mailbox has a fresh status heartbeat from this phone.
    val cloudReachable: Boolean = false,
    // What the phone is doing right now, as it last reported.
    // Null = unknown (no sighting yet).
    val remoteCaptureState: CaptureState? = null,
    // The phone's own note for its current state: the run id on
    // CAPTURING, the error on ERROR. Null elsewhere.
    val remoteRunId: String? = null,
    // The phone's sensor T0 as an epoch-ms instant for its capturing
    // run (null otherwise).
    val remoteStartAtLocal: Long? = null,
    // Recording state observed from the phone, independent of the
    // commanded state above, and the time it was observed.
    val recordingObservation: RecordingObservation? = null,
    val recordingObservedAt: Long? = null,
    // The phone's platform name ("Android" / "iOS").
    val peerPlatform: String? = null,
    // The camera's current video settings. Null when not reported.
    val cameraSettings: CameraSettingsView? = null,
    // Latest low-res preview frame (raw JPEG bytes) plus its capture
    // instant. Null until the first frame lands.
    val previewJpeg: ByteArray? = null,
    val previewAt: Long? = null,
)

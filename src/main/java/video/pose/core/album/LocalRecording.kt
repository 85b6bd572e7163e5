/*
 * Immutable value describing one camera recording: its device and stream ids, capture, assets and
 * audio, plus optional timing and runs.
 */
package video.pose.core.album

data class LocalRecording(
    val cameraDeviceId: String,
    val streamId: String,
    val bootId: String?,
    val startedElapsedMs: Long?,
    val anchor: CameraDisplayAnchor?,
    val durationMs: Long?,
    val capture: StreamCapture,
    val assets: RecordingAssets,
    val audio: RecordedAudio,
    val runs: List<AlbumRunId>?,
    val video: RecordedVideo = RecordedVideo.UNKNOWN,
)

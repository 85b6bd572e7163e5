package video.pose.app.control

import video.pose.app.camera.CameraComposition
import video.pose.core.interval.CameraJournalScope

/**
 * True when the journal holds a preview lease for this viewer that still
 * needs a capture.
 */
internal class ViewerCaptureCheck(private val composition: CameraComposition) : suspend (String) -> Boolean {
    override suspend fun invoke(viewer: String): Boolean {
        // Reads a fresh journal snapshot on every call; nothing is kept between checks.
        val snapshot = composition.journal.read(CameraJournalScope(activePreviews = true))
        // False when there are no previews; the viewer ID must match exactly.
        return snapshot.previews.values.any {
            it.viewerDeviceId == viewer && it.needsCapture
        }
    }
}

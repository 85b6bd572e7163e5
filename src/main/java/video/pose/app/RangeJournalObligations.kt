package video.pose.app

import video.pose.app.camera.CameraComposition
import video.pose.core.interval.CameraJournalScope
import video.pose.core.interval.SensorPhase

/**
 * Lists what the camera still holds: an active recording, recorded camera demand,
 * previews in use and pending publish demand. Settings are resolved before the
 * active journal is read.
 */
internal class RangeJournalObligations(private val installed: CameraComposition) {
    suspend fun run(): List<String> {
        installed.coordinator.currentSettings()
        val obligations = installed.journal.read(CameraJournalScope.ACTIVE)
        return buildList {
            // Any phase other than IDLE counts as an active recording.
            if (obligations.state.phase != SensorPhase.IDLE) add("recording")
            if (obligations.intervals.isNotEmpty()) add("camera_demand")
            if (obligations.previews.isNotEmpty()) add("camera_in_use")
            // With previews and publish demand both present, "camera_in_use" is listed twice,
            // because the list is never deduplicated.
            if (installed.coordinator.meetingPublishDemand().isNotEmpty()) add("camera_in_use")
        }
    }
}

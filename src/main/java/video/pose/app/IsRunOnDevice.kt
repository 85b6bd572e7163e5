package video.pose.app

import video.pose.app.interval.RoomCameraJournal
import video.pose.app.media.originals.OriginalsMount
import video.pose.core.interval.CameraJournalScope
import video.pose.core.media.ReplayRun

/**
 * Whether this device was the camera of [run]'s interval and not its rider.
 */
internal suspend fun isRunOnDevice(
    journal: RoomCameraJournal,
    mount: OriginalsMount,
    run: ReplayRun,
): Boolean {
    val intervals = journal.read(CameraJournalScope(run.key)).intervals
    // A run whose key has no recorded interval counts as not on this device.
    val execution = intervals[run.key] ?: return false
    // Being the camera is not enough if this device is also the rider.
    return execution.cameraId == mount.deviceId &&
        execution.plan.riderDeviceId != mount.deviceId
}

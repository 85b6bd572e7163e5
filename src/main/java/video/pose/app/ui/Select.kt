package video.pose.app.ui

import video.pose.app.rider.RiderControl
import video.pose.app.ui.home.releaseOthers

/**
 * Runs [releaseOthers] for [self], toggling each other selected camera through the rider
 * and reporting the cameras being released through [host].
 */
internal suspend fun select(
    self: String,
    rider: RiderControl,
    host: RecordModeHost,
) = releaseOthers(
    self = self,
    selected = { rider.view.value.selectedCameraIds },
    toggle = { rider.toggleChoice(it).join() },
    onReleasing = { host.releasing = it },
)

package video.pose.app.ui

import video.pose.app.rider.RiderControl
import video.pose.app.ui.home.recordHere

/**
 * Runs [recordHere] for this phone's camera, wiring the rider's selection, choice and
 * begin wait, and reporting the cameras being released through [host].
 */
internal suspend fun recordHereNow(
    self: String,
    rider: RiderControl,
    host: RecordModeHost,
    generation: Long,
) = recordHere(
    self = self,
    selected = { rider.view.value.selectedCameraIds },
    choose = { rider.choose(it).join() },
    // An end or a newer press during the wait makes this preparation obsolete.
    awaitReady = { host.awaitBegin(rider, self) && generation == host.preparationGeneration },
    begin = RecordHereNowAction(host, rider, generation, self)::invoke,
    onReleasing = { host.releasing = it },
)

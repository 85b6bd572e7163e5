/*
 * Delivers a prepared camera stop to the coordinator as an in-process command authenticated with
 * the mount's device id, then wakes the controller whatever the outcome.
 */
package video.pose.app.camera

import video.pose.core.interval.AuthenticatedDelivery
import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.PreparedCameraStop

/** A stop that fails or is not durable marks the stop journal as failed. */
internal suspend fun CaptureController.emergencyStop(
    composition: CameraComposition,
    stop: PreparedCameraStop,
    hardwareFailed: Boolean,
) {
    // Catching here keeps a throwing handler from skipping both the journal flag and the wake
    // below.
    runCatching {
        val coordinator = composition.coordinator
        val command = stop.command
        coordinator.handle(command, AuthenticatedDelivery(mount.deviceId, DeliveryRoute.IN_PROCESS), stop)
    }
        .onSuccess { result ->
            if (!result.durable) stopJournalFailed(hardwareFailed)
        }
        .onFailure { stopJournalFailed(hardwareFailed) }
    wake()
}

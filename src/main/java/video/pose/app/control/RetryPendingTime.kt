/*
 * Callable wrapper that asks the camera coordinator to retry pending time.
 */
package video.pose.app.control

import video.pose.core.interval.CameraCoordinator

class RetryPendingTime(private val coordinator: CameraCoordinator) {
    suspend operator fun invoke() = coordinator.retryPendingTime()
}

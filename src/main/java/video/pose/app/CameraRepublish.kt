/*
 * Triggers a republish on the camera trust publisher and returns its result.
 */
package video.pose.app

import video.pose.app.control.CameraTrustPublisher

internal class CameraRepublish(
    private val publisher: CameraTrustPublisher,
) {
    suspend operator fun invoke() =
        publisher.republish()
}

/*
 * Receives each frame's exposure start time, plus device-open events carrying a ServiceOffsetPrior
 * and device loss.
 */
package video.pose.app.media

import video.pose.core.media.ServiceOffsetPrior

interface FrameTimingListener {
    fun onFrameStarted(
        frameNumber: Long,
        exposureStartNs: Long,
        probeValue: Int?
    )

    fun onDeviceOpened(prior: ServiceOffsetPrior)
    fun onDeviceLost()
}

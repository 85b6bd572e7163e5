/*
 * Immutable request for a camera preview: viewer, receiver capabilities, camera boot and an
 * elapsed-time expiry.
 */
package video.pose.core.interval

import video.pose.core.media.ReceiverCapabilities

data class CameraPreviewDemand(
    val key: PreviewKey,
    val viewerDeviceId: String,
    val receiver: ReceiverCapabilities,
    val cameraBootId: String,
    val expiresElapsedMs: Long,
)

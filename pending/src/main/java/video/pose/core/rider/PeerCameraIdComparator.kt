package video.pose.core.rider

import video.pose.core.rider.RiderCore.Peer

/**
 * Orders peers by cameraId.
 */
internal val peerCameraIdComparator = compareBy<Peer> { it.cameraId }

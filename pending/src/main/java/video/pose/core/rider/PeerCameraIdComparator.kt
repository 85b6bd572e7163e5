package video.pose.core.rider

import video.pose.core.rider.RiderCore.Peer

/**
 * Orders peers by cameraId.
 */
internal val peerCameraIdComparator = compareBy<Peer> { it.cameraId }

/** Orders peers by cameraId. */
internal class PeerCameraIdComparator : Comparator<RiderCore.Peer> {
    /**
     * Equal cameraIds compare as 0; a null cameraId sorts before any non-null one.
     */
    override fun compare(a: RiderCore.Peer, b: RiderCore.Peer): Int =
        compareValues(a.cameraId, b.cameraId)
}

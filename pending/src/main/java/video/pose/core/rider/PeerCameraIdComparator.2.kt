package video.pose.core.rider

/** Orders peers by cameraId. */
internal class PeerCameraIdComparator : Comparator<RiderCore.Peer> {
    /**
     * Equal cameraIds compare as 0; a null cameraId sorts before any non-null one.
     */
    override fun compare(a: RiderCore.Peer, b: RiderCore.Peer): Int =
        compareValues(a.cameraId, b.cameraId)
}

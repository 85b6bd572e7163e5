/*
 * Comparator ordering peers by ascending cameraId, using its natural comparison.
 */
package video.pose.core.rider

internal val byCameraId = compareBy<RiderCore.Peer> { it.cameraId }

/*
 * Looks up the local control routes available to a given peer device.
 */
package video.pose.core.interval

interface LocalPeerSessions {
    suspend fun routesTo(peerDeviceId: String): List<LocalControlRoute>
}

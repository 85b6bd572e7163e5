package video.pose.app.control

import video.pose.app.v2link.AgoraV2Realtime

/** Forwards a viewfinder frame to the realtime link. */
internal class ViewfinderRelay(private val realtime: AgoraV2Realtime) : suspend (String, String) -> Unit {
    /**
     * Both arguments are forwarded as given and in the same order.
     */
    override suspend fun invoke(pngBase64: String, sha256: String) {
        realtime.sendViewfinder(pngBase64, sha256)
    }
}

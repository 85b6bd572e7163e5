package video.pose.app.ui

import video.pose.app.AppGraph
import video.pose.app.media.originals.OriginalsMount

/**
 * The work peer's exchange id for the camera. Null unless a work peer
 * with an exchange id exists and the camera allows this phone.
 */
internal suspend fun exchangeIdForCamera(
    mounted: OriginalsMount,
    graph: AppGraph,
    camera: String,
): String? {
    val peer = mounted.db.trustedPeerDao().newWorkPeer(camera) ?: return null
    val id = peer.exchangeId ?: return null
    // The permission check runs last, so it is skipped when there is no peer or no exchange id.
    return if (graph.cameraAllowsMe(camera)) id else null
}

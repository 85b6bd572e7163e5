/*
 * Admits trusted time mappings for a rider and picks their authority: a stored transport peer, or
 * else the optional camera stage.
 */
package video.pose.app.control

import video.pose.core.interval.TimeMappingAdmission
import video.pose.core.interval.TimeMappingPeerAuthority
import video.pose.core.interval.TrustedTimeMapping

internal class CameraTimeAdmission(
    private val graph: CameraControlGraph,
    private val stageE: StageECamera?,
    private val time: CameraControlGraph.TimePorts,
) : TimeMappingAdmission {
    override suspend fun snapshot(riderId: String): TimeMappingPeerAuthority? {
        // A stored transport peer takes priority, and stageE is asked only when none is found;
        // with neither, the result is null.
        graph.state.mount.db.trustedPeerDao().transportPeer(riderId)?.let {
            return TimeMappingPeerAuthority(it.exchangeId, it.peerPublicSpkiBase64)
        }
        return stageE?.timeAuthority(riderId)
    }

    override suspend fun commit(
        mapping: TrustedTimeMapping,
        authority: TimeMappingPeerAuthority,
    ): Boolean {
        // A null exchangeId sends the commit through stageE, which also gets time.mappings; with
        // no stageE the commit returns false.
        if (authority.exchangeId == null) {
            val camera = stageE ?: return false
            return camera.commitTime(mapping, authority, time.mappings)
        }
        return time.mappings.offerForPeer(mapping, authority)
    }
}

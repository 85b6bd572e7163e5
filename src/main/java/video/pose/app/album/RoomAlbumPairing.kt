/*
 * Maps every album peer's device id to a pairing, where a non-null `revokedAt` means UNPAIRED and
 * a null one means PAIRED. The caller's own id is then added as PAIRED with the exchange id
 * "self".
 */
package video.pose.app.album

import video.pose.app.interval.PoseV2Database
import video.pose.core.album.AlbumPairing
import video.pose.core.album.AlbumPairingPort
import video.pose.core.album.LocalPairing

/**
 * [AlbumPairingPort] 的 Room 实现：把通信簿 [AlbumPeer] 投影为配对态。已撤销条目 = 解绑；
 * 自身设备恒配对。
 */
class RoomAlbumPairing internal constructor(
    private val db: PoseV2Database,
) : AlbumPairingPort {

    override suspend fun pairings(self: String): Map<String, LocalPairing> {
        // If two peers share a device id, `associateBy` keeps the later one.
        val peers =
            db.albumDao().peers().associateBy(
                { it.peerDeviceId },
                { p ->
                    LocalPairing(
                        status = if (p.revokedAt == null) AlbumPairing.PAIRED else AlbumPairing.UNPAIRED,
                        exchangeId = p.exchangeId,
                    )
                },
            )
        // The self entry is added last, so it overrides any peer row that has the same device id.
        return peers + (self to LocalPairing(AlbumPairing.PAIRED, "self"))
    }
}

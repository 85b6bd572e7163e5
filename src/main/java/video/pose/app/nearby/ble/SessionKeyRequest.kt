package video.pose.app.nearby.ble

import video.pose.app.v2link.FrozenBleAuthority

/** Ask the frozen authority for the long-term key of the given peer. */
internal suspend fun sessionKeyRequest(authority: FrozenBleAuthority, peer: String): ByteArray? =
    authority.ltk(peer)

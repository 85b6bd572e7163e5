package video.pose.app

import video.pose.app.media.originals.OriginalsMount

// Device ids of this device's trusted transport peers.
internal suspend fun transportPeerIds(mount: OriginalsMount): List<String> =
    mount.db.trustedPeerDao().transportPeers().map { it.peerDeviceId }

package video.pose.app

import video.pose.app.media.originals.OriginalsMount

/** Display names of album peers, keyed by peer device id. */
internal suspend fun OriginalsMount.peerNames(): Map<String, String> =
    db.albumDao().peers().associate { it.peerDeviceId to it.displayName }

package video.pose.app

import video.pose.app.media.originals.OriginalsMount

/** Resolves a camera's exchange id: "self" for this device, a trusted peer's id, or "account" for readable cameras. */
internal suspend fun OriginalsMount.resolveExchangeId(readable: () -> Set<String>, cameraId: String): String? = when {
    // Own device wins before any peer lookup; readable() runs only when no trusted peer matches.
    cameraId == deviceId -> "self"
    else -> db.trustedPeerDao().transportPeer(cameraId)?.exchangeId
        ?: if (cameraId in readable()) "account" else null
}

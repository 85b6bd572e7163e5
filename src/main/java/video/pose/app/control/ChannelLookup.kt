package video.pose.app.control

import video.pose.app.media.originals.OriginalsMount

/** The rider's channel for a run, looked up for this device. */
internal suspend fun channelLookup(mount: OriginalsMount, sessionId: String, runId: String): String? =
    mount.db.riderPlanDao().channelOf(mount.deviceId, sessionId, runId)

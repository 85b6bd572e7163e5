package video.pose.app.control

import video.pose.app.media.originals.OriginalsMount

/** The rider's folder for a run, looked up for this device. */
internal suspend fun folderLookup(mount: OriginalsMount, sessionId: String, runId: String): String? =
    mount.db.riderPlanDao().folderOf(mount.deviceId, sessionId, runId)

package video.pose.app.control

import video.pose.app.media.originals.OriginalsMount

/**
 * Whether this run is marked as a demo — exactly `demo = true`; an unknown
 * flag counts as false.
 */
internal suspend fun demoLookup(mount: OriginalsMount, sessionId: String, runId: String): Boolean =
    mount.db.riderPlanDao().demoOf(mount.deviceId, sessionId, runId) == true

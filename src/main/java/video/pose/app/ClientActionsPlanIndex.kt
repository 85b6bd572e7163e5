package video.pose.app

import kotlinx.coroutines.CoroutineScope
import video.pose.app.media.originals.OriginalsMount

/** True when this device has a plan index entry for the given session and run. */
internal suspend fun CoroutineScope.mountedSessionCheck(
    mount: OriginalsMount,
    session: String,
    run: String,
): Boolean = mount.db.albumDao().planIndex(mount.deviceId, session, run) != null

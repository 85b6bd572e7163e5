/*
 * Reports whether the mount's device has any chat group fences.
 */
package video.pose.app

import video.pose.app.media.originals.OriginalsMount

internal suspend fun hasGroupFences(mount: OriginalsMount): Boolean =
    mount.db.chatDao().groupFences(mount.deviceId).isNotEmpty()

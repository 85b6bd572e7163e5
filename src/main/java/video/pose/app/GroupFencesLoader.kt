/*
 * Loads group fence rows for the mount's device through the mount database's chat DAO.
 */
package video.pose.app

import video.pose.app.chat.ChatGroupFenceRow
import video.pose.app.media.originals.OriginalsMount

internal class GroupFencesLoader(private val mount: OriginalsMount) {
    suspend fun load(): List<ChatGroupFenceRow> =
        mount.db.chatDao().groupFences(mount.deviceId)
}

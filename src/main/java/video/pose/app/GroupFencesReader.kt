/*
 * Queries mount's chat DAO for its device's group fences; GroupFenceCheck runs it on IO.
 */
package video.pose.app

import video.pose.app.chat.ChatGroupFenceRow
import video.pose.app.media.originals.OriginalsMount

internal class GroupFencesReader(private val mount: OriginalsMount) {
    suspend fun load(): List<ChatGroupFenceRow> =
        mount.db.chatDao().groupFences(mount.deviceId)
}

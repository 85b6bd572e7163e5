package video.pose.app

import android.os.SystemClock
import video.pose.app.album.AlbumCopyState

/**
 * Room for a recording: evicts the album's kept copies, least used first (as the copy engine makes room for a new
 * copy), until the camera's media volume has [need] bytes free; a copy being played or no longer admitted stays.
 * Returns how many went.
 */
internal suspend fun AppGraph.freeCachesForRecording(need: Long): Int {
    val mount = mounted ?: return 0
    val authority = albumAuthority() ?: return 0
    var removed = 0
    for (old in mount.db.albumDao().copiesIn(authority.owner, listOf(AlbumCopyState.OFFLINE.name), 16).sortedBy { it.usedAt }) {
        if ((cameraStorage?.observe()?.media?.availableBytes ?: 0L) >= need) break
        if (authority.evictForSpace(old, SystemClock.elapsedRealtime())) removed++
    }
    return removed
}

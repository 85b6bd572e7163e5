package video.pose.app.ui

import video.pose.app.album.AlbumReadKey
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.core.interval.SessionIds

/**
 * The key the player reads [key] through on [camera]: only when exactly one row carries the key and
 * that row has the camera's angle. The rider is the row's own, else the device that minted the
 * session; null when neither is known.
 */
internal fun exactPlayerReadKey(rows: List<Clip>, key: ClipKey, camera: String): AlbumReadKey? {
    val clip = rows.singleOrNull { it.key == key } ?: return null
    if (clip.angles.none { it.cameraId == camera }) return null
    val rider = clip.riderId ?: SessionIds.ownerOf(key.sessionId) ?: return null
    return AlbumReadKey(rider, key.sessionId, key.runId, camera)
}

/*
 * Reads a clip's copy progress for an album read key by splitting the key into a clip key and a
 * camera id.
 */
package video.pose.app.ui

import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.ClipKey
import video.pose.app.album.CopyProgress

internal suspend fun AlbumClips.copyProgress(key: AlbumReadKey): CopyProgress =
    copyProgress(ClipKey(key.sessionId, key.runId), key.cameraId)

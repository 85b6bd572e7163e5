package video.pose.app.ui

import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumPlaybackRoute
import video.pose.app.album.AlbumReadKey

/**
 * Waits until the run's original copy is capturable.
 */
suspend fun awaitRunCapture(clipSource: AlbumClips, key: AlbumReadKey): Boolean? =
    clipSource.playback.awaitCapturable(
        key,
        AlbumPlaybackRoute.ORIGINAL_COPY,
    )

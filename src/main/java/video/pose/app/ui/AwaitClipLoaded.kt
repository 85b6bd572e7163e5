package video.pose.app.ui

import kotlinx.coroutines.flow.first
import video.pose.app.album.AlbumClips

/** Wait until the clip source is no longer loading. */
internal suspend fun awaitClipLoaded(clipSource: AlbumClips): Boolean =
    clipSource.loading.first { !it }

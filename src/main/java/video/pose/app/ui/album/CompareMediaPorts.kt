package video.pose.app.ui.album

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import video.pose.app.album.RunPostersRemote
import video.pose.app.album.demos.DemoEntry
import video.pose.app.album.demos.DemoThumbnails
import video.pose.app.ui.media.MediaRecents
import video.pose.app.ui.media.MediaSearchRemote
import video.pose.core.album.AlbumRunListPort

/** Media dependencies for the comparison screen. */
internal class CompareMediaPorts(
    val search: MediaSearchRemote,
    val recents: MediaRecents,
    val runs: (String) -> AlbumRunListPort,
    val demo: suspend (String) -> DemoEntry.Published?,
    val thumbnails: DemoThumbnails? = null,
    val posters: RunPostersRemote? = null,
    val favoriteRevision: Flow<Long> = emptyFlow(),
)

package video.pose.app

import kotlinx.coroutines.flow.first
import video.pose.app.album.AlbumAliases
import video.pose.app.media.originals.OriginalsMount

/**
 * Waits until the album aliases report loaded, then publishes the locale for [mount].
 */
internal suspend fun AlbumPartsPublishLocale(
    aliases: AlbumAliases,
    graph: AppGraph,
    mount: OriginalsMount,
) {
    // Skips false values and suspends until true; throws NoSuchElementException if the flow
    // completes first.
    aliases.loaded.first { it }
    graph.publishLocale(mount)
}

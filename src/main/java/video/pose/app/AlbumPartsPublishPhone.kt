package video.pose.app

import kotlinx.coroutines.flow.first
import video.pose.app.album.AlbumAliases
import video.pose.app.media.originals.OriginalsMount

// Waits for the first value of the album aliases' loaded flow, then publishes the phone record for |mount|.
internal suspend fun AlbumPartsPublishPhone(
    aliases: AlbumAliases,
    graph: AppGraph,
    mount: OriginalsMount,
) {
    // Resumes on the first emission whether it is true or false, so publishing does not wait for a
    // true value.
    aliases.loaded.first { true }
    graph.publishPhone(mount, null)
}

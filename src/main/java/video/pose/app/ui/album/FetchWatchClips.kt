package video.pose.app.ui.album

import video.pose.app.album.AlbumClips
import video.pose.app.album.ClipKey

/**
 * Records each id as fetched for [key] and starts its download.
 */
internal fun fetchWatchClips(
    watchFetchIds: List<String>,
    watchFetched: MutableSet<Pair<ClipKey, String>>,
    key: ClipKey,
    clips: AlbumClips,
) {
    // Each id is marked before its download starts; an id already in the set is downloaded again.
    watchFetchIds.forEach { id ->
        watchFetched.add(key to id)
        clips.download(key, id)
    }
}

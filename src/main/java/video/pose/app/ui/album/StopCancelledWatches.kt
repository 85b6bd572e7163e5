package video.pose.app.ui.album

import androidx.compose.runtime.State
import video.pose.app.album.AlbumClips
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey

/**
 * Once the watch has stopped, removes the downloads of every watch copy fetched in this session that
 * [watchCopiesToCancel] picks for the current clips, then forgets the fetched set.
 */
internal fun stopCancelledWatches(
    watchStopped: Boolean, watchFetched: MutableSet<Pair<ClipKey, String>>, clipsState: State<List<Clip>>,
    source: AlbumClips,
) {
    // Nothing is removed until the watch stops, and an empty set skips the clip lookup.
    if (watchStopped && watchFetched.isNotEmpty()) {
        watchCopiesToCancel(watchFetched, clipsState.value).forEach { (key, cameraId) -> source.removeDownload(key, cameraId) }
        // Cleared only after the removals, so a later stop never removes the same copies twice.
        watchFetched.clear()
    }
}

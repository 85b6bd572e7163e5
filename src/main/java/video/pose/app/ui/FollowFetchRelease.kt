package video.pose.app.ui

import androidx.compose.runtime.State
import video.pose.app.album.AlbumClips
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.WatchRoomView
import video.pose.app.ui.album.releaseFollowFetch
import video.pose.app.ui.album.watchCopiesToCancel

/**
 * Releases the follow fetches that are no longer needed and removes their downloads. The followed
 * run keeps its fetch while the room is following and watching is quiet.
 */
internal suspend fun followFetchRelease(
    watchQuiet: Boolean,
    followRunKey: ClipKey?,
    followFetched: MutableSet<Pair<ClipKey, String>>,
    followRequested: MutableSet<Triple<String, ClipKey, String>>,
    roomView: State<WatchRoomView>,
    clipList: State<List<Clip>>,
    clipSource: AlbumClips,
) {
    // The released fetches are matched against the current clip list to find the watch copies to
    // cancel.
    for ((key, since) in watchCopiesToCancel(
            releaseFollowFetch(
                followFetched,
                followRequested,
                when {
                    // When the room is not following, no run key is passed, so no follow fetch is
                    // kept.
                    !roomView.value.following -> null

                    // When following and quiet, the followed run's fetch is kept. The key may
                    // itself be null.
                    watchQuiet -> followRunKey

                    else -> null
                },
            ),
            clipList.value,
        )) {
        // Each cancelled copy's download is removed by its key and since value.
        clipSource.removeDownload(key, since)
    }
}

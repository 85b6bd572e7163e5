package video.pose.app.ui.album

import androidx.compose.runtime.snapshots.SnapshotStateMap
import video.pose.app.album.ClipKey
import video.pose.app.album.threads.CommentsState
import video.pose.app.album.threads.VideoComments
import video.pose.app.album.threads.VideoKey

/**
 * Collects the comments query for [videoKey], writing each
 * [CommentsState] into the tile's [threadStates] slot. Runs until the collecting
 * [Job][kotlinx.coroutines.Job] is cancelled.
 */
internal suspend fun collectThreadStates(
    threadComments: VideoComments,
    videoKey: VideoKey,
    threadStates: SnapshotStateMap<ClipKey, CommentsState>,
    key: ClipKey,
) {
    // Suspends until the flow ends or the caller is cancelled; cancelling here leaves the slot in
    // place, so clearing it is up to whoever cancels.
    threadComments.comments(videoKey, null).collect(ThreadStateCollector(threadStates, key))
}

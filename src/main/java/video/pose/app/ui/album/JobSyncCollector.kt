package video.pose.app.ui.album

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import video.pose.app.album.ClipKey
import video.pose.app.album.threads.CommentsState
import video.pose.app.album.threads.VideoComments
import video.pose.app.album.threads.VideoKey

/**
 * Syncs thread-comment subscriptions to the tiles currently visible.
 * On each emission it diffs the wanted tiles against the live jobs with [tileSubscriptionDelta],
 * cancels the jobs of departed tiles and clears their [threadStates] slots, and starts a
 * collection for each arriving tile.
 */
internal class JobSyncCollector internal constructor(
    private val jobs: MutableMap<ClipKey, Pair<VideoKey, Job>>,
    private val threadStates: SnapshotStateMap<ClipKey, CommentsState>,
    private val scope: CoroutineScope,
    private val threadComments: VideoComments,
) : FlowCollector<Map<ClipKey, VideoKey>> {
    override suspend fun emit(value: Map<ClipKey, VideoKey>) {
        // Live jobs are reduced to ClipKey to VideoKey, the same shape as the wanted map, so both
        // sides compare alike.
        val delta = tileSubscriptionDelta(jobs.mapValues { (_, v) -> v.first }, value)
        // Keys without a recorded job come back null from remove and only have their slot cleared.
        delta.stop.forEach { key ->
            jobs.remove(key)?.second?.cancel()
            // Clearing the slot here keeps a departed tile from showing comments it no longer
            // receives.
            threadStates.remove(key)
        }
        delta.start.forEach { key ->
            val videoKey = value.getValue(key)
            // Recorded with its VideoKey so the next emission's diff counts this tile as live.
            jobs[key] = videoKey to
                scope.launch { collectThreadStates(threadComments, videoKey, threadStates, key) }
        }
    }
}

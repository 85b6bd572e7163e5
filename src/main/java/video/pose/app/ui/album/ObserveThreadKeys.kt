package video.pose.app.ui.album

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.threads.CommentsState
import video.pose.app.album.threads.VideoComments
import video.pose.app.album.threads.VideoKey

/**
 * Observes which tiles are visible while [videoThreadsV2] is on and keeps a comments
 * subscription running for each of them. Clips without a rider id fall back to [selfDevice].
 */
internal suspend fun CoroutineScope.observeThreadKeys(
    videoThreadsV2: Boolean,
    visibleThreadKeys: SnapshotStateMap<ClipKey, Boolean>,
    clipsByThreadKey: State<Map<ClipKey, Clip>>,
    selfDevice: String,
    threadStates: SnapshotStateMap<ClipKey, CommentsState>,
    threadComments: VideoComments,
) {
    // With the flag off nothing is launched and threadStates is left as it is.
    if (!videoThreadsV2) return
    // Local to this call and touched only by the collector, so each call starts with no
    // subscriptions.
    val jobs = mutableMapOf<ClipKey, Pair<VideoKey, Job>>()
    // Recomputed whenever the visible keys or the clip map change; equal maps are not re-emitted.
    snapshotFlow {
        // Only the keys are read; the Boolean values play no part.
        visibleThreadKeys.keys.mapNotNull { key ->
            val clip = clipsByThreadKey.value[key] ?: return@mapNotNull null
            key to VideoKey(
                clip.riderId ?: selfDevice, key.sessionId, key.runId,
            )
        }.toMap()
    }.collect(JobSyncCollector(jobs, threadStates, this, threadComments))
}

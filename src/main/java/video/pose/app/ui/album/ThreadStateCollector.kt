/*
 * Keeps the latest comments state for one tile in a shared snapshot map; collectThreadStates feeds
 * it one query's emissions.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.album.ClipKey
import video.pose.app.album.threads.CommentsState

/**
 * Writes each emitted [CommentsState] into the tile's [threadStates] slot.
 */
internal class ThreadStateCollector internal constructor(
    private val threadStates: SnapshotStateMap<ClipKey, CommentsState>,
    private val key: ClipKey,
) : FlowCollector<CommentsState> {
    override suspend fun emit(value: CommentsState) {
        // Overwrites the earlier value; JobSyncCollector removes the entry.
        threadStates[key] = value
    }
}

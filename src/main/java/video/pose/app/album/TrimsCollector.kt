package video.pose.app.album

import kotlinx.coroutines.flow.FlowCollector

// Maps each clip trim row to its (clip, camera) key and publishes the result.
private class TrimsCollector<T>(
    private val trims: RoomClipTrims,
) : FlowCollector<List<ClipTrimRow>> {

    override suspend fun emit(value: List<ClipTrimRow>) {
        // Replaces the whole map on each emission; rows sharing a key keep only the last row.
        trims._trims.value = value.associate { row ->
            TrimKey(ClipKey(row.sessionId, row.runId), row.cameraId) to trims.trim(row)
        }
    }

}

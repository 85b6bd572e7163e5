/*
 * Recomputes upload runs from each emitted list of streams, turned into a set so duplicates
 * collapse.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.FlowCollector

internal class UploadStreamsCollector(
    private val clips: OfflineAlbumClips,
) : FlowCollector<List<String>> {
    override suspend fun emit(streams: List<String>) {
        clips.recomputeUploadRuns(streams.toSet())
    }
}

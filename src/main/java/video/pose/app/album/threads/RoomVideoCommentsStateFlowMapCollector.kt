/*
 * For each upstream map, forwards only the voiceover list stored under run.
 */
package video.pose.app.album.threads

import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.album.RunKey
import video.pose.app.album.RunVoiceover

internal class RoomVideoCommentsStateFlowMapCollector(
    private val collector: FlowCollector<List<RunVoiceover>>,
    private val run: RunKey,
) : FlowCollector<Map<RunKey, List<RunVoiceover>>> {
    /**
     * A map without run yields an empty list instead of being skipped, so each upstream map
     * produces exactly one downstream value.
     */
    override suspend fun emit(
        value: Map<RunKey, List<RunVoiceover>>,
    ) = collector.emit(
        value = value[run].orEmpty(),
    )
}

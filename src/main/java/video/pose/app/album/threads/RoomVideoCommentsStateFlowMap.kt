/*
 * Narrows a flow of voiceover lists keyed by run to the list for one run. Each upstream map passes
 * through RoomVideoCommentsStateFlowMapCollector, which selects that run's entry; every collect
 * call collects the upstream flow again.
 */
package video.pose.app.album.threads

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.album.RunKey
import video.pose.app.album.RunVoiceover

private class RoomVideoCommentsStateFlowMap(
    private val flow: Flow<Map<RunKey, List<RunVoiceover>>>,
    private val run: RunKey,
) : Flow<List<RunVoiceover>> {
    override suspend fun collect(
        collector: FlowCollector<List<RunVoiceover>>,
    ) = flow.collect(
        collector = RoomVideoCommentsStateFlowMapCollector(
            collector = collector,
            run = run,
        ),
    )
}

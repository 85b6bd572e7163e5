package video.pose.app.album.threads

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map
import video.pose.app.album.RunKey
import video.pose.app.album.RunMark

/** Maps each of [runs] to its marks, defaulting to `emptyList()` when a run has none. */
internal class CardsRunMarkFlow(
    private val flow: Flow<Map<RunKey, List<RunMark>>>,
    private val runs: HashSet<RunKey>,
) : Flow<Map<RunKey, List<RunMark>>> {
    override suspend fun collect(collector: FlowCollector<Map<RunKey, List<RunMark>>>) {
        // Each emitted map has exactly the keys in [runs]: absent runs get an empty list, and
        // upstream keys outside [runs] are dropped.
        flow.map { map -> runs.associateWith { map[it] ?: emptyList() } }.collect(collector)
    }
}

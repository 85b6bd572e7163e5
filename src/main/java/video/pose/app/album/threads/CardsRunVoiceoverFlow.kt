package video.pose.app.album.threads

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map
import video.pose.app.album.RunKey
import video.pose.app.album.RunVoiceover

/** Maps each of [runs] to its voiceovers, defaulting to `emptyList()` when a run has none. */
internal class CardsRunVoiceoverFlow(
    private val flow: Flow<Map<RunKey, List<RunVoiceover>>>,
    private val runs: HashSet<RunKey>,
) : Flow<Map<RunKey, List<RunVoiceover>>> {
    override suspend fun collect(collector: FlowCollector<Map<RunKey, List<RunVoiceover>>>) {
        // [runs] is read on every upstream emission, so changes to that set show up in later maps;
        // runs without voiceovers still appear.
        flow.map { map -> runs.associateWith { map[it] ?: emptyList() } }.collect(collector)
    }
}

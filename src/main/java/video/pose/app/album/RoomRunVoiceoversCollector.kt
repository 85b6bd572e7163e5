/*
 * Turns each emitted list of voiceover rows into a published map of models, keyed by rider and
 * clip.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.FlowCollector

internal class RoomRunVoiceoversCollector(
    private val voiceovers: RoomRunVoiceovers,
) : FlowCollector<List<RunVoiceoverRow>> {
    override suspend fun emit(value: List<RunVoiceoverRow>) {
        // Each emission drops rows that are not visible and assigns a whole new map, so runs
        // missing from the latest list disappear.
        voiceovers.published.value = with(voiceovers) { value.visible() }
            .groupBy { RunKey(it.riderId, ClipKey(it.sessionId, it.runId)) }
            .mapValues { (_, rows) -> rows.map(voiceovers::model) }
    }
}

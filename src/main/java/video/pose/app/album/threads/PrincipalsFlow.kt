/*
 * Maps every source emission to the current speech principal, ignoring the emitted value, by
 * collecting the source through a mapping collector.
 */
package video.pose.app.album.threads

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import video.pose.app.speech.SpeechPrincipal

internal class PrincipalsFlow(
    private val source: Flow<*>,
    private val comments: RoomVideoComments,
) : Flow<SpeechPrincipal?> {
    override suspend fun collect(collector: FlowCollector<SpeechPrincipal?>) {
        source.collect(PrincipalsMapCollector(collector, comments))
    }
}

/*
 * Discards each received value and sends a fresh current-principal read downstream instead, once
 * per source emission.
 */
package video.pose.app.album.threads

import kotlinx.coroutines.flow.FlowCollector

import video.pose.app.speech.SpeechPrincipal

internal class PrincipalsMapCollector(
    private val collector: FlowCollector<SpeechPrincipal?>,
    private val comments: RoomVideoComments,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(comments.currentPrincipal())
    }
}

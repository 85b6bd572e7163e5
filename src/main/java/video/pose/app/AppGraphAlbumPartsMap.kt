/*
 * Maps a flow of authenticated principal snapshots to a flow of (SpeechPrincipal, identity epoch)
 * pairs, emitting one output for each upstream value.
 */
package video.pose.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.account.AccountSession
import video.pose.app.speech.SpeechPrincipal

class AppGraphAlbumPartsMap(
    private val source: Flow<AccountSession.AuthenticatedPrincipalSnapshot?>,
) : Flow<Pair<SpeechPrincipal, Long>?> {
    override suspend fun collect(collector: FlowCollector<Pair<SpeechPrincipal, Long>?>) {
        // Each collect subscribes to source anew and routes its values through the mapping
        // collector into the given collector.
        source.collect(AppGraphAlbumPartsMapCollector(collector))
    }
}

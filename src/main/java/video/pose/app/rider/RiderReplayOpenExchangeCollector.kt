package video.pose.app.rider

import kotlinx.coroutines.flow.FlowCollector
import video.pose.core.media.IndexedPlaybackSelection

/** Revokes the session once the exchange no longer matches the selection's. */
internal class RiderReplayOpenExchangeCollector(private val selection: IndexedPlaybackSelection, private val replay: RiderReplay, private val next: RiderReplay.Session) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Every mismatching id calls revoke, so repeated mismatches revoke the session again.
        if (value != selection.exchangeId) replay.revoke(next)
    }
}

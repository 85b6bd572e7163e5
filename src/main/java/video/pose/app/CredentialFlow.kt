package video.pose.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import video.pose.app.media.originals.OriginalsRecord

/** Project the current credential from an originals record flow. */
internal class CredentialFlow(private val upstream: Flow<OriginalsRecord?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // A null record emits null; equal credentials emit again, since nothing is deduplicated.
        upstream.collect { collector.emit(it?.credential) }
    }
}

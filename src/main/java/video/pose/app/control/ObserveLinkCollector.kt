package video.pose.app.control

import kotlinx.coroutines.flow.FlowCollector
import video.pose.core.command.RealtimeLink

/** Mirrors the SDK link into the displayed state while the link is open, accepted and its outcome known. */
internal class ObserveLinkCollector(private val owner: RtmLink) : FlowCollector<RealtimeLink> {
    override suspend fun emit(value: RealtimeLink) {
        synchronized(owner.lock) {
            // While the outcome is unknown, SDK updates are ignored so they cannot overwrite that
            // state.
            if (!owner.closed && owner.accepted && !owner.mutable.value.outcomeUnknown) {
                owner.mutable.value = RtmConnectionState(owner.readiness(value), owner.generation)
            }
        }
    }
}

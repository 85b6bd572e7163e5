package video.pose.app.chat

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each store entry change signal to the model's entries, and reads the model again: a deleted
 * message leaves the conversation and a restored one comes back.
 */
internal class TalkViewModelEntriesCollector(private val model: ChatGraph.TalkViewModel) :
    FlowCollector<Unit> {
    /**
     * The value carries nothing; each emission only signals a change.
     */
    override suspend fun emit(value: Unit) {
        model.entries.onEntriesChanged()
        model.scheduleRefresh()
    }
}

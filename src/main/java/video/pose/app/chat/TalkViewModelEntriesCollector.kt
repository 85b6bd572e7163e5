package video.pose.app.chat

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each store entry change signal to the model's entries.
 */
internal class TalkViewModelEntriesCollector(private val model: ChatGraph.TalkViewModel) :
    FlowCollector<Unit> {
    /**
     * The value carries nothing; each emission only signals a change.
     */
    override suspend fun emit(value: Unit) {
        model.entries.onEntriesChanged()
    }
}

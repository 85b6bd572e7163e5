package video.pose.app.chat

import kotlinx.coroutines.sync.withLock

/** Hide/restore a channel while holding the selection gate. */
internal suspend fun hideChannel(
    graph: ChatGraph,
    model: ChatGraph.TalkViewModel,
    group: String,
    hidden: Boolean,
) {
    // Holding selectionGate keeps this hide from interleaving with other gated selection changes.
    graph.selectionGate.withLock { model.hideNow(group, hidden) }
}

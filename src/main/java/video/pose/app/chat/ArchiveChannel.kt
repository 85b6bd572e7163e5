package video.pose.app.chat

import kotlinx.coroutines.sync.withLock

// Archives or restores a group while holding the selection gate.
suspend fun archiveChannel(graph: ChatGraph, model: ChatGraph.TalkViewModel, group: String, archived: Boolean) {
    // Suspends until the gate is free, and releases it even if archiveNow throws.
    graph.selectionGate.withLock { model.archiveNow(group, archived) }
}

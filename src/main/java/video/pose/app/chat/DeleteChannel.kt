package video.pose.app.chat

import kotlinx.coroutines.sync.withLock

// Deletes a group while holding the selection gate.
suspend fun deleteChannel(graph: ChatGraph, model: ChatGraph.TalkViewModel, group: String) {
    // Runs one at a time with create and archive, which take the same gate.
    graph.selectionGate.withLock { model.deleteNow(group) }
}

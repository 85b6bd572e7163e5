package video.pose.app.chat

import kotlinx.coroutines.sync.withLock

import video.pose.app.chat.state.AccountIdentity

// Creates a channel while holding the selection gate.
suspend fun createChannel(graph: ChatGraph, model: ChatGraph.TalkViewModel, name: String, identity: AccountIdentity) {
    // The gate is a non-reentrant mutex, so calling this while already holding it suspends
    // forever.
    graph.selectionGate.withLock { model.createChannelNow(name, identity) }
}

/*
 * Publishes the peers that acknowledged a message into the view model's status.
 */
package video.pose.app.chat

import kotlinx.coroutines.flow.update
import video.pose.app.ui.talk.TalkMessageStatus

internal suspend fun loadMessageStatus(model: ChatGraph.TalkViewModel, graph: ChatGraph, id: String) {
    // Any failure from ackPeers leaves an empty set; duplicate peers collapse.
    val peers = runCatching { graph.store.ackPeers(id).toSet() }.getOrDefault(emptySet())
    // Replaces any earlier message status.
    model._model.update { it.copy(messageStatus = TalkMessageStatus(id, peers)) }
}

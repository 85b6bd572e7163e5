/*
 * Stores a talk's encoded end envelope with its signature and returns true only when it is
 * accepted. On acceptance it also marks release, traces the seal, pokes sync and notifies nearby
 * peers.
 */
package video.pose.app.chat

import kotlinx.coroutines.CoroutineScope

internal class ChatGraphStoreEnd(
  private val graph: ChatGraph,
  private val talk: TalkStarted,
  private val end: ChatEnvelope.End,
  private val sig: String,
) : suspend (CoroutineScope) -> Boolean {
  override suspend operator fun invoke(scope: CoroutineScope): Boolean =
    when (graph.store.putEnd(talk.id, ChatEnvelope.encodeEnd(end), sig)) {
      ChatStore.EndStored.NEW,
      ChatStore.EndStored.DUPLICATE,
      -> {
        graph.pttMetrics.released(talk.id)
        graph.talkTrace.stage("sender", talk.id, "seal")
        graph.sync.poke()
        graph.nearby?.liveEnd(talk.id)
        true
      }
      else -> false
    }
}

/*
 * Coroutine body that posts the talk-failed notice when the graph has a talk, and otherwise does
 * nothing.
 */
package video.pose.app.chat

import kotlinx.coroutines.CoroutineScope

import video.pose.app.ui.talk.TalkNotice

private class ChatGraphStoreFinished(
  private val graph: ChatGraph,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    graph.talk?.notice(TalkNotice.TALK_FAILED)
  }
}

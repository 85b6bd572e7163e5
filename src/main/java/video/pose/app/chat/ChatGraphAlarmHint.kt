/*
 * Wraps the graph's alarm-hint scheduling as a no-argument callback.
 */
package video.pose.app.chat

internal class ChatGraphAlarmHint(
  private val graph: ChatGraph,
) : (() -> Unit) {
  override fun invoke() = graph.scheduleAlarmHint()
}

/*
 * Wraps the graph's focus-gained handler as a plain no-argument function value.
 */
package video.pose.app.chat

/** Forwards to [ChatGraph.onFocusGained]. */
private class OnFocusGainedAction(private val graph: ChatGraph) : () -> Unit {
    override fun invoke() = graph.onFocusGained()

}

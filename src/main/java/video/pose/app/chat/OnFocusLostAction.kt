/*
 * Wraps the graph's focus-lost handler as a plain no-argument function value.
 */
package video.pose.app.chat

/** Forwards to [ChatGraph.onFocusLost]. */
private class OnFocusLostAction(private val graph: ChatGraph) : () -> Unit {
    override fun invoke() = graph.onFocusLost()

}

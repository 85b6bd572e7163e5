/*
 * Wraps graph.consumeVideoThreadTarget as a callback that passes its target id through unchanged.
 */
package video.pose.app.ui

import video.pose.app.AppGraph

internal class ConsumeVideoThreadTarget(
    private val graph: AppGraph,
) : (Long) -> Unit {
    override fun invoke(targetId: Long) {
        graph.consumeVideoThreadTarget(targetId)
    }
}

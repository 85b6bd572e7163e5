/*
 * Returns the graph's chat action principal, which the graph looks up again on each call.
 */
package video.pose.app

import video.pose.app.support.ActionPrincipal

internal class SummaryActionPrincipalProvider(
    private val graph: AppGraph,
) : () -> ActionPrincipal {
    override fun invoke(): ActionPrincipal = graph.chatActionPrincipal()
}

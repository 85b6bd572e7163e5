/*
 * Returns AppGraph's chat action principal, looked up again on each call.
 */
package video.pose.app

import video.pose.app.support.ActionPrincipal

internal class ChatPrincipalProvider(private val graph: AppGraph) :
    () -> ActionPrincipal {
    override fun invoke(): ActionPrincipal = graph.chatActionPrincipal()
}

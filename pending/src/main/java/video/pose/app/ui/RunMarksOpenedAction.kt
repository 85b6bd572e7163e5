/*
 * Adapts graph.runMarksOpened to a no-argument callback, forwarding each call.
 */
package video.pose.app.ui

import video.pose.app.AppGraph

private class RunMarksOpenedAction(
    private val graph: AppGraph,
) : () -> Unit {
    override fun invoke() {
        graph.runMarksOpened()
    }
}

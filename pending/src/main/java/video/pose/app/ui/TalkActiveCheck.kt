/*
 * Exposes graph.talkActive as a no-argument Boolean function, queried anew each call.
 */
package video.pose.app.ui

import video.pose.app.AppGraph

private class TalkActiveCheck(
    private val graph: AppGraph,
) : () -> Boolean {

    override fun invoke(): Boolean {
        return graph.talkActive()
    }
}

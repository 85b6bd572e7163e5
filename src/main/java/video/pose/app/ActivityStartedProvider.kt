/*
 * Exposes the graph's activity-started check as a Boolean function that asks the graph on each
 * call.
 */
package video.pose.app

internal class ActivityStartedProvider(
    private val graph: AppGraph,
) : () -> Boolean {
    override fun invoke(): Boolean = graph.activityStarted()
}

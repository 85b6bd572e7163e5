/*
 * Exposes the graph's activity-started query as a no-argument Boolean function.
 */
package video.pose.app

internal class ActivityStartedCheck(
    private val graph: AppGraph,
) : () -> Boolean {
    override fun invoke(): Boolean = graph.activityStarted()
}

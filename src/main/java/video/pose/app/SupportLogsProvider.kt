/*
 * Suspends while the graph fetches its support logs, which may be null.
 */
package video.pose.app

internal class SupportLogsProvider(
    private val graph: AppGraph,
) : suspend () -> String? {
    override suspend fun invoke(): String? = graph.supportLogs()
}

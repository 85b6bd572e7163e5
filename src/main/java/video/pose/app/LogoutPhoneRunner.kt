/*
 * Wraps the graph's phone logout in a suspending run call.
 */
package video.pose.app

private class LogoutPhoneRunner(private val graph: AppGraph) {
    suspend fun run() = graph.logoutPhone()
}

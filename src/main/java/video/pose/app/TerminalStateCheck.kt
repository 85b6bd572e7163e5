/*
 * Suspending check asking AppGraph whether the terminal state has been delivered.
 */
package video.pose.app

internal class TerminalStateCheck(private val graph: AppGraph) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = graph.terminalStateDelivered()
}

/*
 * Exposes AppGraph's availability-service-lost check as a plain no-argument Boolean function.
 */
package video.pose.app

internal class AvailabilityLostCheck(private val graph: AppGraph) : () -> Boolean {
    override fun invoke(): Boolean = graph.availabilityServiceLost()
}

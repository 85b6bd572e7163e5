/*
 * Pushes one state update to each recipient over local peer routes and returns the peers it
 * reached. For each peer, Wi-Fi Aware routes go first. Routes without short-countdown support are
 * skipped when the update needs it, and the first route whose notify succeeds ends the attempts
 * for that peer. A failed route is reported and the next one is tried.
 */
package video.pose.core.v2link

import java.util.concurrent.CancellationException
import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.LocalPeerSessions
import video.pose.core.interval.ShortCountdown
import video.pose.core.interval.V2LocalWire
import video.pose.core.replication.StateObject

class LocalStateFanout(
    private val sessions: LocalPeerSessions,
    private val report: V2LinkReport = V2LinkReport.NONE,
) {
    suspend fun publish(update: StateObject, recipients: Set<String>): Set<String> {
        // Linked set keeps recipient order; peers with no route that delivered are left out.
        val reached = linkedSetOf<String>()
        for (peer in recipients) {
            // Wi-Fi Aware routes are tried first; the first route that delivers wins.
            val routes = sessions.routesTo(peer).sortedBy {
                if (it.route == DeliveryRoute.WIFI_AWARE) 0 else 1
            }
            for (route in routes) {
                if (ShortCountdown.required(update) && !route.supportsShortCountdown) continue
                try {
                    // The wire payload is built per route because each route has its own size
                    // limit.
                    route.notify(V2LocalWire.forState(update, route.maxPayloadBytes))
                    reached += peer
                    break
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    report.report(
                        "v2-local-push-failed",
                        mapOf(
                            "peer" to peer,
                            "route" to route.route.name,
                            "error" to (error.message ?: error::class.simpleName.orEmpty()),
                        ),
                    )
                }
            }
        }
        // Empty recipients, or peers without routes, give an empty or partial set.
        return reached
    }
}

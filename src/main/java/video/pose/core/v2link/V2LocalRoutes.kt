package video.pose.core.v2link

import video.pose.core.control.ControlSession
import video.pose.core.interval.DeliveryRoute
import video.pose.core.nearby.LocalRoute
import video.pose.core.protocol.MessageType
import video.pose.core.replication.StateRoute

/**
 * The local v2 control routes: **BLE and Wi-Fi Aware; LAN is not a v2 control
 * route (D7)**.
 *
 * Any code holding a [DeliveryRoute] can ask [isLocal] / [requireLocal].
 */
object V2LocalRoutes {

    /** Default time to wait for a reply to a request. */
    const val DEFAULT_REQUEST_TIMEOUT_MS: Long = 5_000

    /** The ceiling [requireTimeout] enforces on a `timeoutMs` parameter. */
    const val MAX_REQUEST_TIMEOUT_MS: Long = 30_000

    /**
     * The [MessageType]s of a v2 local session: interval commands and results,
     * state objects, and the clock probe/echo pair.
     */
    val MESSAGE_TYPES: Set<MessageType> = setOf(
        MessageType.INTERVAL_COMMAND,
        MessageType.INTERVAL_RESULT,
        MessageType.STATE_OBJECT,
        MessageType.TIME_PROBE,
        MessageType.TIME_ECHO,
    )

    /** True for the v2 local routes (BLE, Wi-Fi Aware); false otherwise. */
    fun isLocal(route: DeliveryRoute): Boolean =
        route == DeliveryRoute.BLE || route == DeliveryRoute.WIFI_AWARE

    /** Fail loudly on any route other than BLE or Wi-Fi Aware. */
    fun requireLocal(route: DeliveryRoute) {
        // The message names the rejected route.
        require(isLocal(route)) {
            "v2 local control runs only on BLE or Wi-Fi Aware, not $route"
        }
    }

    /**
     * Reject a [ControlSession] whose route is [LocalRoute.LAN] — v2 has no LAN
     * control route.
     */
    fun requireNotLan(session: ControlSession) {
        // A session route is a LocalRoute, not a DeliveryRoute, so isLocal cannot be used here.
        require(session.route != LocalRoute.LAN) {
            "v2 has no LAN control route (D7)"
        }
    }

    /**
     * The payload ceiling for a v2 local route: 7 KiB for BLE and Wi-Fi Aware;
     * any other route is rejected via [requireLocal].
     */
    fun maxPayloadBytes(route: DeliveryRoute): Int {
        // The route is checked before the size is returned, so a non-local route throws instead of
        // getting a ceiling. 7168 is 7 × 1024.
        requireLocal(route)
        return 7168
    }

    /**
     * Map a local [DeliveryRoute] to its [StateRoute] — [DeliveryRoute.BLE] →
     * [StateRoute.BLE], [DeliveryRoute.WIFI_AWARE] → [StateRoute.WIFI_AWARE].
     * Fails loudly on any other route.
     */
    fun stateRoute(route: DeliveryRoute): StateRoute = when (route) {
        // Keep this in step with isLocal: a route accepted there but missing here falls to the
        // throwing branch.
        DeliveryRoute.BLE -> StateRoute.BLE
        DeliveryRoute.WIFI_AWARE -> StateRoute.WIFI_AWARE
        else -> throw IllegalArgumentException("not a local route: $route")
    }

    /** Require a request timeout in `1..`[MAX_REQUEST_TIMEOUT_MS]. */
    fun requireTimeout(timeoutMs: Long) {
        // The range is inclusive: 1 and 30_000 pass, while 0, negatives and 30_001 throw
        // IllegalArgumentException.
        require(timeoutMs in 1..MAX_REQUEST_TIMEOUT_MS) {
            "request timeout out of range: $timeoutMs"
        }
    }
}

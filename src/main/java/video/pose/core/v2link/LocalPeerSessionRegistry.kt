/*
 * Keeps one wrapped control session per remote peer and delivery route in a lock-guarded map, and
 * republishes two state flows after each change so observers see which peers are linked and over
 * which routes. Attaching registers a session and schedules its removal when the session's closed
 * job completes. Lookups walk routes in a fixed order, BLE before Wi-Fi Aware, keeping only usable
 * entries. Request methods snapshot those entries under the lock, then call them outside it,
 * moving to the next route on IOException.
 */
package video.pose.core.v2link

import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import video.pose.core.control.ControlSession
import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.LocalControlRoute
import video.pose.core.interval.LocalPeerSessions
import video.pose.core.interval.PreviewCommand
import video.pose.core.interval.PreviewCommandReply
import video.pose.core.protocol.CameraSettingsApplied
import video.pose.core.protocol.CameraSettingsPayload
import video.pose.core.util.Lock

/** Runtime store of V2 control sessions per remote peer and delivery route. */
class LocalPeerSessionRegistry(private val requestTimeoutMs: Long = 5_000) : LocalPeerSessions {

    /**
     * A peer holds at most one entry per route, so attaching again on the same peer and route
     * replaces the earlier entry.
     */
    private data class RouteKey(val peerDeviceId: String, val route: DeliveryRoute)

    private val lock = Lock()
    private val routes = HashMap<RouteKey, SessionLocalControlRoute>()
    private val linked = MutableStateFlow<Set<String>>(emptySet())
    private val peerRoutes =
        MutableStateFlow<Map<String, Set<DeliveryRoute>>>(emptyMap())

    init { V2LocalRoutes.requireTimeout(requestTimeoutMs) }

    /** Peers with at least one attached route. */
    val sessions: StateFlow<Set<String>> = linked

    val routesByPeer: StateFlow<Map<String, Set<DeliveryRoute>>> = peerRoutes

    /**
     * Must run while holding the lock; both flows are rebuilt from the keys, e.g.
     * (A,BLE),(A,WIFI_AWARE),(B,BLE) gives sessions {A,B} and routesByPeer {A:{BLE,WIFI_AWARE},
     * B:{BLE}}.
     */
    private fun publish() {
        linked.value = routes.keys.mapTo(hashSetOf()) { it.peerDeviceId }
        peerRoutes.value = routes.keys
            .groupBy({ it.peerDeviceId }, { it.route })
            .mapValues { it.value.toSet() }
    }

    fun attach(
        session: ControlSession,
        route: DeliveryRoute,
    ): LocalControlRoute {
        require(session.isOpen) { "session is closed" }
        val entry = SessionLocalControlRoute(session, route, requestTimeoutMs)
        lock.withLock {
            routes[RouteKey(entry.peerDeviceId, route)] = entry
            publish()
        }
        // Registered after the lock is released, so a job that has already completed runs detach
        // right away without nesting inside the locked block.
        session.closed.invokeOnCompletion { detach(session) }
        return entry
    }

    /** Returns true when any route wrapping this session was removed. */
    fun detach(session: ControlSession): Boolean = lock.withLock {
        // Keys are collected before removal so the map is not changed while being filtered; one
        // session may sit under several keys.
        val stale = routes.filterValues { it.wraps(session) }.keys
        stale.forEach(routes::remove)
        // Publishing only on a real change keeps the flows from re-emitting when the session was
        // already gone.
        if (stale.isNotEmpty()) publish()
        stale.isNotEmpty()
    }

    override suspend fun routesTo(peerDeviceId: String): List<LocalControlRoute> = lock.withLock {
        ROUTE_ORDER.mapNotNull { route -> routes[RouteKey(peerDeviceId, route)]?.takeIf { it.isUsable() } }
    }

    fun previewCapability(peer: String): Boolean? = lock.withLock {
        val usable = ROUTE_ORDER.mapNotNull { routes[RouteKey(peer, it)]?.takeIf(SessionLocalControlRoute::isUsable) }
        // Three-way answer: null when no usable route exists, otherwise true if any usable route
        // supports the feature.
        if (usable.isEmpty()) null else usable.any { it.supportsPreview }
    }

    fun shortCountdownCapability(peer: String): Boolean? = lock.withLock {
        val usable = ROUTE_ORDER.mapNotNull { routes[RouteKey(peer, it)]?.takeIf(SessionLocalControlRoute::isUsable) }
        if (usable.isEmpty()) null else usable.any { it.supportsShortCountdown }
    }

    fun targetReferenceCapability(peer: String): Boolean? = lock.withLock {
        val usable = ROUTE_ORDER.mapNotNull { routes[RouteKey(peer, it)]?.takeIf(SessionLocalControlRoute::isUsable) }
        if (usable.isEmpty()) null else usable.any { it.supportsTargetReferences }
    }

    fun viewfinderCapability(peer: String): Boolean? = lock.withLock {
        val usable = ROUTE_ORDER.mapNotNull { routes[RouteKey(peer, it)]?.takeIf(SessionLocalControlRoute::isUsable) }
        if (usable.isEmpty()) null else usable.any { it.supportsViewfinder }
    }

    suspend fun telemetry(peer: String): CameraTelemetry? {
        // The snapshot is taken under the lock, but the network calls below run without it, so a
        // slow request does not block attach or detach.
        val offered = lock.withLock {
            ROUTE_ORDER.mapNotNull { route ->
                routes[RouteKey(peer, route)]?.takeIf {
                    it.isUsable() && it.supportsTelemetry
                }
            }
        }
        // Every IOException is swallowed, so a caller gets null both when no route offers
        // telemetry and when all offering routes fail.
        for (entry in offered) try {
            return entry.telemetry()
        } catch (_: IOException) {
            continue
        }
        return null
    }

    suspend fun preview(command: PreviewCommand): PreviewCommandReply? {
        val offered = lock.withLock {
            ROUTE_ORDER.mapNotNull { route ->
                routes[RouteKey(command.cameraId, route)]?.takeIf {
                    it.isUsable() && it.supportsPreview
                }
            }
        }
        // Unlike telemetry, failure is surfaced: if BLE throws and Wi-Fi Aware replies, the reply
        // is returned; if both throw, the Wi-Fi Aware exception is rethrown; null means no usable
        // route supports preview.
        var lastUnavailable: IOException? = null
        for (entry in offered) {
            try {
                return entry.preview(command)
            } catch (unavailable: IOException) {
                lastUnavailable = unavailable
                continue
            }
        }
        lastUnavailable?.let { throw it }
        return null
    }

    suspend fun viewfinder(
        peer: String,
        request: CameraSettingsPayload,
    ): CameraSettingsApplied? {
        val offered = lock.withLock {
            ROUTE_ORDER.mapNotNull { route ->
                routes[RouteKey(peer, route)]?.takeIf {
                    it.isUsable() && it.supportsViewfinder
                }
            }
        }
        // Same fall-through as preview: the last route's IOException is rethrown when all fail,
        // and null only means no usable route supports viewfinder.
        var lastUnavailable: IOException? = null
        for (entry in offered) {
            try {
                return entry.viewfinder(request)
            } catch (unavailable: IOException) {
                lastUnavailable = unavailable
                continue
            }
        }
        lastUnavailable?.let { throw it }
        return null
    }
    private companion object {
        /**
         * Shared priority for every lookup: BLE entries are tried and listed before Wi-Fi Aware.
         */
        val ROUTE_ORDER = listOf(DeliveryRoute.BLE, DeliveryRoute.WIFI_AWARE)
    }
}

/** Runs [action] while holding the underlying lock. */
private inline fun <T> Lock.withLock(action: () -> T): T {
    // Unlocking in finally releases the lock even when action throws.
    impl.lock()
    try {
        return action()
    } finally {
        impl.unlock()
    }
}
